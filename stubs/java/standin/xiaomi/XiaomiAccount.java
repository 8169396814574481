// Stand-in for Xiaomi's account sign-in, which no served package provides: the device's one signed-in Xiaomi
// account. Its uid is made at the first sign-in and kept in the device's storage, so a device signs in as the same
// Xiaomi user every time and a new device as a new one. The SDK's XiaomiPlatform compiles against it; it is not in
// the SDK's jar (a game that offers Xiaomi sign-in links Xiaomi's own SDK).
package standin.xiaomi;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class XiaomiAccount {
    private XiaomiAccount() {
    }

    /** Signs in with the device's Xiaomi account and returns its uid. */
    public static String signIn(Context context) {
        SharedPreferences device = context.getApplicationContext()
                .getSharedPreferences("standin.xiaomi_account", Context.MODE_PRIVATE);
        String uid = device.getString("uid", "");
        if (uid.isEmpty()) {
            uid = String.valueOf(1_000_000_000L + new SecureRandom().nextInt(Integer.MAX_VALUE));
            device.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
