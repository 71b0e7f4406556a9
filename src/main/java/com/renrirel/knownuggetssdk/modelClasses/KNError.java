/*
 * An immutable value: both fields are final and set once by the constructor, which accepts any
 * code and a null message without checks.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * An error reported to the host app through the SDK's failure callbacks: a numeric code (the
 * SDK's own codes are 549 and up, see KnowNuggetsSDK) and a readable message.
 */
public class KNError {
    private final int errorCode;
    private final String errorMessage;

    public KNError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
