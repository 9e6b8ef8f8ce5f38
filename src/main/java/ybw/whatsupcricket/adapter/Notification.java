/*
 * Carries one notification record: its id, type, text and the id of the group it belongs to, all
 * as strings. The empty constructor leaves them null, and the four-argument one sets them in the
 * order id, type, text, group id. Plain getters and setters then read and replace each field.
 */
package ybw.whatsupcricket.adapter;

public class Notification {
    private String mNid;
    private String mNType;
    private String mNText;
    private String mNGroupID;

    public Notification() {}

    public Notification(String mNid, String mNType, String mNText, String mNGroupID) {
        this.mNid = mNid;
        this.mNType = mNType;
        this.mNText = mNText;
        this.mNGroupID = mNGroupID;
    }


    public String getmNid() {
        return mNid;
    }

    public void setmNid(String mNid) {
        this.mNid = mNid;
    }

    public String getmNType() {
        return mNType;
    }

    public void setmNType(String mNType) {
        this.mNType = mNType;
    }

    public String getmNText() {
        return mNText;
    }

    public void setmNText(String mNText) {
        this.mNText = mNText;
    }

    public String getmNGroupID() {
        return mNGroupID;
    }

    public void setmNGroupID(String mNGroupID) {
        this.mNGroupID = mNGroupID;
    }
}
