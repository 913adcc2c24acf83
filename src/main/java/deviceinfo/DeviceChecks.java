package deviceinfo;

import android.content.Context;

public final class DeviceChecks {
    private DeviceChecks() {
    }

    /**
     * An OAID can be read only where a vendor identity service is present; this build holds none.
     */
    public static boolean canReadOaid(Context context) {
        // A null context gives false without calling getOaid.
        return context != null && !DeviceIds.getOaid(context).isEmpty();
    }
}
