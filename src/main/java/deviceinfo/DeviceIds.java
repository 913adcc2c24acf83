package deviceinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public final class DeviceIds {
    private DeviceIds() {
    }

    /**
     * Only readable below API 29 with READ_PHONE_STATE; empty otherwise.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        // The version test comes first, so from API 29 on the permission is never checked.
        if (Build.VERSION.SDK_INT >= 29
                || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            // Throwable rather than Exception, so errors from the telephony call also yield empty,
            // not only exceptions.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getImei();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Callers always get a string, never null.
        return androidId == null ? "" : androidId;
    }

    /**
     * The OAID comes from a vendor identity service; none is reachable in this build, so it is
     * empty (and DeviceChecks.canReadOaid is false).
     */
    public static String getOaid(Context context) {
        return "";
    }
}
