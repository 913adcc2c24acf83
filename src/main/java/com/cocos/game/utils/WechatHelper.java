/*
 * Connects a Cocos game's script side to the WeChat Open SDK for login, payment, webpage and
 * mini-program sharing, mini-program launching and customer-service chat. Public entry points take
 * a Context and often a JSON string. They create and register the shared IWXAPI on first use
 * through getApi and init, check availability with ensureReady, and post the SDK request to the
 * main looper. Share thumbnails are downloaded and shrunk on a worker thread first. Results come
 * back later: handleResp maps each SDK response to a notify method, which evaluates a global
 * JavaScript callback on the game thread. Two static fields carry a pending order number and a
 * pending launch request id from request to response.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper: the private constructor blocks instances, and all state lives in the static
 * fields below, shared by every caller and thread.
 */
public final class WechatHelper {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Created once by init and reused; every posted send re-checks it for null before calling
     * sendReq.
     */
    private static IWXAPI api;
    /**
     * Application context kept by init so sendMiniProgramShareRequest can fall back to
     * shareWebpage without a caller-supplied Context.
     */
    private static Context appContext;
    /**
     * Order number of the most recent pay call, kept until the next pay call overwrites it;
     * handleResp attaches it to the pay result.
     */
    private static String pendingPayOrderNo = "";
    /**
     * Request id of the launch awaiting a response; set just before sending, cleared when the send
     * fails or a launch response arrives, so only one launch is tracked at a time.
     */
    private static String pendingMiniProgramRequestId = "";
    /**
     * Prefix of the random state value login sends, which comes back unchanged in the auth
     * response.
     */
    private static final String DEFAULT_LOGIN_STATE_PREFIX = "pindou_wechat_login_";
    /**
     * Edge length in pixels of the square share thumbnail.
     */
    private static final int THUMB_SIZE = 120;
    /**
     * Byte budget the thumbnail JPEG loop aims for: 32 * 1024 = 32768 bytes.
     */
    private static final int MAX_THUMB_BYTES = 32 * 1024;
    /**
     * Mini-program card images are drawn on a fixed 500x400 canvas, a 5:4 ratio.
     */
    private static final int MINI_PROGRAM_IMAGE_WIDTH = 500;
    private static final int MINI_PROGRAM_IMAGE_HEIGHT = 400;
    /**
     * Byte budget for the card JPEG; if it is still exceeded at the lowest quality, the default
     * card is sent instead.
     */
    private static final int MAX_MINI_PROGRAM_IMAGE_BYTES = 128 * 1024;

    private WechatHelper() {}

    /**
     * Joins path and query. Any run of leading '?' or '&' is stripped, so "??a=1" becomes "a=1".
     * An empty query returns the path unchanged. Example: path "pages/x?id=2" and query
     * "&from=game" give "pages/x?id=2&from=game", since the path already holds a '?'.
     */
    private static String buildMiniProgramLaunchPath(String kind, String path, String query) {
        String openPath = path == null ? "" : path.trim();
        String openQuery = query == null ? "" : query.trim();
        while (openQuery.startsWith("?") || openQuery.startsWith("&")) {
            openQuery = openQuery.substring(1);
        }
        if (TextUtils.isEmpty(openQuery)) {
            return openPath;
        }
        if (TextUtils.isEmpty(openPath)) {
            // Without a path, a miniGame still receives the bare query ("?a=1"), but a miniApp
            // gets "" and loses the query; launchMiniProgram rejects that miniApp case before
            // reaching here.
            return "miniGame".equals(kind) ? "?" + openQuery : "";
        }
        return openPath + (openPath.contains("?") ? "&" : "?") + openQuery;
    }

    /**
     * Consumes its input: scales to 120x120 without keeping aspect ratio, encodes JPEG at quality
     * 90, 80, 70, 60, 50, 40 while the output exceeds the budget, then recycles both the scaled
     * and the source bitmap. The loop stops after quality 40 even if still too large, so the
     * result can exceed 32 KiB. Callers must not use the bitmap afterwards; null input returns
     * null.
     */
    private static byte[] compressThumb(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 90;
        do {
            output.reset();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        } while (output.size() > MAX_THUMB_BYTES && quality >= 40);
        // createScaledBitmap can return the source itself when it is already 120x120, so identity
        // is checked before recycling to avoid recycling the same bitmap twice.
        if (thumb != bitmap && !thumb.isRecycled()) {
            thumb.recycle();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Center-crop: the scale is the larger of the two ratios, so the source covers the whole
     * target and the overflow is trimmed evenly. Example: a 1000x1000 source into 500x400 gives
     * ratios 0.5 and 0.4, scale 0.5, a 500x500 image, dx 0 and dy (400 - 500) / 2 = -50, so 50
     * rows are cut top and bottom. The white fill shows only through transparent source pixels.
     * The source is not recycled here.
     */
    private static Bitmap createCenterCropBitmap(Bitmap source, int targetWidth, int targetHeight) {
        Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.WHITE);
        float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
        float dx = (targetWidth - source.getWidth() * scale) / 2f;
        float dy = (targetHeight - source.getHeight() * scale) / 2f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return target;
    }

    /**
     * Fallback card image: a solid background with a bold label centered on it. The ascent is
     * negative, so subtracting the mean of ascent and descent from the midpoint places the
     * baseline so the text box sits vertically centered.
     */
    private static Bitmap createDefaultMiniProgramBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(MINI_PROGRAM_IMAGE_WIDTH, MINI_PROGRAM_IMAGE_HEIGHT, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xFF, 0xC0, 0x01));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x19, 0x17, 0x0A));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(64f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = MINI_PROGRAM_IMAGE_HEIGHT / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText("拼豆岛", MINI_PROGRAM_IMAGE_WIDTH / 2f, baseline, paint);
        return bitmap;
    }

    /**
     * Same design as the default card at thumbnail size; compressThumb encodes it to JPEG and
     * recycles the bitmap.
     */
    private static byte[] createDefaultThumbData() {
        Bitmap bitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xFF, 0xC0, 0x01));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x19, 0x17, 0x0A));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(40f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = THUMB_SIZE / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText("拼豆岛", THUMB_SIZE / 2f, baseline, paint);
        return compressThumb(bitmap);
    }

    private static Bitmap downloadBitmap(String urlString) {
        if (TextUtils.isEmpty(urlString) || (!urlString.startsWith("http://") && !urlString.startsWith("https://"))) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            inputStream = connection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            System.out.println("[WechatHelper] download mini program image failed:" + e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same download as downloadBitmap, but the decoded bitmap goes straight through compressThumb.
     * An undecodable body yields a null bitmap and so null bytes, which loadThumbData replaces
     * with the default thumbnail.
     */
    private static byte[] downloadThumbData(String urlString) {
        if (TextUtils.isEmpty(urlString) || (!urlString.startsWith("http://") && !urlString.startsWith("https://"))) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return compressThumb(bitmap);
        } catch (Exception e) {
            System.out.println("[WechatHelper] download thumb failed:" + e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lazily initializes the API, then requires the WeChat app to be installed, logging the
     * failing action. A null Context before any init leaves api null and gives false. Most callers
     * report the failure to script themselves; openCustomerService only returns.
     */
    private static boolean ensureReady(Context context, String action) {
        getApi(context);
        if (api == null) {
            System.out.println("[WechatHelper] " + action + " failed: api null");
            return false;
        }
        if (!api.isWXAppInstalled()) {
            System.out.println("[WechatHelper] " + action + " failed: wx not installed");
            return false;
        }
        return true;
    }

    /**
     * Builds a script that finds the global object (globalThis, else window, else this) and calls
     * the named function with the JSON inlined as an object literal. It does nothing if that
     * function is not defined. Evaluation goes through runOnGameThread so it happens on the game
     * thread, whether notify was called from the main, SDK or worker thread.
     */
    private static void evalJsCallback(String callbackName, JSONObject result) {
        final String script = "(function(){var root=(typeof globalThis!=='undefined'&&globalThis)||(typeof window!=='undefined'&&window)||this;"
                + "if(root&&root." + callbackName + "){root." + callbackName + "(" + result.toString() + ");}})();";
        CocosHelper.runOnGameThread(new Runnable() {
            @Override public void run() {
                CocosJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * init runs only while api is still null; init ignores a null Context, so getApi(null) before
     * any successful init returns null.
     */
    public static IWXAPI getApi(Context context) {
        if (api == null) {
            init(context);
        }
        return api;
    }

    /**
     * Reports launch support to script as a JSON string. installed needs a non-null API and an
     * installed app. clientSupported also needs the same minimum support level that
     * launchMiniProgram checks. The kinds and types listed are exactly those launchMiniProgram
     * accepts. An exception is swallowed and whatever was put so far is returned, possibly "{}".
     */
    public static String getLaunchCapabilities(Context context) {
        JSONObject result = new JSONObject();
        try {
            IWXAPI wxApi = getApi(context);
            boolean installed = wxApi != null && wxApi.isWXAppInstalled();
            boolean supported = installed && wxApi.getWXAppSupportAPI() >= 620757000;
            result.put("bridgeVersion", 1);
            result.put("wechatLaunchMiniProgram", true);
            result.put("wechatInstalled", installed);
            result.put("clientSupported", supported);
            result.put("supportedKinds", new JSONArray().put("miniApp").put("miniGame"));
            result.put("supportedTypes", new JSONArray().put("release").put("preview").put("test"));
        } catch (Exception ignored) {}
        return result.toString();
    }

    /**
     * Share counterpart of getLaunchCapabilities. The support level matches the check in shareV2,
     * and the session scene is the only one listed because shareV2 sends mini-program shares only
     * to chat sessions.
     */
    public static String getShareCapabilities(Context context) {
        JSONObject result = new JSONObject();
        try {
            IWXAPI wxApi = getApi(context);
            boolean installed = wxApi != null && wxApi.isWXAppInstalled();
            boolean supported = installed && wxApi.getWXAppSupportAPI() >= 620756993;
            result.put("bridgeVersion", 2);
            result.put("wechatWebpage", true);
            result.put("wechatMiniProgram", true);
            result.put("wechatInstalled", installed);
            result.put("miniProgramClientSupported", supported);
            result.put("miniProgramShareScene", new JSONArray().put("session"));
        } catch (Exception ignored) {}
        return result.toString();
    }

    /**
     * Incoming requests are only logged; no callback reaches script.
     */
    public static void handleReq(BaseReq req) {
        System.out.println("[WechatHelper] onReq:" + (req == null ? "null" : req.getClass().getName()));
    }

    /**
     * Dispatch order: auth responses by class, payment by command type, then launch and
     * message-send responses by class. Other response types are only logged. The auth code and
     * echoed state go to the login callback. The pay result carries the stored order number.
     * Webpage and mini-program shares both end in notifyShare.
     */
    public static void handleResp(BaseResp resp) {
        if (resp == null) {
            return;
        }
        System.out.println("[WechatHelper] onResp type:" + resp.getType() + ", errCode:" + resp.errCode + ", errStr:" + resp.errStr);
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            notifyLogin(authResp.errCode, authResp.code, authResp.state, safeErrStr(authResp));
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            notifyPay(resp.errCode, safeErrStr(resp), pendingPayOrderNo);
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            WXLaunchMiniProgram.Resp miniResp = (WXLaunchMiniProgram.Resp) resp;
            // A launch response reports "returned" on ERR_OK and "failed" otherwise; this follows
            // the earlier "accepted" event from launchMiniProgram.
            String status = miniResp.errCode == BaseResp.ErrCode.ERR_OK ? "returned" : "failed";
            String errStr = safeErrStr(miniResp);
            notifyMiniProgramLaunch(pendingMiniProgramRequestId, miniResp.errCode, status, errStr, miniResp.extMsg == null ? "" : miniResp.extMsg);
            // Cleared after reporting so a later response without a new launch carries an empty
            // id.
            pendingMiniProgramRequestId = "";
        } else if (resp instanceof SendMessageToWX.Resp) {
            notifyShare(resp.errCode, safeErrStr(resp));
        }
    }

    /**
     * Synchronized so concurrent first calls create a single API instance. A null Context returns
     * without touching state. registerApp runs on every call, including repeats after the API
     * exists.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
        if (api == null) {
            api = WXAPIFactory.createWXAPI(appContext, APP_ID, true);
        }
        boolean registered = api.registerApp(APP_ID);
        System.out.println("[WechatHelper] registerApp:" + registered);
    }

    /**
     * Every outcome reports through the launch callback with the caller's requestId: -2 for an
     * unsupported schema or invalid parameters, -1 when WeChat is unavailable, -3 for an old
     * client, -4 when the send fails, and ERR_OK with "accepted" when the SDK takes the request.
     * Missing or malformed JSON parses to an empty object, so requestId is "" and defaults apply.
     */
    public static void launchMiniProgram(final Context context, final String argsJson) {
        final JSONObject args = parseJson(argsJson);
        final String requestId = args.optString("requestId", "");
        final int schemaVersion = args.optInt("schemaVersion", 1);
        // Only schema version 1 is understood; an absent schemaVersion counts as 1.
        if (schemaVersion != 1) {
            notifyMiniProgramLaunch(requestId, -2, "unsupported", "不支持的参数版本", "");
            return;
        }

        final String kind = args.optString("kind", "miniApp");
        final String userName = args.optString("userName", "").trim();
        final String path = args.optString("path", "").trim();
        final String query = args.optString("query", "").trim();
        final String type = args.optString("type", "release");
        final boolean validType = "release".equals(type) || "preview".equals(type) || "test".equals(type);
        // A miniApp with a query but no path is rejected, because buildMiniProgramLaunchPath would
        // drop that query for a miniApp.
        final boolean needsPathForQuery = "miniApp".equals(kind) && TextUtils.isEmpty(path) && !TextUtils.isEmpty(query);
        // Valid only when kind is miniApp or miniGame, userName starts with "gh_" and type is
        // release, preview or test; any other kind falls through to invalidParams.
        if (("miniApp".equals(kind) || "miniGame".equals(kind))
                && userName.startsWith("gh_")
                && !needsPathForQuery
                && validType) {
            if (!ensureReady(context, "launchMiniProgram")) {
                notifyMiniProgramLaunch(requestId, -1, "notInstalled", "微信不可用", "");
                return;
            }
            if (api.getWXAppSupportAPI() < 620757000) {
                notifyMiniProgramLaunch(requestId, -3, "unsupported", "当前微信版本不支持打开小程序", "");
                return;
            }

            final WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = buildMiniProgramLaunchPath(kind, path, query);
            req.miniprogramType = parseLaunchMiniProgramType(type);
            // Set before posting so handleResp can attach it to the launch response; a second
            // launch before the first response replaces it.
            pendingMiniProgramRequestId = requestId;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    boolean ok = api != null && api.sendReq(req);
                    if (!ok) {
                        pendingMiniProgramRequestId = "";
                    }
                    System.out.println("[WechatHelper] launch mini program sent:" + ok + ", kind:" + kind + ", userName:" + userName + ", path:" + req.path);
                    // "accepted" only means the SDK took the request; the final result arrives
                    // later through handleResp.
                    notifyMiniProgramLaunch(requestId, ok ? BaseResp.ErrCode.ERR_OK : -4, ok ? "accepted" : "failed", ok ? "" : "微信打开小程序请求发送失败", "");
                }
            });
            return;
        }

        notifyMiniProgramLaunch(requestId, -2, "invalidParams", "小程序参数不完整", "");
    }

    /**
     * Runs on the shareV2 worker thread and never returns null. It downloads the image or falls
     * back to the default card, center-crops it to 500x400, then encodes JPEG at qualities 92, 84,
     * 76, 68, 60, 52, 44, 36, 28 while over 128 KiB. Nine tries at most, as 28 - 8 = 20 ends the
     * loop. Both bitmaps are recycled before the size check.
     */
    private static byte[] loadMiniProgramImageData(String imageUrl) {
        Bitmap source = downloadBitmap(imageUrl);
        if (source == null) {
            source = createDefaultMiniProgramBitmap();
        }
        Bitmap target = createCenterCropBitmap(source, MINI_PROGRAM_IMAGE_WIDTH, MINI_PROGRAM_IMAGE_HEIGHT);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 92;
        do {
            output.reset();
            target.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 8;
        } while (output.size() > MAX_MINI_PROGRAM_IMAGE_BYTES && quality >= 28);
        if (target != source && !target.isRecycled()) {
            target.recycle();
        }
        if (!source.isRecycled()) {
            source.recycle();
        }
        if (output.size() <= MAX_MINI_PROGRAM_IMAGE_BYTES) {
            return output.toByteArray();
        }
        // Still over budget at quality 28: the default card is encoded once at quality 70, with no
        // size check.
        Bitmap fallback = createDefaultMiniProgramBitmap();
        output.reset();
        fallback.compress(Bitmap.CompressFormat.JPEG, 70, output);
        fallback.recycle();
        return output.toByteArray();
    }

    /**
     * A null or empty download falls back to the generated default, so webpage shares always carry
     * thumbnail bytes.
     */
    private static byte[] loadThumbData(String imageUrl) {
        byte[] data = downloadThumbData(imageUrl);
        return (data != null && data.length > 0) ? data : createDefaultThumbData();
    }

    /**
     * The state is the prefix plus a random UUID with hyphens removed (32 hex characters), so
     * script can match the callback to this request. A send failure reports -1 with that state. On
     * success nothing is reported here; the code and echoed state arrive through handleResp.
     */
    public static void login(Context context) {
        if (!ensureReady(context, "login")) {
            notifyLogin(-1, "", "", "微信不可用");
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = DEFAULT_LOGIN_STATE_PREFIX + UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send login req:" + ok + ", state:" + req.state);
                if (!ok) {
                    notifyLogin(-1, "", req.state, "微信登录请求发送失败");
                }
            }
        });
    }

    /**
     * Nulls become "" so the login callback always receives all four keys.
     */
    private static void notifyLogin(int errCode, String code, String state, String errStr) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", errCode);
            result.put("code", code == null ? "" : code);
            result.put("state", state == null ? "" : state);
            result.put("errStr", errStr == null ? "" : errStr);
        } catch (Exception ignored) {}
        evalJsCallback("__wechatLoginCallback", result);
    }

    /**
     * Every launch event, from validation to the final response, goes to the same callback, told
     * apart by requestId and status.
     */
    private static void notifyMiniProgramLaunch(String requestId, int errCode, String status, String errStr, String extMsg) {
        JSONObject result = new JSONObject();
        try {
            result.put("requestId", requestId == null ? "" : requestId);
            result.put("errCode", errCode);
            result.put("status", status == null ? "" : status);
            result.put("errStr", errStr == null ? "" : errStr);
            result.put("extMsg", extMsg == null ? "" : extMsg);
        } catch (Exception ignored) {}
        evalJsCallback("__wechatMiniProgramLaunchCallback", result);
    }

    /**
     * orderNo lets script match a pay result to its order.
     */
    private static void notifyPay(int errCode, String errStr, String orderNo) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", errCode);
            result.put("errStr", errStr == null ? "" : errStr);
            result.put("orderNo", orderNo == null ? "" : orderNo);
        } catch (Exception ignored) {}
        evalJsCallback("__wechatPayCallback", result);
    }

    /**
     * Shared by webpage and mini-program shares, so script cannot tell them apart from this
     * payload.
     */
    private static void notifyShare(int errCode, String errStr) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", errCode);
            result.put("errStr", errStr == null ? "" : errStr);
        } catch (Exception ignored) {}
        evalJsCallback("__wechatShareCallback", result);
    }

    /**
     * No script callback on any path; each failure (WeChat unavailable, empty corpId or url, a
     * client below the required support level, or a rejected send) is only logged.
     */
    public static void openCustomerService(Context context, String corpId, String url) {
        if (!ensureReady(context, "customerService")) {
            return;
        }
        if (TextUtils.isEmpty(corpId) || TextUtils.isEmpty(url)) {
            System.out.println("[WechatHelper] customerService failed: empty corpId or url");
            return;
        }
        if (api.getWXAppSupportAPI() < 671090490) {
            System.out.println("[WechatHelper] customerService failed: wx version not support open customer service chat");
            return;
        }
        final WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = corpId;
        req.url = url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send customer service req:" + ok);
            }
        });
    }

    /**
     * Never returns null: null, empty or malformed text yields an empty object, so every optString
     * call falls back to its default.
     */
    private static JSONObject parseJson(String text) {
        try {
            if (!TextUtils.isEmpty(text)) {
                return new JSONObject(text);
            }
        } catch (Exception e) {
            System.out.println("[WechatHelper] parse json failed:" + e);
        }
        return new JSONObject();
    }

    /**
     * Maps type strings to the launch request's own constants; anything other than "test" or
     * "preview", including null, means release.
     */
    private static int parseLaunchMiniProgramType(String type) {
        if ("test".equals(type)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        }
        if ("preview".equals(type)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        }
        return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;
    }

    /**
     * Same mapping, but for the share object's constants, which the SDK defines separately from
     * the launch request's.
     */
    private static int parseMiniProgramType(String type) {
        if ("test".equals(type)) {
            return WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
        }
        if ("preview".equals(type)) {
            return WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
        }
        return WXMiniProgramObject.MINIPROGRAM_TYPE_RELEASE;
    }

    /**
     * Each field accepts several key spellings, tried in order; the next spelling is used only
     * when the earlier key is absent. Example: partnerId, then partnerid, then mchId. appId
     * defaults to APP_ID, and packageValue defaults to "Sign=WXPay". partnerId, prepayId,
     * nonceStr, timeStamp and sign must be non-empty, or -1 is reported with the order number.
     */
    public static void pay(Context context, String payParamsJson) {
        if (!ensureReady(context, "pay")) {
            notifyPay(-1, "微信不可用", "");
            return;
        }
        JSONObject data = parseJson(payParamsJson);
        PayReq req = new PayReq();
        req.appId = data.optString("appId", data.optString("appid", APP_ID));
        req.partnerId = data.optString("partnerId", data.optString("partnerid", data.optString("mchId", "")));
        req.prepayId = data.optString("prepayId", data.optString("prepayid", ""));
        req.packageValue = data.optString("packageValue", data.optString("package", data.optString("packageStr", "Sign=WXPay")));
        req.nonceStr = data.optString("nonceStr", data.optString("noncestr", ""));
        req.timeStamp = data.optString("timeStamp", data.optString("timestamp", data.optString("time_stamp", "")));
        req.sign = data.optString("sign", "");
        // Stored before validation, so an invalid-parameter call also replaces the order number;
        // it is also sent as extData with the request.
        pendingPayOrderNo = data.optString("orderNo", data.optString("outTradeNo", ""));
        req.extData = pendingPayOrderNo;

        if (TextUtils.isEmpty(req.partnerId) || TextUtils.isEmpty(req.prepayId)
                || TextUtils.isEmpty(req.nonceStr) || TextUtils.isEmpty(req.timeStamp)
                || TextUtils.isEmpty(req.sign)) {
            notifyPay(-1, "微信支付参数不完整", pendingPayOrderNo);
            return;
        }

        // Only a send failure is reported here; on success the result arrives through handleResp
        // tagged with pendingPayOrderNo.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send pay req:" + ok + ", orderNo:" + pendingPayOrderNo);
                if (!ok) {
                    notifyPay(-1, "微信支付请求发送失败", pendingPayOrderNo);
                }
            }
        });
    }

    /**
     * Gives "" instead of null for a missing response or error string.
     */
    private static String safeErrStr(BaseResp resp) {
        return resp == null || resp.errStr == null ? "" : resp.errStr;
    }

    /**
     * Posts to the main looper and always targets the chat-session scene. If sendReq is rejected,
     * the same share JSON is resent as a webpage through shareWebpage using the stored application
     * context; that path then reports its own result. A successful send is reported later through
     * handleResp.
     */
    private static void sendMiniProgramShareRequest(
            final String shareJson,
            final String webpageUrl,
            final String userName,
            final String path,
            final String title,
            final String description,
            final byte[] thumbData,
            final boolean withShareTicket,
            final int miniprogramType) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                WXMiniProgramObject mini = new WXMiniProgramObject();
                mini.webpageUrl = webpageUrl;
                mini.userName = userName;
                mini.path = path;
                mini.withShareTicket = withShareTicket;
                mini.miniprogramType = miniprogramType;

                WXMediaMessage message = new WXMediaMessage(mini);
                message.title = title;
                message.description = description;
                message.thumbData = thumbData;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is a type prefix plus the current time in milliseconds.
                req.transaction = "miniProgram" + System.currentTimeMillis();
                req.message = message;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send mini program req:" + ok + ", userName:" + userName + ", path:" + path);
                if (!ok) {
                    System.out.println("[WechatHelper] mini program request rejected, fallback to webpage");
                    shareWebpage(appContext, shareJson);
                }
            }
        });
    }

    /**
     * The thumbnail is attached only when non-empty. A rejected send reports -1 to the share
     * callback; success is reported later through handleResp.
     */
    private static void sendShareRequest(final String url, final String title, final String content, final byte[] thumbData, final int scene) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage message = new WXMediaMessage(webpage);
                message.title = title;
                message.description = content;
                if (thumbData != null && thumbData.length > 0) {
                    message.thumbData = thumbData;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = message;
                req.scene = scene;
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send share req:" + ok + ", scene:" + scene + ", url:" + url);
                if (!ok) {
                    notifyShare(-1, "微信分享请求发送失败");
                }
            }
        });
    }

    /**
     * Any shareType other than "miniProgram" (default "webpage") goes to shareWebpage. A
     * mini-program share needs the session scene, a non-empty userName and a webpage URL
     * (webpageUrl, else url). Invalid parameters or an old client fall back to a webpage share of
     * the same JSON. Only an unavailable WeChat fails outright, with -1.
     */
    public static void shareV2(Context context, final String shareJson) {
        JSONObject data = parseJson(shareJson);
        String shareType = data.optString("shareType", "webpage");
        if (!"miniProgram".equals(shareType)) {
            shareWebpage(context, shareJson);
            return;
        }

        JSONObject mini = data.optJSONObject("miniProgram");
        final String webpageUrl = data.optString("webpageUrl", data.optString("url", ""));
        final String userName = mini == null ? "" : mini.optString("userName", "");
        final String path = mini == null ? "" : mini.optString("path", "");
        final String scene = data.optString("scene", "session");
        final String title = data.optString("title", "拼豆岛");
        final String description = data.optString("content", data.optString("description", ""));
        final String thumbUrl = data.optString("thumbUrl", data.optString("imageUrl", ""));
        final int miniprogramType = parseMiniProgramType(mini == null ? "release" : mini.optString("type", "release"));

        if (!"session".equals(scene) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(webpageUrl)) {
            System.out.println("[WechatHelper] mini program parameters invalid, fallback to webpage");
            shareWebpage(context, shareJson);
            return;
        }
        if (!ensureReady(context, "miniProgramShare")) {
            notifyShare(-1, "微信不可用");
            return;
        }
        if (api.getWXAppSupportAPI() < 620756993) {
            System.out.println("[WechatHelper] wx client does not support mini program, fallback to webpage");
            shareWebpage(context, shareJson);
            return;
        }

        // The image download and re-encoding run on a worker thread because network I/O is not
        // allowed on the main thread; the send itself is posted back to the main looper.
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] imageData = loadMiniProgramImageData(thumbUrl);
                sendMiniProgramShareRequest(shareJson, webpageUrl, userName, path, title, description, imageData, true, miniprogramType);
            }
        }, "wechat-mini-program-image").start();
    }

    /**
     * A scene of "timeline" shares to the timeline; any other value shares to a chat session. An
     * empty URL (webpageUrl, else url) reports -1 before any download starts.
     */
    public static void shareWebpage(Context context, String shareJson) {
        if (!ensureReady(context, "share")) {
            notifyShare(-1, "微信不可用");
            return;
        }
        JSONObject data = parseJson(shareJson);
        String scene = data.optString("scene", "session");
        final int finalScene = "timeline".equals(scene)
                ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        final String url = data.optString("webpageUrl", data.optString("url", ""));
        final String title = data.optString("title", "拼豆岛");
        final String content = data.optString("content", data.optString("description", ""));
        final String thumbUrl = data.optString("thumbUrl", data.optString("imageUrl", ""));
        if (TextUtils.isEmpty(url)) {
            notifyShare(-1, "分享链接为空");
            return;
        }
        // The thumbnail download runs off the main thread, and sendShareRequest posts the actual
        // send back to the main looper.
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] thumbData = loadThumbData(thumbUrl);
                sendShareRequest(url, title, content, thumbData, finalScene);
            }
        }, "wechat-share-thumb").start();
    }
}
