/*
 * Receives vivo push SDK callbacks: a refreshed registration id is handed to NetGo.bindPushMap
 * under the vivo push type, and a pass-through message is shown as a long toast and logged.
 */
package com.cocos.game.pushTotal.vivoPush;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cocos.game.utils.NetGo;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * vivo push 回调
 */
public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    private static final String TAG = "【推送相关】";

    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.i(TAG, "vivo 推送 Token 已刷新");
        NetGo.bindPushMap(NetGo.PUSH_TYPE_VIVO, regId); // 绑定 push token（type = 3）
    }

    // 透传消息
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        super.onTransmissionMessage(context, message);
        // The message text is concatenated directly, so a null text appears as "null" in the
        // toast.
        Toast.makeText(context, " 收到透传通知： " + message.getMessage(), Toast.LENGTH_LONG).show();
        Log.i(TAG, "收到 vivo 推送透传消息");
    }
}
