/*
 * Builds the device information the game reads as a JSON string and exposes the persistent device
 * id. One DeviceIdentity, backed by a file store and the system Android ID, is created lazily and
 * then reused. Its id, source and repair reason go into getSystemParam_string alongside layout,
 * capability flags, build and package data, channel, screen size, user agent and the optional
 * IMEI, Android ID and OAID. Lookup failures leave fields empty or absent instead of throwing.
 */
package com.cocos.game.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.blankj.utilcode.util.EncryptUtils;
import com.cocos.game.MyApplication;

import deviceinfo.DeviceChecks;
import deviceinfo.DeviceIds;

import textutils.TextChecks;
import textutils.TextSanitizer;

import org.json.JSONObject;

public class DeviceUuidUtils {
    public static final String PREFS_DEVICE_ID = "device_id";
    private static DeviceIdentity identityService;

    public static String getDeviceId(Context context) {
        DeviceIdentity.Identity identity = getIdentity(context);
        // Returns "" whenever the identity could not be resolved, including when the context is
        // null.
        return identity == null ? "" : identity.id;
    }

    @SuppressLint("HardwareIds")
    private static synchronized DeviceIdentity.Identity getIdentity(Context context) {
        if (context == null) return null;
        try {
            if (identityService == null) {
                Context applicationContext = context.getApplicationContext();
                // The service outlives this call, so it is bound to the application context,
                // falling back to the given context only when that is null.
                final Context resolverContext = applicationContext == null ? context : applicationContext;
                identityService = new DeviceIdentity(
                    new DeviceIdentityFileStore(resolverContext),
                    () -> Settings.Secure.getString(resolverContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID)
                );
            }
            return identityService.getOrCreate();
        } catch (Exception error) {
            // Only the exception class is logged. The service stays built, so the next call
            // retries getOrCreate.
            android.util.Log.e("DeviceIdentity", "Device identity unavailable: " + error.getClass().getSimpleName());
            return null;
        }
    }

    public static String getSystemParam_string(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("isRealPad", DeviceLayoutInfo.get(context).isRealPad);
            // These are fixed literal flags; nothing here checks them at runtime.
            JSONObject capabilities = new JSONObject();
            capabilities.put("socialImportProtocolVersion", 2);
            capabilities.put("xhsAsyncParse", true);
            capabilities.put("xhsStructuredImages", true);
            capabilities.put("socialImportLoading", true);
            capabilities.put("socialImportLoadingProgressVersion", 1);
            capabilities.put("douyinParseDiagnosticsVersion", 2);
            capabilities.put("douyinParseCancellation", true);
            capabilities.put("douyinHttpWebViewVersion", 1);
            capabilities.put("socialImportWebViewVersion", 1);
            data.put("capabilities", capabilities);
            DeviceIdentity.Identity identity = getIdentity(context);
            // When resolution fails, the id and repair reason are "" and the source becomes
            // "unavailable".
            data.put("deviceId", identity == null ? "" : identity.id);
            data.put("deviceIdVersion", 2);
            data.put("deviceIdSource", identity == null ? "unavailable" : identity.source);
            data.put("deviceIdRepairReason", identity == null ? "" : identity.repairReason);
            // These keys are first written as "" so they exist even when the later lookups fail or
            // return empty. Each is overwritten only with a non-empty value.
            data.put("userAgent", "");
            data.put("oaid_original", "");
            data.put("oaid_md5", "");
            data.put("imei", "");
            data.put("androidId", "");
            String brand = android.os.Build.BRAND;
            String model = android.os.Build.MODEL;
            data.put("brand", brand.toLowerCase());
            // "model" joins the raw brand and model, so brand "Abc" and model "X1" give "AbcX1",
            // while "brand" alone is lowercased to "abc".
            data.put("model", brand + model);
            data.put("realmodel", model);
            data.put("deviceType", "android");
            data.put("systemVersion", android.os.Build.VERSION.RELEASE);
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = packageInfo.versionName;
                long versionCode;
                // On API 28 and later the full long version code is read; older releases only have
                // the int field.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
                data.put("version", versionName);
                data.put("versionCode", versionCode);
            } catch (Exception ignored) {}

            data.put("channel", MyApplication.getChannel());
            data.put("screenWidth", QsScreenUtils.getScreenWidth());
            data.put("screenHeight", QsScreenUtils.getScreenHeight());

            try {
                // A failing user-agent fetch keeps the "" placeholder and only prints the error.
                data.put("userAgent", TextSanitizer.sanitize(UserAgentFetcher.getInstance().getUserAgent(context)));
            } catch (Exception e) {
                System.out.println("获取userAgent出现异常问题,exception:" + e);
            }
            String imei = DeviceIds.getImei(context);
            if (!TextChecks.isEmpty(imei)) {
                data.put("imei", imei);
            }
            // This raw Android ID is separate from deviceId, which is derived from it only when no
            // stored or legacy id exists.
            String androidId = DeviceIds.getAndroidId(context);
            if (!TextChecks.isEmpty(androidId)) {
                data.put("androidId", androidId);
            }
            // The OAID is read only when DeviceChecks allows it, and its MD5 is sent next to the
            // original value.
            if (DeviceChecks.canReadOaid(context)) {
                String oaid_original = DeviceIds.getOaid(context);
                if (!TextChecks.isEmpty(oaid_original)) {
                    String oaid_md5 = EncryptUtils.encryptMD5ToString(oaid_original);
                    data.put("oaid_original", oaid_original);
                    data.put("oaid_md5", oaid_md5);
                }

            }
        } catch (Exception e) {
            // Any other exception stops filling early, but the keys written so far are still
            // returned.
            System.out.println("设备信息获取报错,exception:" + e);
        }
        String result = data.toString();
        Log.d("SystemParam-tag", "获取系统参数:" + result);
        return result;
    }
}
