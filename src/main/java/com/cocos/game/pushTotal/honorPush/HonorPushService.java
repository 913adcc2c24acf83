/*
 * Handles Honor push callbacks: data messages are only logged, and each non-empty refreshed token
 * is sent to NetGo.bindPushMap as the Honor push type.
 */
package com.cocos.game.pushTotal.honorPush;

import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.utils.NetGo;
import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class HonorPushService extends HonorMessageService {
    private static final String TAG = "【推送相关】";

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        Log.i(TAG, "收到荣耀推送透传消息");
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "荣耀推送 Token 已刷新");
        // Null or empty tokens are never bound, only logged as a warning.
        if (!TextUtils.isEmpty(token)) {
            NetGo.bindPushMap(NetGo.PUSH_TYPE_HONOR, token);
        } else {
            Log.w(TAG, "荣耀推送返回空 Token");
        }
    }
}
