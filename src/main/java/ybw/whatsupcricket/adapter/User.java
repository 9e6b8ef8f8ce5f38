/*
 * Holds a user's uid, badge, email, name, picture reference and token as strings. Four
 * constructors fill different subsets and leave the rest null: uid only; uid and badge; uid, email
 * and name; or uid, email, name, picture and token. No constructor sets the badge together with
 * email or name, so a full profile gets its badge only through the setter.
 */
package ybw.whatsupcricket.adapter;

public class User {
    private String mUid;
    private String mBadge;
    private String mEmail;
    private String mName;
    private String mDp;
    private String mToken ;

   public User() {}

    public User(String mUid) {
        this.mUid = mUid;
    }

    /**
     * Both this and the three-argument form begin with the uid, but the second string here is the
     * badge, not the email.
     */
    public User(String mUid, String mBadge) {
        this.mUid = mUid;
        this.mBadge = mBadge;
    }

    public User(String mUid, String mEmail, String mName) {
        this.mUid = mUid;
        this.mEmail = mEmail;
        this.mName = mName;
    }

    public User(String mUid, String mEmail, String mName, String mDp, String mToken) {
        this.mUid = mUid;
        this.mEmail = mEmail;
        this.mName = mName;
        this.mDp = mDp;
        this.mToken = mToken;
    }



    public String getmUid() {
        return mUid;
    }

    public void setmUid(String mUid) {
        this.mUid = mUid;
    }

    public String getmBadge() {
        return mBadge;
    }

    public void setmBadge(String mBadge) {
        this.mBadge = mBadge;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmDp() {
        return mDp;
    }

    public void setmDp(String mDp) {
        this.mDp = mDp;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }
}
