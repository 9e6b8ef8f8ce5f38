/*
 * Describes a group with an id, name, picture reference, last activity and member count, all held
 * as strings. The empty constructor leaves every field null and the five-argument one fills them
 * all. The id-only constructor sets just the group id and leaves the other four null until their
 * setters run.
 */
package ybw.whatsupcricket.adapter;

public class Group {
    private String mGroupId;
    private String mName;
    private String mDP;
    private String mLastActivity;
    /**
     * A count kept as text, so arithmetic on it needs parsing first, and a null value stays null.
     */
    private String mMembersCount;

    public Group() {}

    public Group(String mGroupId, String mName, String mDP, String mLastActivity, String mMembersCount) {
        this.mGroupId = mGroupId;
        this.mName = mName;
        this.mDP = mDP;
        this.mLastActivity = mLastActivity;
        this.mMembersCount = mMembersCount;
    }

    public Group(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    public String getmGroupId() {
        return mGroupId;
    }

    public void setmGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmDP() {
        return mDP;
    }

    public void setmDP(String mDP) {
        this.mDP = mDP;
    }


    public String getmLastActivity() {
        return mLastActivity;
    }

    public void setmLastActivity(String mLastActivity) {
        this.mLastActivity = mLastActivity;
    }

    public String getmMembersCount() {
        return mMembersCount;
    }

    public void setmMembersCount(String mMembersCount) {
        this.mMembersCount = mMembersCount;
    }
}
