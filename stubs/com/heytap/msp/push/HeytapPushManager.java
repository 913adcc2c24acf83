// Stand-in for the OPPO (heytap) push SDK's HeytapPushManager (the SDK can't be had here).
// Registration answers through the app's ICallBackResultService.onRegister with a registration id
// made from the app key and package; deliverMessage plays OPPO's push server sending a data
// message to the app's declared message service.
package com.heytap.msp.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class HeytapPushManager {
    private static Context context;

    public static void init(Context context, boolean debug) {
        HeytapPushManager.context = context.getApplicationContext();
        System.out.println("[push-sdk] oppo init");
    }

    public static void register(Context context, String appKey, String appSecret, final ICallBackResultService callback) {
        // Unlike OPPO's server-issued id, this one never changes for the same key, secret and
        // package, and onRegister always gets code 0.
        final String regId = "oppo-" + UUID.nameUUIDFromBytes((appKey + ":" + appSecret + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        System.out.println("[push-sdk] oppo register");
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(0, regId));
    }

    /**
     * Only logs; no prompt is shown.
     */
    public static void requestNotificationPermission() {
        System.out.println("[push-sdk] oppo notification permission prompt");
    }

    /** OPPO's server side: a data message for this device (Q and above use the heytap action). */
    public static void deliverMessage(String content) {
        if (context == null) {
            System.out.println("[push-sdk] oppo not registered, message dropped");
            return;
        }
        String action = Build.VERSION.SDK_INT >= 29 ? "com.heytap.msp.push.RECEIVE_MCS_MESSAGE" : "com.coloros.mcs.action.RECEIVE_MCS_MESSAGE";
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(new Intent(action).setPackage(context.getPackageName()), 0);
        if (found == null || found.isEmpty()) return;
        try {
            DataMessageCallbackService service = (DataMessageCallbackService) Class.forName(found.get(0).serviceInfo.name)
                    .getDeclaredConstructor().newInstance();
            service.deliver(context, new DataMessage(content));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
