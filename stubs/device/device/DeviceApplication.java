/*
 * Stand-in for the device that runs the game: Robolectric creates this Application
 * (robolectric.properties) for the tests and the example alike, and it sets up what Robolectric
 * doesn't give: the keystore, the battery's sticky broadcast (level in percent from -Dbattery,
 * full unless given), the machine's real total memory, an ANDROID_ID made once per device, the
 * app's install time, and the Play Store when -Dreferrer gives the device a referrer.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import java.lang.management.ManagementFactory;
import java.security.SecureRandom;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStore.install();
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 100))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = ((com.sun.management.OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A fresh random ID is written on every onCreate, whereas Android keeps an app's
        // ANDROID_ID fixed across launches.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        String referrer = System.getProperty("referrer");
        if (referrer != null) {
            PlayStore.giveReferrer(this, referrer);
        }
    }
}
