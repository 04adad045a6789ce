/*
 * Stand-in for Google Play services' advertising ID, which Robolectric doesn't give: answers the
 * device's advertising ID, a random UUID made once per device, and the device's limit-ad-tracking
 * setting, off unless -DlimitAdTracking=true or a test sets it.
 */
package device;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    public static volatile boolean limitAdTracking = Boolean.getBoolean("limitAdTracking");
    private static String advertisingId;

    @Implementation
    protected static synchronized AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        // Unlike the library's client, there is no main-thread check here; that client throws when
        // called on the main thread.
        if (advertisingId == null) {
            advertisingId = UUID.randomUUID().toString();
        }
        return new AdvertisingIdClient.Info(advertisingId, limitAdTracking);
    }

    @Resetter
    public static synchronized void reset() {
        advertisingId = null;
        limitAdTracking = Boolean.getBoolean("limitAdTracking");
    }
}
