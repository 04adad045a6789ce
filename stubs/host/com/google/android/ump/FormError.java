/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which is not served
 * here: only the members that CmpService calls. It answers at once: the consent information
 * update succeeds, no consent form is required, a form closes with no error, nothing is stored.
 */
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
