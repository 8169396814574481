// Stand-in for Play services' advertising-id service, which this machine lacks: a Robolectric shadow of
// AdvertisingIdClient.getAdvertisingIdInfo that answers with the device's own advertising id and its
// limit-ad-tracking flag. The device makes its id at the first ask and keeps both in its own storage, so a
// device keeps its id and a new device gets a new one. Registered in robolectric.properties (shadows,
// instrumentedPackages), so the tests and the example host use it.
package standin.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
public class ShadowAdvertisingIdClient {
    private static final String DEVICE_STORE = "standin.advertising_id";

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        SharedPreferences device = device(context);
        String id = device.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            device.edit().putString("id", id).commit();
        }
        return new AdvertisingIdClient.Info(id, device.getBoolean("limitAdTracking", false));
    }

    /** The player's choice in the device's settings: limit ad tracking. */
    public static void setLimitAdTracking(Context context, boolean limit) {
        device(context).edit().putBoolean("limitAdTracking", limit).commit();
    }

    private static SharedPreferences device(Context context) {
        return context.getApplicationContext().getSharedPreferences(DEVICE_STORE, Context.MODE_PRIVATE);
    }
}
