/*
 * Huawei HMS push service that only logs incoming pass-through messages; on a token refresh it
 * hands a non-empty token to NetGo.bindPushMap under the Huawei push type and only logs an empty
 * one.
 */
package com.cocos.game.pushTotal.huaweiPush;

import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.utils.NetGo;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HuaweiPushService extends HmsMessageService {
    private static final String TAG = "【推送相关】";

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Log.i(TAG, "收到华为推送透传消息");
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "华为推送 Token 已刷新");
        // Channel 1 identifies Huawei.
        if (!TextUtils.isEmpty(token)) {
            NetGo.bindPushMap(NetGo.PUSH_TYPE_HUAWEI, token);
        } else {
            Log.w(TAG, "华为推送返回空 Token");
        }
    }
}
