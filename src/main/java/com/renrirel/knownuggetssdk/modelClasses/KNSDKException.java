/*
 * A checked exception, so any method that lets it escape must declare it; the code travels beside
 * the message and is fixed at construction.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * A failure raised by the SDK itself, carrying one of its numeric error codes (for example 750
 * for a timed-out attendance write, 752 for a failed upload) beside the message.
 */
public class KNSDKException extends Exception {
    private final int errorCode;

    public KNSDKException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
