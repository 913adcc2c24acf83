// Stand-in for Huawei HMS push's HmsMessaging (the SDK can't be had here). Turning auto-init on
// answers through the app's declared HmsMessageService.onNewToken with a token made from the
// package name.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class HmsMessaging {
    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enabled) {
        System.out.println("[push-sdk] huawei autoInit=" + enabled);
        if (!enabled) return;
        final String token = "huawei-" + UUID.nameUUIDFromBytes(("huawei:" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
            if (found == null || found.isEmpty()) return;
            try {
                // The service is built by reflection with only the application context attached,
                // so its onCreate never runs, unlike a service Android starts for the real SDK.
                HmsMessageService service = (HmsMessageService) Class.forName(found.get(0).serviceInfo.name)
                        .getDeclaredConstructor().newInstance();
                service.deliverToken(context, token);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
