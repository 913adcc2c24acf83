/*
 * Connects the game's JavaScript layer to the Tencent QQ SDK for login, webpage sharing and
 * opening a group-join link. login and shareWebpage first run ensureReady, which calls init and
 * checks that a QQ client is installed or its URI scheme resolves. They then store a new
 * IUiListener in a static field and post the SDK request to the main thread. Results come back
 * through handleActivityResult or handleIntent, which pick a stored listener by request code.
 * Listeners and early failures report through notifyLogin or notifyShare, which build a JSON
 * payload and evaluate a global JS function on the game thread. The SDK instance, application
 * context and both listeners are shared static state, so each new login or share replaces the
 * earlier listener.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * QQ 登录、分享与加群的 Java 层实现，结果通过 JS 全局回调通知游戏层。
 */
public final class QQHelper {

    // QQ 开放平台 APP_ID（占位）
    public static final String APP_ID = "YOUR_QQ_APP_ID";

    // 登录申请的权限范围
    private static final String LOGIN_SCOPE = "get_user_info,get_simple_userinfo";

    /**
     * Created by init and then reused; if createInstance returns null, ensureReady fails every
     * later login and share.
     */
    private static Tencent tencent;
    /**
     * Holds the application context rather than the activity; setPrivacyAgreed falls back to it
     * when passed null.
     */
    private static Context appContext;
    /**
     * Replaced on every login call, so a result that arrives late goes to whichever listener was
     * set last.
     */
    private static IUiListener loginListener;
    /**
     * Never cleared after a share finishes, so resolveResultListener keeps choosing it for every
     * code other than 11101.
     */
    private static IUiListener shareListener;

    private QQHelper() {}

    // ===== 初始化 =====

    public static synchronized void init(Context context) {
        // A null context returns without touching existing state; synchronization keeps concurrent
        // first calls from creating two SDK instances.
        if (context == null) return;
        // appContext is overwritten on every call, while the SDK instance is created only on the
        // first call.
        appContext = context.getApplicationContext();
        if (tencent == null) {
            tencent = Tencent.createInstance(APP_ID, appContext);
        }
        System.out.println(
                "[QQHelper] init appId:" + APP_ID + ", tencent:" + (tencent != null));
    }

    /**
     * 告知 SDK 用户已同意隐私授权。context 为空时使用已保存的 appContext。
     */
    public static void setPrivacyAgreed(Context context) {
        // login and shareWebpage both call this before sending a request; a failure is only logged
        // and does not stop that request.
        Context ctx = context != null ? context.getApplicationContext() : appContext;
        if (ctx == null) return;
        try {
            Tencent.setIsPermissionGranted(true, ctx.getPackageName());
            System.out.println("[QQHelper] privacy permission granted");
        } catch (Exception e) {
            System.out.println("[QQHelper] set privacy permission failed:" + e);
        }
    }

    // ===== 登录 =====

    public static void login(final Activity activity) {
        // Any ensureReady failure, including a null SDK instance or null activity, is reported as
        // code -1 with the same QQ-not-installed message.
        if (!ensureReady(activity, "login")) {
            notifyLogin(-1, "", "", "", "检测到您未安装QQ,您可以使用[游客登录]免登录使用~");
            return;
        }

        setPrivacyAgreed(activity);

        // Assigned before the post, because sendLoginRequest passes this field to the SDK and
        // resolveResultListener returns it when the result comes back.
        loginListener = new IUiListener() {
            @Override public void onCancel() {
                notifyLogin(-1, "", "", "", "用户取消QQ登录");
            }
            @Override public void onComplete(Object response) {
                // A response that is not a JSONObject is treated as empty and so ends in the -3
                // branch below.
                JSONObject json = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
                // Each field takes the snake_case key first and the camelCase key as fallback; for
                // example, a response holding only "accessToken" and "openId" still passes the
                // check below.
                String accessToken = json.optString("access_token", json.optString("accessToken", ""));
                String openId = json.optString("openid", json.optString("openId", ""));
                String expireTime = json.optString("expires_in", json.optString("expiresIn", ""));
                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
                    notifyLogin(-3, accessToken, openId, expireTime, "QQ登录未返回accessToken或openId");
                    return;
                }
                try {
                    // 将登录结果交给 SDK 保存
                    tencent.setAccessToken(accessToken, expireTime);
                    tencent.setOpenId(openId);
                } catch (Exception e) {
                    System.out.println("[QQHelper] save token failed:" + e);
                }
                notifyLogin(0, accessToken, openId, expireTime, "");
            }
            @Override public void onError(UiError e) {
                // A null UiError gives code -2; an error with an empty message keeps its own
                // errorCode but uses the default text.
                String msg = e == null ? "QQ登录失败" : e.errorMessage;
                notifyLogin(e == null ? -2 : e.errorCode, "", "", "", !TextUtils.isEmpty(msg) ? msg : "QQ登录失败");
            }
            @Override public void onWarning(int code) {
                System.out.println("[QQHelper] login warning:" + code);
            }
        };

        // 在主线程发起登录请求
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // Runs on the main looper; a negative return is reported at once, while zero or
                // more leaves the outcome to loginListener.
                int ret = sendLoginRequest(activity);
                System.out.println("[QQHelper] send login req result:" + ret);
                if (ret < 0) {
                    notifyLogin(ret, "", "", "", "QQ登录请求发送失败");
                }
            }
        });
    }

    private static int sendLoginRequest(Activity activity) {
        try {
            // 通过反射调用 login(Activity, String, IUiListener)，失败返回 -1
            Class[] params = new Class[] { Activity.class, String.class, IUiListener.class };
            // The method is looked up by reflection; a missing method, any invocation exception or
            // a non-Integer return all end as -1, which login reports as a send failure.
            Method m = Tencent.class.getMethod("login", params);
            Object ret = m.invoke(tencent, activity, LOGIN_SCOPE, loginListener);
            if (ret instanceof Integer) {
                return (Integer) ret;
            }
        } catch (Exception e) {
            System.out.println("[QQHelper] send login req failed:" + e);
        }
        return -1;
    }

    // ===== 分享 =====

    /**
     * 分享网页到 QQ 或 QQ 空间。
     *
     * @param activity 当前 Activity
     * @param json     {"scene":"qq|qzone","webpageUrl":"","title":"","content":"","thumbUrl":""}
     */
    public static void shareWebpage(final Activity activity, String json) {
        if (!ensureReady(activity, "share")) {
            notifyShare(-1, "QQ不可用");
            return;
        }
        setPrivacyAgreed(activity);

        JSONObject params = parseJson(json);
        // Each option has a fallback key, and any scene other than exactly "qzone" shares to QQ;
        // for example {"target":"qzone","url":"u"} shares u to QZone with the default title and
        // content.
        final String scene = params.optString("scene", params.optString("target", "qq"));
        final boolean isQzone = "qzone".equals(scene);
        final String webpageUrl = params.optString("webpageUrl", params.optString("url", ""));
        final String title = params.optString("title", "拼豆岛");
        final String content = params.optString("content", params.optString("description", "快来一起玩拼豆岛吧"));
        final String thumbUrl = params.optString("thumbUrl", params.optString("imageUrl", ""));

        // Checked before shareListener is replaced, so an empty link leaves any earlier share
        // listener in place.
        if (TextUtils.isEmpty(webpageUrl)) {
            notifyShare(-1, "分享链接为空");
            return;
        }

        shareListener = new IUiListener() {
            @Override public void onCancel() { notifyShare(-1, "用户取消QQ分享"); }
            // Any completion counts as success; the response object is not inspected.
            @Override public void onComplete(Object response) { notifyShare(0, ""); }
            @Override public void onError(UiError e) {
                String msg = e == null ? "QQ分享失败" : e.errorMessage;
                notifyShare(e == null ? -2 : e.errorCode, !TextUtils.isEmpty(msg) ? msg : "QQ分享失败");
            }
            @Override public void onWarning(int code) {
                System.out.println("[QQHelper] share warning:" + code);
            }
        };

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // Both Bundles use the same values, but the QZone one puts the thumbnail in a
                // list.
                Bundle p = isQzone
                        ? createQZoneShareParams(webpageUrl, title, content, thumbUrl)
                        : createQQShareParams(webpageUrl, title, content, thumbUrl);
                System.out.println("[QQHelper] send share req scene:" + scene + ", url:" + webpageUrl);
                if (isQzone) {
                    tencent.shareToQzone(activity, p, shareListener);
                } else {
                    tencent.shareToQQ(activity, p, shareListener);
                }
            }
        });
    }

    // ===== 回调入口 =====

    /**
     * 处理 QQ 相关 requestCode 的 Activity 返回结果，非 QQ 请求返回 false。
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only five request codes are accepted; any other returns false so the caller can hand the
        // result elsewhere.
        if (!isQQRequestCode(requestCode)) return false;
        System.out.println("[QQHelper] handleActivityResult requestCode:" + requestCode
                + ", resultCode:" + resultCode + ", hasData:" + (data != null));
        // The SDK's request-code dispatch is tried first; if it declines and data is present,
        // handleResultData runs and the result counts as handled whatever it does. Null data that
        // was not handled returns false.
        boolean handled = Tencent.onActivityResultData(
                requestCode, resultCode, data, resolveResultListener(requestCode));
        // 未处理且有数据时用 handleResultData 兜底
        if (!handled && data != null) {
            Tencent.handleResultData(data, resolveResultListener(requestCode));
            handled = true;
        }
        System.out.println("[QQHelper] onActivityResult requestCode:" + requestCode + ", handled:" + handled);
        return handled;
    }

    /**
     * 处理 QQ 通过 Intent 回传的数据，识别为 QQ 结果时交给 SDK 并返回 true。
     */
    public static boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        String uri = intent.getDataString();
        Bundle extras = intent.getExtras();
        // An intent counts as a QQ result when its data URI starts with "tencent" plus APP_ID, or
        // when its extras hold any one of the three keys; extras with only key_action are enough.
        boolean isQQResult = (uri != null && uri.startsWith("tencent" + APP_ID))
                || (extras != null && (extras.containsKey("key_response")
                        || extras.containsKey("key_action")
                        || extras.containsKey("key_request_code")));
        if (!isQQResult) return false;

        System.out.println("[QQHelper] handleIntent action:" + action
                + ", uri:" + uri + ", hasExtras:" + (extras != null));
        // The request code the intent carries picks the listener; without one the result goes to
        // loginListener (11101).
        Tencent.handleResultData(intent, resolveResultListener(intent.getIntExtra("key_request_code", 11101)));
        return true;
    }

    // ===== 工具方法 =====

    private static boolean isQQRequestCode(int requestCode) {
        return requestCode == 11101
                || requestCode == 10103
                || requestCode == 10104
                || requestCode == 11103
                || requestCode == 11104;
    }

    private static IUiListener resolveResultListener(int requestCode) {
        // Every code except 11101 gets shareListener when one exists, otherwise loginListener; the
        // result can be null if neither login nor share has run.
        if (requestCode == 11101) return loginListener;
        return shareListener != null ? shareListener : loginListener;
    }

    private static boolean ensureReady(Context context, String action) {
        // init runs first so the SDK instance exists even if the caller never initialized it; with
        // a null context init does nothing, so the SDK check fails first when no instance was made
        // earlier.
        init(context);
        if (tencent == null) {
            System.out.println("[QQHelper] " + action + " failed: tencent null");
            return false;
        }
        if (context == null) {
            System.out.println("[QQHelper] " + action + " failed: context null");
            return false;
        }
        // 检查 QQ 是否可用
        if (!isQQAvailable(context)) {
            System.out.println("[QQHelper] " + action + " failed: qq unavailable");
            return false;
        }
        return true;
    }

    private static boolean isQQAvailable(Context context) {
        // Returns true at the first match among five package names and two URI schemes, checked in
        // this order.
        return isPackageInstalled(context, "com.tencent.mobileqq")
                || isPackageInstalled(context, "com.tencent.tim")
                || isPackageInstalled(context, "com.tencent.mobileqqi")
                || isPackageInstalled(context, "com.tencent.qqlite")
                || isPackageInstalled(context, "com.tencent.minihd.qq")
                || canResolveUri(context, "mqqapi://")
                || canResolveUri(context, "mqqopensdkapi://");
    }

    private static boolean isPackageInstalled(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) return false;
        try {
            // Only NameNotFoundException is caught as "not installed"; any other exception from
            // the package manager propagates to the caller.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean canResolveUri(Context context, String uri) {
        if (context == null || TextUtils.isEmpty(uri)) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // resolveActivity returns null when no installed activity handles the scheme; an
            // exception during parsing or resolving is logged and counts as unavailable.
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (Exception e) {
            System.out.println("[QQHelper] resolve uri failed:" + uri + ", " + e);
            return false;
        }
    }

    /**
     * Null strings become "" so the JS side always receives all five keys; the catch only covers
     * exceptions thrown by put.
     */
    private static void notifyLogin(int code, String token, String openId, String expire, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", code);
            result.put("accessToken", token == null ? "" : token);
            result.put("openId", openId == null ? "" : openId);
            result.put("expirationDate", expire == null ? "" : expire);
            result.put("errStr", error == null ? "" : error);
        } catch (Exception ignore) {}
        evalJsCallback("__qqLoginCallback", result);
    }

    private static void notifyShare(int code, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", code);
            result.put("errStr", error == null ? "" : error);
        } catch (Exception ignore) {}
        evalJsCallback("__qqShareCallback", result);
    }

    private static void evalJsCallback(final String fn, final JSONObject payload) {
        // Looks for the global object through globalThis, then window, then this, and calls fn
        // only if it is defined there, so a missing JS handler is skipped without error. The
        // payload's JSON text is inserted directly as the argument literal.
        final String js = "(function(){var root=(typeof globalThis!=='undefined'&&globalThis)||"
                + "(typeof window!=='undefined'&&window)||this;"
                + "if(root&&root." + fn + "){root." + fn + "(" + payload.toString() + ");}})();";
        // Queued to the game thread, so the JS callback runs after this method has returned rather
        // than inline.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override public void run() {
                CocosJavascriptJavaBridge.evalString(js);
            }
        });
    }

    private static JSONObject parseJson(String text) {
        try {
            // Null, empty or malformed text all yield an empty object, so every field in
            // shareWebpage falls back to its default.
            if (!TextUtils.isEmpty(text)) return new JSONObject(text);
        } catch (Exception e) {
            System.out.println("[QQHelper] parse json failed:" + e);
        }
        return new JSONObject();
    }

    /** 分享到 QQ 的参数 */
    private static Bundle createQQShareParams(String url, String title, String summary, String thumbUrl) {
        Bundle p = new Bundle();
        // The thumbnail key is added only when a URL is given, and appName is fixed.
        p.putInt("req_type", 1);
        p.putString("title", title);
        p.putString("summary", summary);
        p.putString("targetUrl", url);
        p.putString("appName", "拼豆岛");
        if (!TextUtils.isEmpty(thumbUrl)) {
            p.putString("imageUrl", thumbUrl);
        }
        return p;
    }

    /** 分享到空间 */
    private static Bundle createQZoneShareParams(String url, String title, String summary, String thumbUrl) {
        Bundle p = new Bundle();
        p.putInt("req_type", 1);
        p.putString("title", title);
        p.putString("summary", summary);
        p.putString("targetUrl", url);
        // An empty thumbnail still puts an empty list under imageUrl rather than leaving the key
        // out.
        ArrayList<String> imageUrls = new ArrayList<>();
        if (!TextUtils.isEmpty(thumbUrl)) imageUrls.add(thumbUrl);
        p.putStringArrayList("imageUrl", imageUrls);
        return p;
    }

    // ===== 加群 =====
    // 通过 mqqopensdkapi 协议唤起 QQ 打开加群链接
    public static void joinGroup(Activity activity, String qqGroupKey) {
        // Unlike login and share, this path neither calls init nor sends a JS callback; each
        // failure is only logged.
        if (activity == null) {
            System.out.println("[QQHelper] joinGroup failed: activity null");
            return;
        }
        if (TextUtils.isEmpty(qqGroupKey)) {
            System.out.println("[QQHelper] joinGroup failed: key empty");
            return;
        }
        if (!isQQAvailable(activity)) {
            System.out.println("[QQHelper] joinGroup failed: qq unavailable");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK starts QQ in its own task, and CLEAR_TOP clears activities above a matching
            // one already running.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // qqGroupKey is appended unchanged to the end of the percent-encoded query, with no
            // extra encoding.
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + qqGroupKey));
            activity.startActivity(intent);
            System.out.println("[QQHelper] joinGroup start success, qqGroupKey:" + qqGroupKey);
        } catch (Exception e) {
            System.out.println("[QQHelper] joinGroup failed:" + e);
        }
    }
}
