/*
 * Stand-in for the Play Store's install referrer service, which Robolectric doesn't give. When
 * the device is given a referrer, com.android.vending is installed with the referrer service,
 * bound to an IGetInstallReferrerService.Stub of the real library that reports that referrer, the
 * time it was given as its click time, and the app's install time and version.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public final class PlayStore {
    private static final ComponentName REFERRER_SERVICE = new ComponentName(
            "com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private PlayStore() {}

    public static void giveReferrer(Application app, String referrer) {
        // The click time is when giveReferrer runs, not when a user clicked an ad.
        long clickSeconds = System.currentTimeMillis() / 1000;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = REFERRER_SERVICE.getPackageName();
        store.versionCode = 80837300; // the oldest Play Store with the referrer service
        packageManager.installPackage(store);
        packageManager.addServiceIfNotPresent(REFERRER_SERVICE);
        packageManager.addIntentFilterForService(REFERRER_SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        PackageInfo installed = packageManager.getInternalMutablePackageInfo(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                        details.putLong("install_begin_timestamp_seconds",
                                installed.firstInstallTime / 1000);
                        // Always false here, while the Play Store reports true when the app runs
                        // as an instant app.
                        details.putBoolean("google_play_instant", false);
                        details.putString("install_version", installed.versionName);
                        return details;
                    }
                });
    }
}
