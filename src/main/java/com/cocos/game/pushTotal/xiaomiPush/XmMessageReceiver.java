/*
 * Handles Xiaomi push SDK callbacks. When a notification arrives, its content is stripped of a
 * "pushBeanString=" prefix and cached by message id through AndroidPushOpenManager. When it is
 * clicked, the same stripped content is sent to AppActivity as the "pushString" extra with source
 * "xiaomi". A successful "register" command binds the first command argument as the token through
 * NetGo. Pass-through messages are only logged, and register results go only to the base class.
 */
package com.cocos.game.pushTotal.xiaomiPush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.utils.AndroidPushOpenManager;
import com.cocos.game.utils.NetGo;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送回调
 */
public class XmMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "【推送相关】";

    /**
     * 小米：当收到通知栏消息时回调。
     * 去掉 pushBeanString= 前缀后，按 messageId 缓存内容。
     * @param context
     * @param miPushMessage 消息实体类
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        // A null message or null content becomes an empty string, so the prefix check and the log
        // never see null; e.g. "  pushBeanString= {..} " is trimmed, loses its prefix and is
        // trimmed again, leaving "{..}".
        String push = miPushMessage == null || miPushMessage.getContent() == null ? "" : miPushMessage.getContent().trim();
        if (push.startsWith("pushBeanString=")) {
            push = push.substring("pushBeanString=".length()).trim();
        }
        Log.i(TAG, "stage=xiaomi_notification_arrived result=received contentLength=" + push.length() + " messageId=" + (miPushMessage == null ? "" : miPushMessage.getMessageId()));
        // With a null message, both the id and the payload passed here are empty strings.
        AndroidPushOpenManager.cacheXiaomiArrivedPayload(miPushMessage == null ? "" : miPushMessage.getMessageId(), push);
    }

    /**
     * 小米：当通知栏消息被点击时回调。
     * 把推送内容交给 AppActivity 处理。
     * @param context
     * @param miPushMessage 消息实体类
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        String pushBeanString = miPushMessage == null || miPushMessage.getContent() == null ? "" : miPushMessage.getContent().trim();
        // The length is logged before the prefix is stripped, so it includes "pushBeanString="
        // when that prefix is present.
        Log.i(TAG, "stage=xiaomi_notification_click result=received contentLength=" + pushBeanString.length() + " messageId=" + (miPushMessage != null ? miPushMessage.getMessageId() : ""));

        if (pushBeanString.startsWith("pushBeanString=")) {
            pushBeanString = pushBeanString.substring("pushBeanString=".length()).trim();
        }
        // Empty content, including a null message, returns here without starting the activity or
        // cancelling any notification.
        if (pushBeanString.isEmpty()) {
            Log.w(TAG, "stage=xiaomi_notification_click result=ignored reason=empty_push_string");
            return;
        }

        final Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra("pushString", pushBeanString);
        intent.putExtra("pushSource", "xiaomi");
        // NEW_TASK lets the activity start from a receiver context, which is not an Activity;
        // CLEAR_TOP with SINGLE_TOP reuses an AppActivity already on top and delivers the extras
        // to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            Log.i(TAG, "stage=xiaomi_notification_click result=activity_started contentLength=" + pushBeanString.length());
        } catch (Throwable throwable) {
            Log.e(TAG, "stage=xiaomi_notification_click result=start_activity_failed", throwable);
        }

        // 取消 id 为 0 的通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0);
    }

    /**
     * 小米：收到透传消息时回调，仅记录日志
     * @param context
     * @param miPushMessage 消息实体类
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
        String content = miPushMessage == null ? "" : miPushMessage.getContent();
        Log.i(TAG, "stage=xiaomi_pass_through result=received contentLength=" + (content == null ? 0 : content.length()));
    }

    /**
     * 小米：SDK 注册结果
     * @param context
     * @param commandMessage
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        super.onReceiveRegisterResult(context, commandMessage);
    }

    /**
     * 小米：命令执行结果回调，注册成功时绑定 Token
     * @param context
     * @param commandMessage
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        super.onCommandResult(context, commandMessage);
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        // cmdArg1 stays null when the argument list is null or empty, and that null is what gets
        // bound on success.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Commands other than "register" are ignored; for it, result code 0 is treated as success.
        if ("register".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                Log.i(TAG, "小米推送注册成功，准备处理 Token");
                NetGo.bindPushMap(NetGo.PUSH_TYPE_XIAOMI, cmdArg1); // 绑定 push token（type = 0）
            } else {
                Log.w(TAG, "小米推送注册失败。code=" + commandMessage.getResultCode() + "，reason=" + commandMessage.getReason());
            }
        }
    }
}
