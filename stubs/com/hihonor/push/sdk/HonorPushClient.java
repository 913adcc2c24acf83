// Stand-in for the Honor push SDK's HonorPushClient (the SDK can't be had here). Registration
// answers through the app's declared HonorMessageService.onNewToken with a token made from the
// package name; deliverMessage plays Honor's push server sending a data message.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class HonorPushClient {
    static final String ACTION = "com.hihonor.push.action.MESSAGING_EVENT";
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public void init(Context context, boolean autoInit) {
        this.context = context.getApplicationContext();
        System.out.println("[push-sdk] honor init autoInit=" + autoInit);
        if (!autoInit) return;
        final String token = "honor-" + UUID.nameUUIDFromBytes(("honor:" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        new Handler(Looper.getMainLooper()).post(() -> {
            HonorMessageService service = service();
            if (service != null) service.deliverToken(this.context, token);
        });
    }

    /** Honor's server side: a data message for this device. */
    public static void deliverMessage(String data) {
        HonorMessageService service = INSTANCE.context == null ? null : INSTANCE.service();
        if (service == null) {
            System.out.println("[push-sdk] honor not registered, message dropped");
            return;
        }
        service.deliverMessage(INSTANCE.context, new HonorPushDataMsg(data));
    }

    private HonorMessageService service() {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) return null;
        try {
            // Each delivery builds a new service instance by reflection and only attaches the
            // application context, so its onCreate never runs, unlike a service Android starts for
            // the real SDK.
            return (HonorMessageService) Class.forName(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
