/*
 * Each test writes TCF values straight into the default SharedPreferences that CmpService reads,
 * then checks the three answers together, without any form or network.
 */
package com.mivenia.unicornsdk.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmpServiceTest {
    /**
     * Both fields use the application context, so the test writes the very file the service reads;
     * withoutGdprEverythingIsAllowed relies on it starting empty.
     */
    private final CmpService cmp = new CmpService(RuntimeEnvironment.getApplication());
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            RuntimeEnvironment.getApplication());

    /** Vendor 755 only, as a TCF vendor bit string. */
    private static final String GOOGLE = "0".repeat(754) + "1";

    private void store(String consents, String interests, String vendorConsents,
            String vendorInterests) {
        // commit writes synchronously, so the next check already sees the new values.
        prefs.edit()
                .putInt("IABTCF_CmpSdkID", 300)
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", consents)
                .putString("IABTCF_PurposeLegitimateInterests", interests)
                .putString("IABTCF_VendorConsents", vendorConsents)
                .putString("IABTCF_VendorLegitimateInterests", vendorInterests)
                .commit();
    }

    private void assertAnswers(boolean ads, boolean personalizedAds, boolean analytics) {
        assertEquals(ads, cmp.canShowAds());
        assertEquals(personalizedAds, cmp.canShowPersonalizedAds());
        assertEquals(analytics, cmp.canTrackAnalytics());
    }

    @Test
    public void withoutGdprEverythingIsAllowed() {
        assertFalse(cmp.hasSupportedCmp());
        assertFalse(cmp.isGDPR());
        assertAnswers(true, true, true);
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertAnswers(true, true, true);
    }

    @Test
    public void fullConsentAllowsEverything() {
        store("1111111111", "", GOOGLE, "");
        assertTrue(cmp.hasSupportedCmp());
        assertTrue(cmp.isGDPR());
        assertAnswers(true, true, true);
    }

    @Test
    public void noConsentAllowsNothing() {
        store("", "", "", "");
        assertAnswers(false, false, false);
    }

    @Test
    public void legitimateInterestCountsOnlyWhereTheRulesAllowIt() {
        // Consent for purpose 1 only, legitimate interest for the rest, and for Google.
        store("1", "0111111111", "", GOOGLE);
        // Ads: purpose 1 is consented, purposes 2, 7, 9 and 10 come from interests, and the vendor
        // interest bit is set. Personalized ads fail because "1" has no purpose 3. Analytics
        // passes through interests for 7, 8 and 9.
        assertAnswers(true, false, true);
        // Consent for purposes 1, 3 and 4 but only legitimate interest for Google.
        store("1011", "0100001111", "", GOOGLE);
        // Purposes 1, 3 and 4 now have consent, but the vendor consent string is empty, which
        // alone fails personalized ads.
        assertAnswers(true, false, true);
        // Purpose 8 missing stops analytics alone.
        store("1111111011", "", GOOGLE, "");
        // Index 7 of the consents, purpose 8, is '0'; only analytics checks purpose 8.
        assertAnswers(true, true, false);
    }

    @Test
    public void vendorsCountFromOne() {
        // Vendor 754 set instead of 755.
        store("1111111111", "", GOOGLE.substring(1) + "0", "");
        assertAnswers(false, false, true);
    }
}
