/*
 * Stores a player's uid, picture reference, name and team id as strings. The four-argument
 * constructor takes them in that order: uid, picture, name, team id. Swapping two of these string
 * arguments still compiles without error, and the empty constructor leaves all four null for the
 * setters to fill.
 */
package ybw.whatsupcricket.adapter;

public class Player {
    private String mUid;
    private String mDP;
    private String mName;
    private String mTeamId;

    public Player() {
    }

    public Player(String mUid, String mDP, String mName, String mTeamId) {
        this.mUid = mUid;
        this.mDP = mDP;
        this.mName = mName;
        this.mTeamId = mTeamId;
    }

    public String getmUid() {
        return mUid;
    }

    public void setmUid(String mUid) {
        this.mUid = mUid;
    }

    public String getmDP() {
        return mDP;
    }

    public void setmDP(String mDP) {
        this.mDP = mDP;
    }

    public String getmTeamId() {
        return mTeamId;
    }

    public void setmTeamId(String mTeamId) {
        this.mTeamId = mTeamId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }
}
