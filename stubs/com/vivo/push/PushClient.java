// Stand-in for the vivo push SDK's PushClient (the SDK can't be had here). turnOnPush answers
// state 0 through the app's listener once initialize has found the app id and key in the
// manifest's meta-data, getRegId a registration id made from the package name;
// deliverMessage plays vivo's push server sending a pass-through message to the app's receiver.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.util.VivoPushException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new PushClient(context);
        return instance;
    }

    public void initialize(PushConfig config) throws VivoPushException {
        if (!config.agreePrivacyStatement) throw new VivoPushException("privacy statement not agreed");
        Bundle meta;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new VivoPushException(e.getMessage());
        }
        if (meta == null || meta.get("com.vivo.push.app_id") == null || meta.get("com.vivo.push.api_key") == null) {
            throw new VivoPushException("com.vivo.push.app_id / api_key meta-data missing");
        }
        initialized = true;
        System.out.println("[push-sdk] vivo initialize");
    }

    /**
     * Answers only from the initialized flag and never asks a server: 1 before initialize
     * succeeds, where the real SDK reports vivo's own state code.
     */
    public void turnOnPush(final IPushActionListener listener) {
        handler.post(() -> listener.onStateChanged(initialized ? 0 : 1));
    }

    public void getRegId(final IPushQueryActionListener listener) {
        final String regId = "vivo-" + UUID.nameUUIDFromBytes(("vivo:" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        handler.post(() -> {
            if (initialized) listener.onSuccess(regId);
            else listener.onFail(1);
        });
    }

    /** vivo's server side: a pass-through message for this device. */
    public static void deliverMessage(String content) {
        if (instance == null || !instance.initialized) {
            System.out.println("[push-sdk] vivo not registered, message dropped");
            return;
        }
        Intent intent = new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(instance.context.getPackageName());
        intent.putExtra("message", new UnvarnishedMessage(content));
        instance.context.sendBroadcast(intent);
    }
}
