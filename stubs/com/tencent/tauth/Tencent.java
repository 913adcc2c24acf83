// Stand-in for the QQ open SDK's Tencent (the SDK and the QQ app can't be had here). Sign-in and
// share answer through the IUiListener the app gave; every answer is "cancelled by the user" and
// sign-in never makes a token. Only a test's own call (answerNext) sets another answer
// for the next share.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Tencent {
    private static int nextShareAnswer = -1;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted, String model) {
        System.out.println("[qq-sdk] permission granted=" + granted);
    }

    /** The next share's answer: 0 completed, -1 cancelled, anything else an error with that code. */
    public static void answerNext(int code) {
        nextShareAnswer = code;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onCancel);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    private void share(String target, Bundle params, final IUiListener listener) {
        final int code = nextShareAnswer;
        nextShareAnswer = -1;
        System.out.println("[qq-sdk] share to " + target + " " + params.getString("targetUrl"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code == 0) listener.onComplete(new JSONObject());
            else if (code == -1) listener.onCancel();
            else listener.onError(new UiError(code, "分享失败", null));
        });
    }

    /**
     * Keeps nothing, unlike the real SDK, which stores the token for its later calls.
     */
    public void setAccessToken(String token, String expiresIn) {
    }

    /**
     * Ignored here; the real SDK keeps the open id with the token.
     */
    public void setOpenId(String openId) {
    }

    /** A result for one of the SDK's requests: cancelled, or the response the intent carries. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || (data == null && resultCode != Activity.RESULT_CANCELED)) return false;
        if (resultCode == Activity.RESULT_CANCELED) listener.onCancel();
        else handleResultData(data, listener);
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) return;
        String response = data == null ? null : data.getStringExtra("key_response");
        try {
            if (response == null) listener.onCancel();
            else listener.onComplete(new JSONObject(response));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
    }
}
