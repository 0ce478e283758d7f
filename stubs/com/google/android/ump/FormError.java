// Stand-in for com.google.android.ump.FormError (User Messaging Platform SDK, not served by any registry).
package com.google.android.ump;

/** An error of the consent service or of one of its forms. */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FormError(" + errorCode + ", " + message + ")";
    }
}
