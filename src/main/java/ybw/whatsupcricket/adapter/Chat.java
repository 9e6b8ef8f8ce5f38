/*
 * Holds one chat message as six strings: a uid, author, message text, message type, status and
 * timestamp. The empty constructor leaves every field null until the setters fill it, while the
 * six-argument constructor sets them all at once in declaration order. No value is parsed or
 * checked, so a timestamp or status is kept exactly as passed in.
 */
package ybw.whatsupcricket.adapter;

public class Chat {
    private String mUid ;
    private String mAuthor;
    private String mMessage;
    private String mMessageType;
    private String mMessageStatus;

    /**
     * Stored as a String, not a number or date, so nothing in this class can order or compare
     * messages by time.
     */
    private String mTimestamp;

    public Chat() {
    }

    public Chat(String mUid, String mAuthor, String mMessage, String mMessageType,String mMessageStatus, String mTimestamp) {
        this.mUid = mUid;
        this.mAuthor = mAuthor;
        this.mMessage = mMessage;
        this.mMessageType = mMessageType;
        this.mMessageStatus = mMessageStatus;
        this.mTimestamp = mTimestamp;
    }

    public String getmUid() {
        return mUid;
    }

    public void setmUid(String mUid) {
        this.mUid = mUid;
    }

    public String getmAuthor() {
        return mAuthor;
    }

    public void setmAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getmMessageType() {
        return mMessageType;
    }

    public void setmMessageType(String mMessageType) {
        this.mMessageType = mMessageType;
    }

    public String getmMessageStatus() {
        return mMessageStatus;
    }

    public void setmMessageStatus(String mMessageStatus) {
        this.mMessageStatus = mMessageStatus;
    }

    public String getmTimestamp() {
        return mTimestamp;
    }

    public void setmTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

}
