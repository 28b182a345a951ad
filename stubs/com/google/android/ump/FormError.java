// Stand-in for the User Messaging Platform consent SDK (com.google.android.ump:user-messaging-platform, not served here):
// an error from a consent update or form.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
