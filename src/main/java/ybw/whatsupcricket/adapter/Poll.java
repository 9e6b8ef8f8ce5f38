/*
 * Holds a poll as strings and serves two shapes of data through two constructors. The six-argument
 * form describes the poll itself, with title, result, two options and status, and leaves the
 * answer null. The three-argument form records an answer with the poll id and status, leaving
 * title, result and both options null. Readers must expect nulls in whichever fields the chosen
 * constructor skipped.
 */
package ybw.whatsupcricket.adapter;

public class Poll {
    private String mPid;
    private String mAnswer;
    private String mStatus;
    private String mTitle;
    private String mResult;

    private String mOptA;
    private String mOptB;

    public Poll() {
    }

    /**
     * Status comes last in this argument list although the field is declared earlier, so callers
     * pass it after the two options.
     */
    public Poll(String mPid, String mTitle, String mResult, String mOptA, String mOptB,String mStatus) {
        this.mPid = mPid;
        this.mTitle = mTitle;
        this.mResult = mResult;

        this.mOptA = mOptA;
        this.mOptB = mOptB;
        this.mStatus = mStatus;
    }

    public Poll(String mPid, String mAnswer, String mStatus) {
        this.mPid = mPid;
        this.mAnswer = mAnswer;
        this.mStatus = mStatus;

    }

    public String getmPid() {
        return mPid;
    }

    public void setmPid(String mPid) {
        this.mPid = mPid;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmResult() {
        return mResult;
    }

    public void setmResult(String mResult) {
        this.mResult = mResult;
    }

    public String getmOptA() {
        return mOptA;
    }

    public void setmOptA(String mOptA) {
        this.mOptA = mOptA;
    }

    public String getmOptB() {
        return mOptB;
    }

    public void setmOptB(String mOptB) {
        this.mOptB = mOptB;
    }

    public String getmAnswer() {
        return mAnswer;
    }

    public void setmAnswer(String mAnswer) {
        this.mAnswer = mAnswer;
    }

    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }
}
