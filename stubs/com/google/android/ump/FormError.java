// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no consent service is reached.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
