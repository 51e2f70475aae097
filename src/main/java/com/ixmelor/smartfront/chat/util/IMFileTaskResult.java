package com.ixmelor.smartfront.chat.util;

/**
 * One report of a file transfer: the result code (17 started, 20 progress, 18 done, 19 failed, 21
 * cancelled), the bytes done and in all, and the error of a failure.
 */
public class IMFileTaskResult {
    public static final int RESULT_START = 17;
    public static final int RESULT_SUCCESS = 18;
    public static final int RESULT_ERROR = 19;
    public static final int RESULT_PROGRESS = 20;
    public static final int RESULT_CANCELLED = 21;

    private int resultCode;
    private long finishedLength;
    private long countLength;
    private Exception e;

    public IMFileTaskResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public IMFileTaskResult(int resultCode, long finishedLength, long countLength) {
        this.resultCode = resultCode;
        this.finishedLength = finishedLength;
        this.countLength = countLength;
    }

    public IMFileTaskResult(int resultCode, Exception e) {
        this.resultCode = resultCode;
        this.e = e;
    }

    public int getResultCode() {
        return resultCode;
    }

    public long getFinishedLength() {
        return finishedLength;
    }

    public long getCountLength() {
        return countLength;
    }

    public Exception getE() {
        return e;
    }
}
