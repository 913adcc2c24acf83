/*
 * Keeps the latest vendor push token in SpUtil preferences and sends it to a binding server with a
 * form POST, one request at a time. bindPushMap and resumePendingBinding record or reload the
 * token and call scheduleBinding, which queues a task on a single-thread scheduled executor. That
 * task reads the token back from preferences, so it sends whichever token is newest when it runs.
 * finishRequest then clears the pending flag on success, queues the newest token at once if it
 * changed during the request, or retries after growing delays. The requestInFlight and
 * retryScheduled flags, guarded by the class lock, keep at most one request queued or running.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NetGo {

    private static final String TAG = "【推送相关】";

    /**
     * The five supported vendors are 0 through 4 with no gaps, which isSupportedType checks as a
     * range; -1 is the value parseInt falls back to for a missing or unreadable stored type.
     */
    public static final int PUSH_TYPE_XIAOMI = 0;
    public static final int PUSH_TYPE_HUAWEI = 1;
    public static final int PUSH_TYPE_OPPO = 2;
    public static final int PUSH_TYPE_VIVO = 3;
    public static final int PUSH_TYPE_HONOR = 4;
    public static final int PUSH_TYPE_UNKNOWN = -1;

    private static final String PUSH_MAP_URL =
            "https://push.example/pushMap/pdislandPush/bindPushMap";

    /**
     * The type is stored as a string and parsed back. The pending flag marks a token the server
     * has not yet confirmed, and because it is stored it lets resumePendingBinding resend the
     * token in a later process.
     */
    private static final String KEY_PUSH_TYPE = "push_token_type";
    private static final String KEY_PUSH_TOKEN = "push_token_value";
    private static final String KEY_PUSH_PENDING = "push_token_pending";
    private static final String KEY_PUSH_RECEIVED_AT = "push_token_received_at";

    /**
     * retryAttempt indexes this array, so a token gets four automatic retries per process; after
     * the fourth failure it stays pending with no further retry.
     */
    private static final long[] RETRY_DELAYS_SECONDS = {2L, 5L, 15L, 60L};

    /**
     * A single thread runs every request and every delay, so two requests can never run in
     * parallel.
     */
    private static final ScheduledExecutorService REQUEST_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * requestInFlight holds from the moment a task starts until finishRequest; retryScheduled
     * holds from scheduling until the task starts. Both are read and written only under the NetGo
     * class lock.
     */
    private static boolean requestInFlight = false;
    private static boolean retryScheduled = false;
    private static int retryAttempt = 0;
    /**
     * Holds the type and token of the last binding the server confirmed; it is empty until the
     * first success.
     */
    private static String lastSuccessfulBindingKey = "";

    /**
     * 保存最新的推送 Token，然后交给下面的请求循环处理。
     */
    public static synchronized void bindPushMap(int androidType, String deviceToken) {
        // A null or blank token becomes empty and is rejected; trimming makes " abc" and "abc" the
        // same token.
        String token = deviceToken == null ? "" : deviceToken.trim();
        if (!isSupportedType(androidType) || TextUtils.isEmpty(token)) {
            Log.w(TAG, "收到无效推送 Token，已忽略。androidType=" + androidType);
            return;
        }

        SpUtil sp = SpUtil.getInstance();
        String oldToken = sp.getString(KEY_PUSH_TOKEN, "");
        int oldType = parseInt(sp.getString(KEY_PUSH_TYPE, ""), PUSH_TYPE_UNKNOWN);
        // An unreadable stored type parses to -1, so the comparison counts as a change.
        boolean tokenChanged = oldType != androidType || !oldToken.equals(token);

        // The new pair is saved before any decision because a queued or running task reads
        // preferences, so it picks up this token even when scheduleBinding below drops the call.
        sp.putString(KEY_PUSH_TYPE, String.valueOf(androidType));
        sp.putString(KEY_PUSH_TOKEN, token);
        sp.putString(KEY_PUSH_RECEIVED_AT, String.valueOf(System.currentTimeMillis()));

        // lastSuccessfulBindingKey lives only in memory, so this skip applies only within the
        // current process; after a restart the same token is sent again. It waits while a request
        // runs, as that request may bind another token.
        if (!requestInFlight && buildBindingKey(androidType, token).equals(lastSuccessfulBindingKey)) {
            sp.putBoolean(KEY_PUSH_PENDING, false);
            Log.i(TAG, "本次进程已完成相同 Token 的 pushMap 请求，无需重复发送。"
                    + "vendor=" + vendorName(androidType) + "，token=" + maskToken(token));
            return;
        }

        sp.putBoolean(KEY_PUSH_PENDING, true);
        // The backoff position is reset only for a new token; a repeated token keeps it, so after
        // two failures the next retry still waits 15 seconds.
        if (tokenChanged) {
            retryAttempt = 0;
        }

        Log.i(TAG, "收到推送 Token，准备请求 pushMap。vendor="
                + vendorName(androidType) + "，token=" + maskToken(token));
        // If a request is already queued, it will read this token when it runs; if one is running,
        // finishRequest sees the mismatch and queues the new token.
        scheduleBinding(0);
    }

    /**
     * 隐私政策已通过且 SP 中存在 pending Token 时，重新安排 pushMap 请求。
     */
    public static synchronized void resumePendingBinding() {
        SpUtil sp = SpUtil.getInstance();
        // bindPushMap skips this check, but executeCurrentBinding repeats it before sending
        // anything.
        if (!sp.getBoolean("privacyPass", false)) {
            Log.w(TAG, "隐私政策尚未通过，不恢复 pushMap 请求");
            return;
        }

        if (!sp.getBoolean(KEY_PUSH_PENDING, false)) {
            Log.i(TAG, "没有待恢复的 pushMap 请求");
            return;
        }

        String token = sp.getString(KEY_PUSH_TOKEN, "");
        int androidType = parseInt(sp.getString(KEY_PUSH_TYPE, ""), PUSH_TYPE_UNKNOWN);
        if (!isSupportedType(androidType) || TextUtils.isEmpty(token)) {
            sp.putBoolean(KEY_PUSH_PENDING, false);
            Log.w(TAG, "待恢复的推送 Token 无效，已清理 pending 状态");
            return;
        }

        // A resume starts the retry schedule over at 2 seconds.
        retryAttempt = 0;
        Log.i(TAG, "发现待绑定推送 Token，准备补发。vendor="
                + vendorName(androidType) + "，token=" + maskToken(token));
        scheduleBinding(0);
    }

    /**
     * 串行执行 pushMap 请求，避免多个请求同时修改 pending、
     * retryAttempt 和 lastSuccessfulBindingKey。
     */
    private static synchronized void scheduleBinding(long delaySeconds) {
        if (requestInFlight || retryScheduled) {
            Log.i(TAG, "pushMap 请求已在执行或等待中，本次不重复加入队列");
            return;
        }

        retryScheduled = true;
        Log.i(TAG, delaySeconds <= 0
                ? "pushMap 请求已加入原生网络队列"
                : "pushMap 请求将在 " + delaySeconds + " 秒后重试");

        // The task clears retryScheduled and claims requestInFlight under the class lock, then
        // makes the network call outside it, so callers of the synchronized methods do not block
        // for the length of a request.
        REQUEST_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (NetGo.class) {
                    retryScheduled = false;
                    if (requestInFlight) {
                        return;
                    }
                    requestInFlight = true;
                }
                executeCurrentBinding();
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Runs on the executor thread without the lock and reads the pair once, so finishRequest
     * compares against the exact pair that was sent. The early exits pass allowRetry false: they
     * release requestInFlight but schedule no retry.
     */
    private static void executeCurrentBinding() {
        SpUtil sp = SpUtil.getInstance();
        final int androidType = parseInt(sp.getString(KEY_PUSH_TYPE, ""), PUSH_TYPE_UNKNOWN);
        final String deviceToken = sp.getString(KEY_PUSH_TOKEN, "").trim();

        if (!sp.getBoolean("privacyPass", false)) {
            Log.w(TAG, "执行 pushMap 前发现隐私政策未通过，终止请求");
            finishRequest(false, androidType, deviceToken, false);
            return;
        }

        if (!sp.getBoolean(KEY_PUSH_PENDING, false)
                || !isSupportedType(androidType)
                || TextUtils.isEmpty(deviceToken)) {
            Log.i(TAG, "当前没有有效的待绑定推送 Token");
            finishRequest(false, androidType, deviceToken, false);
            return;
        }

        Log.i(TAG, "开始请求 pushMap。vendor=" + vendorName(androidType)
                + "，token=" + maskToken(deviceToken));
        boolean success = requestPushMap(androidType, deviceToken);
        finishRequest(success, androidType, deviceToken, true);
    }

    private static synchronized void finishRequest(
            boolean success,
            int requestType,
            String requestToken,
            boolean allowRetry
    ) {
        // requestInFlight must be cleared first, or the scheduleBinding calls below would return
        // without queueing anything.
        requestInFlight = false;

        SpUtil sp = SpUtil.getInstance();
        int latestType = parseInt(sp.getString(KEY_PUSH_TYPE, ""), PUSH_TYPE_UNKNOWN);
        String latestToken = sp.getString(KEY_PUSH_TOKEN, "");
        // A bindPushMap call made while the request ran makes the stored pair differ from the one
        // sent.
        boolean latestMatches = latestType == requestType && latestToken.equals(requestToken);

        if (success && latestMatches) {
            sp.putBoolean(KEY_PUSH_PENDING, false);
            lastSuccessfulBindingKey = buildBindingKey(requestType, requestToken);
            retryAttempt = 0;
            Log.i(TAG, "pushMap 绑定成功。vendor=" + vendorName(requestType)
                    + "，token=" + maskToken(requestToken));
            return;
        }

        // Reached whether the old request succeeded or failed. Its result is dropped, and the
        // newest token is sent with no delay.
        if (!latestMatches) {
            retryAttempt = 0;
            Log.i(TAG, "请求期间推送 Token 已更新，立即绑定最新 Token");
            scheduleBinding(0);
            return;
        }

        // Also stops when the pending flag was cleared while the request ran.
        if (!allowRetry || !sp.getBoolean(KEY_PUSH_PENDING, false)) {
            return;
        }

        if (retryAttempt >= RETRY_DELAYS_SECONDS.length) {
            Log.w(TAG, "pushMap 已达到本次启动的自动重试上限，保留 pending 等待下次启动补发");
            return;
        }

        // For example, the first failure waits 2 seconds and sets retryAttempt to 1, the fourth
        // waits 60 seconds and sets it to 4, and the fifth reaches the limit above.
        long delaySeconds = RETRY_DELAYS_SECONDS[retryAttempt];
        retryAttempt++;
        Log.w(TAG, "pushMap 绑定失败，保留 pending 状态");
        scheduleBinding(delaySeconds);
    }

    private static String buildBindingKey(int androidType, String token) {
        return androidType + ":" + token;
    }

    private static boolean isSupportedType(int androidType) {
        return androidType >= PUSH_TYPE_XIAOMI && androidType <= PUSH_TYPE_HONOR;
    }

    private static String vendorName(int androidType) {
        switch (androidType) {
            case PUSH_TYPE_XIAOMI:
                return "xiaomi";
            case PUSH_TYPE_HUAWEI:
                return "huawei";
            case PUSH_TYPE_OPPO:
                return "oppo";
            case PUSH_TYPE_VIVO:
                return "vivo";
            case PUSH_TYPE_HONOR:
                return "honor";
            default:
                return "unknown";
        }
    }

    /**
     * Keeps the first and last four characters, so "abcdefghijkl" logs as "abcd...ijkl"; tokens of
     * eight characters or fewer become "****", because showing four plus four would reveal the
     * whole token.
     */
    private static String maskToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        if (token.length() <= 8) {
            return "****";
        }
        return token.substring(0, 4) + "..." + token.substring(token.length() - 4);
    }

    /**
     * Masks every copy of the token in the body before logging, and caps the logged text at 1000
     * characters.
     */
    private static String sanitizeResponse(String responseBody, String token) {
        if (TextUtils.isEmpty(responseBody)) {
            return "";
        }

        String sanitized = responseBody;
        if (!TextUtils.isEmpty(token)) {
            sanitized = sanitized.replace(token, maskToken(token));
        }
        if (sanitized.length() > 1000) {
            return sanitized.substring(0, 1000) + "...[truncated]";
        }
        return sanitized;
    }

    /**
     * Returns true only for a 2xx response with a non-empty JSON body whose status.status_code is
     * 0 and whose result.isSuccess is not 0 when present. Any exception, including a body that is
     * not JSON, returns false, which lets finishRequest retry.
     */
    private static boolean requestPushMap(int androidType, String deviceToken) {
        Context context = MyApplication.getAppContext();
        if (context == null) {
            Log.e(TAG, "pushMap 请求失败：Application Context 为空");
            return false;
        }

        HttpURLConnection conn = null;
        InputStream inputStream = null;

        try {
            JSONObject params = new JSONObject();
            params.put("deviceToken", deviceToken);
            params.put("androidType", androidType);

            String deviceParams = DeviceUuidUtils.getSystemParam_string(context);
            if (TextUtils.isEmpty(deviceParams)) {
                deviceParams = "{}";
            }

            // Two form fields, each holding a JSON string: param carries the token and type, and
            // systemParam carries the device parameters, or "{}" when they are empty.
            String requestBody = "param=" + encodeURIComponent(params.toString())
                    + "&systemParam=" + encodeURIComponent(deviceParams);
            byte[] body = requestBody.getBytes(StandardCharsets.UTF_8);

            // The setting points a run at another binding server; the default is the real one.
            URL url = new URL(System.getProperty("pdisland.pushMapUrl", PUSH_MAP_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            // Fixed-length mode sends this exact byte count as the length, so it must be the
            // length of the UTF-8 bytes and not of the string.
            conn.setFixedLengthStreamingMode(body.length);

            try (OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(body);
                outputStream.flush();
            }

            int httpCode = conn.getResponseCode();
            // A non-2xx body is read from the error stream so it can be logged; readResponse turns
            // a null stream into "".
            inputStream = (httpCode >= 200 && httpCode < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();

            String responseBody = readResponse(inputStream);
            Log.i(TAG, "pushMap 响应。httpCode=" + httpCode
                    + "，body=" + sanitizeResponse(responseBody, deviceToken));

            if (httpCode < 200 || httpCode >= 300 || TextUtils.isEmpty(responseBody)) {
                return false;
            }

            JSONObject root = new JSONObject(responseBody);
            JSONObject status = root.optJSONObject("status");
            boolean statusSuccess = status != null && status.optInt("status_code", -1) == 0;
            if (!statusSuccess) {
                Log.w(TAG, "pushMap 业务失败。reason="
                        + (status == null ? "缺少 status" : status.optString("status_reason", "")));
                return false;
            }

            JSONObject result = root.optJSONObject("result");
            // A missing result or a missing isSuccess counts as success; only an explicit 0 fails.
            if (result != null && result.has("isSuccess") && result.optInt("isSuccess", 0) == 0) {
                Log.w(TAG, "pushMap 返回 isSuccess=0");
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "pushMap 请求异常：" + e.getMessage(), e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * URLEncoder writes a space as + and escapes ! ' ( ) ~, and these replacements undo that, so
     * "a b!" becomes "a%20b!". A literal + in the input has already been encoded as %2B, so only
     * spaces are affected.
     */
    private static String encodeURIComponent(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
                .replace("+", "%20")
                .replace("%21", "!")
                .replace("%27", "'")
                .replace("%28", "(")
                .replace("%29", ")")
                .replace("%7E", "~");
    }

    /**
     * readLine drops line breaks, so a multi-line body comes back joined into one line.
     */
    private static String readResponse(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Any parse failure, including a null or empty string, returns the default; for example, a
     * missing stored type "" gives -1.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
