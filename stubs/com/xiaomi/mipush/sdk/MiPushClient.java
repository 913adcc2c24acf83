// Stand-in for the Xiaomi push SDK's MiPushClient (the SDK can't be had here). registerPush
// answers through the app's declared receiver (onCommandResult and onReceiveRegisterResult) with a
// registration id made from the app id, key and package; deliverMessage plays Xiaomi's push server
// and the notification bar: a notification that arrives, is clicked, or a pass-through message.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    private static Context context;

    /**
     * Always reports register success (result code 0); the real SDK can report a failure code.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.context = context.getApplicationContext();
        String regId = "xiaomi-" + UUID.nameUUIDFromBytes((appId + ":" + appKey + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        System.out.println("[push-sdk] xiaomi registerPush");
        MiPushCommandMessage result = new MiPushCommandMessage("register", Collections.singletonList(regId), 0L, "");
        MiPushClient.context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("command", result));
    }

    /** Xiaomi's side: kind is "arrived", "clicked" or "passThrough". */
    public static void deliverMessage(String kind, String messageId, String content) {
        if (context == null) {
            System.out.println("[push-sdk] xiaomi not registered, message dropped");
            return;
        }
        Intent intent = new Intent("arrived".equals(kind) ? ACTION_ARRIVED : ACTION_RECEIVE).setPackage(context.getPackageName());
        intent.putExtra("kind", kind).putExtra("message", new MiPushMessage(messageId, content));
        context.sendBroadcast(intent);
    }
}
