/*
 * initCmp and showCmp both run requestConsentInfoUpdate first and open a form only from its
 * success listener, so a form always works from fresh consent information; a failure at either
 * step goes to the handler's failed. The ad and analytics checks are synchronous and keep no
 * state: every call re-reads the preferences, so they reflect whatever the last form stored. When
 * gdprApplies is not 1, including when it was never stored, every check answers true.
 */
package com.mivenia.unicornsdk.Services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.nio.channels.CompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consent through Google's User Messaging Platform. The answers are read from the IAB TCF v2
 * values that the consent platform stores in the app's default SharedPreferences.
 */
public class CmpService {
    /**
     * Names of the events showCmp attaches for Unity; event() builds them as {"name": ...}.
     */
    public static final String CMP_COMPLETED = "CMP_COMPLETED";
    public static final String CMP_FAILED = "CMP_FAILED";

    /** Google's vendor id in the IAB Global Vendor List. */
    private static final int GOOGLE_VENDOR_ID = 755;

    /**
     * Only initCmp and showCmp cast this to Activity; the preference checks work with any Context,
     * and the tests pass the Application.
     */
    private final Context ctx;

    public CmpService(Context context) {
        ctx = context;
    }

    /**
     * Updates the consent information, then loads and shows the consent form if it is required.
     * ctx must be an Activity.
     */
    public void initCmp(boolean isDebug, CompletionHandler<Boolean, String> handler) {
        Activity activity = (Activity) ctx;
        // The form is loaded only after the update succeeds; a null formError means the form
        // closed or was not needed, so both count as completed(true).
        requestConsentInfoUpdate(
                activity,
                isDebug,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        formError -> {
                            if (formError == null) {
                                handler.completed(true, null);
                            } else {
                                handler.failed(new Exception(formError.getMessage()), null);
                            }
                        }),
                formError -> handler.failed(new Exception(formError.getMessage()), null));
    }

    /**
     * Updates the consent information, then shows the privacy options form. The attachment is
     * the event for Unity: {"name": CMP_COMPLETED}, or {"name": CMP_FAILED, "message": ...}.
     */
    public void showCmp(boolean isDebug, CompletionHandler<Boolean, JSONObject> handler) {
        Activity activity = (Activity) ctx;
        requestConsentInfoUpdate(
                activity,
                isDebug,
                () -> UserMessagingPlatform.showPrivacyOptionsForm(
                        activity,
                        formError -> {
                            if (formError == null) {
                                // The message is null, so putOpt adds no key and Unity gets
                                // exactly {"name":"CMP_COMPLETED"}.
                                handler.completed(true, event(CMP_COMPLETED, null));
                            } else {
                                failed(handler, formError);
                            }
                        }),
                formError -> failed(handler, formError));
    }

    private void requestConsentInfoUpdate(
            Activity activity,
            boolean isDebug,
            ConsentInformation.OnConsentInfoUpdateSuccessListener onSuccess,
            ConsentInformation.OnConsentInfoUpdateFailureListener onFailure) {
        ConsentRequestParameters.Builder params = new ConsentRequestParameters.Builder();
        // Only in debug: asks the platform to treat the device as being in the EEA, so that GDPR
        // consent is requested while testing.
        if (isDebug) {
            params.setConsentDebugSettings(
                    new ConsentDebugSettings.Builder(activity)
                            .setDebugGeography(
                                    ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                            .build());
        }
        // Both callers pass their listeners straight through, so neither learns anything beyond
        // success or a FormError.
        UserMessagingPlatform.getConsentInformation(activity)
                .requestConsentInfoUpdate(activity, params.build(), onSuccess, onFailure);
    }

    private static void failed(CompletionHandler<Boolean, JSONObject> handler, FormError error) {
        // The same message goes into the Exception and into the CMP_FAILED event, for Java and
        // Unity callers alike.
        handler.failed(new Exception(error.getMessage()), event(CMP_FAILED, error.getMessage()));
    }

    private static JSONObject event(String name, String message) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            // putOpt skips a null value, so the message key appears only when there is one.
            event.putOpt("message", message);
        } catch (JSONException e) {
            // The error is only printed; the event is still returned, possibly without some keys.
            e.printStackTrace();
        }
        return event;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** A consent platform has stored its CMP id. */
    public boolean hasSupportedCmp() {
        // Any stored value counts, whatever its type or number.
        return prefs().contains("IABTCF_CmpSdkID");
    }

    public boolean isGDPR() {
        // A missing key reads as 0, so an app that never ran a consent form is treated as outside
        // GDPR.
        return prefs().getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public boolean canShowAds() {
        // Needs consent for purpose 1, consent or legitimate interest for purposes 2, 7, 9 and 10,
        // and either vendor flag for vendor 755. For example consents "1", interests "0111111111"
        // and the vendor interest bit gives true.
        return !isGDPR()
                || (hasConsentFor(1)
                        && hasConsentOrInterestFor(2, 7, 9, 10)
                        && hasVendorConsentOrInterest());
    }

    public boolean canShowPersonalizedAds() {
        // Stricter than canShowAds: purposes 1, 3 and 4 need real consent, and only the vendor
        // consent string counts for vendor 755, not legitimate interest.
        return !isGDPR()
                || (hasConsentFor(1, 3, 4)
                        && hasConsentOrInterestFor(2, 7, 9, 10)
                        && isSet("IABTCF_VendorConsents", GOOGLE_VENDOR_ID));
    }

    public boolean canTrackAnalytics() {
        // Checks no vendor bit at all, so a missing vendor 755 stops ads but not analytics.
        return !isGDPR() || (hasConsentFor(1) && hasConsentOrInterestFor(7, 8, 9));
    }

    /**
     * Stops at the first purpose without consent; with no arguments it would return true.
     */
    private boolean hasConsentFor(int... purposes) {
        for (int purpose : purposes) {
            if (!isSet("IABTCF_PurposeConsents", purpose)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasConsentOrInterestFor(int... purposes) {
        for (int purpose : purposes) {
            // A purpose passes if either string has its bit, so legitimate interest alone is
            // enough here.
            if (!isSet("IABTCF_PurposeConsents", purpose)
                    && !isSet("IABTCF_PurposeLegitimateInterests", purpose)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasVendorConsentOrInterest() {
        return isSet("IABTCF_VendorConsents", GOOGLE_VENDOR_ID)
                || isSet("IABTCF_VendorLegitimateInterests", GOOGLE_VENDOR_ID);
    }

    /** Purpose or vendor n is character n (counting from 1) of a string of 0s and 1s. */
    private boolean isSet(String key, int n) {
        // A missing key reads as "", so every purpose and vendor then counts as not set.
        String bits = prefs().getString(key, "");
        // Indexes from 1: purpose 2 of "1011" is charAt(1), '0', so false; vendor 755 needs a
        // string of at least 755 characters and reads charAt(754).
        return bits.length() >= n && bits.charAt(n - 1) == '1';
    }
}
