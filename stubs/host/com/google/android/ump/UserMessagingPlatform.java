/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which is not served
 * here: only the members that CmpService calls. It answers at once: the consent information
 * update succeeds, no consent form is required, a form closes with no error, nothing is stored.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        // Every update succeeds at once on the caller's thread, with no network request, unlike
        // the library's asynchronous call.
        return (activity, params, onSuccess, onFailure) -> onSuccess.onConsentInfoUpdateSuccess();
    }

    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
