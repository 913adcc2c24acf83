/*
 * Process-wide holder for the callback object that AppBaseWithPush passes to
 * HeytapPushManager.register, plus the shared handler for OPPO data messages. A successful
 * onRegister sends the registration id to NetGo.bindPushMap, and the other callbacks only log
 * their result codes. Both OPPO message services call deal_message, which currently only logs.
 */
package com.cocos.game.pushTotal.oppoPush;

import android.util.Log;

import com.cocos.game.utils.NetGo;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.mode.DataMessage;

public class OppoPush {
    private static final String TAG = "【推送相关】";

    /**
     * Holder-class idiom: the instance is built the first time getInstance is called, and JVM
     * class initialization ensures one instance even under concurrent first calls.
     */
    public static OppoPush getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * An instance field on the singleton, so every registration gets the same callback object.
     */
    public ICallBackResultService callBackResultService = new ICallBackResultService() {
        @Override
        public void onGetPushStatus(final int code, int status) {
            // A status counts as normal only when both code and status are 0; any other pair is
            // logged as a warning.
            if (code == 0 && status == 0) {
                Log.i(TAG, "OPPO 推送状态正常。code=" + code + "，status=" + status);
            } else {
                Log.w(TAG, "OPPO 推送状态异常。code=" + code + "，status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(final int code, int status) {
            if (code == 0 && status == 0) {
                Log.i(TAG, "OPPO 通知状态正常。code=" + code + "，status=" + status);
            } else {
                Log.w(TAG, "OPPO 通知状态异常。code=" + code + "，status=" + status);
            }
        }

        @Override
        public void onRegister(int code, String msg) {
            // On code 0 msg carries the registration id that gets bound; on failure it is only
            // logged with the code.
            if (code == 0) {
                Log.i(TAG, "OPPO 推送注册成功，准备处理 Token");
                NetGo.bindPushMap(NetGo.PUSH_TYPE_OPPO, msg);
            } else {
                Log.w(TAG, "OPPO 推送注册失败。code=" + code + "，msg=" + msg);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                Log.i(TAG, "OPPO 推送注销成功。code=" + code);
            } else {
                Log.w(TAG, "OPPO 推送注销失败。code=" + code);
            }
        }

        @Override
        public void onSetPushTime(int code, String msg) {
            Log.i(TAG, "OPPO 设置推送时间结果。code=" + code + "，result=" + msg);
        }

        @Override
        public void onError(int code, String msg) {
            Log.e(TAG, "OPPO 推送回调异常。code=" + code + "，error=" + msg);
        }
    };

    /**
     * Called by both the compatible and the plain OPPO message services after their superclass has
     * processed the message.
     */
    public void deal_message(DataMessage message) {
        Log.i(TAG, "收到 OPPO 推送透传消息");
    }

    private static abstract class InstanceHolder {
        private static final OppoPush instance = new OppoPush();
    }
}
