/*
 * Starts an Alipay payment from an order JSON and reports the outcome to the game's JavaScript.
 * pay parses the order, takes the order string from the first non-empty of three keys, and runs
 * PayTask.payV2 on a thread named "alipay-pay". A null activity, a missing order string, a payment
 * result and an exception each end in notifyPay. notifyPay packs orderNo, resultStatus, result and
 * memo into an object, and evalJsCallback passes it to a global __aliPayCallback on the game
 * thread.
 */
package com.cocos.game.utils;

import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.Map;

import org.json.JSONObject;

public final class AliPayHelper {
    private AliPayHelper() {
    }

    public static void pay(final AppActivity activity, String orderJson) {
        if (activity == null) {
            notifyPay("", "", "", "支付宝不可用");
            return;
        }

        JSONObject order = parseJson(orderJson);
        // orderNo falls back to "outTradeNo", then to ""; e.g. {"outTradeNo":"A1"} gives "A1".
        final String orderNo = order.optString("orderNo", order.optString("outTradeNo", ""));
        final String orderInfo = getOrderInfo(order);
        if (TextUtils.isEmpty(orderInfo)) {
            System.out.println("[AliPayHelper]支付宝支付参数：支付宝支付参数不完整");
            notifyPay(orderNo, "", "", "支付宝支付参数不完整");
            return;
        }
        System.out.println("[AliPayHelper]支付宝正常开启，支付参数：" + orderInfo);

        // payV2 waits for the Alipay flow to finish, so it runs on its own thread instead of the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    System.out.println("[AliPayHelper] pay result:" + result + ", orderNo:" + orderNo);
                    notifyPay(
                            orderNo,
                            getMapValue(result, "resultStatus"),
                            getMapValue(result, "result"),
                            getMapValue(result, "memo")
                    );
                } catch (Exception ex) {
                    System.out.println("[AliPayHelper] pay failed:" + ex);
                    notifyPay(orderNo, "", "", "支付宝支付失败");
                }
            }
        }, "alipay-pay").start();
    }

    private static JSONObject parseJson(String json) {
        try {
            // Empty or malformed JSON yields an empty object, so pay finds no order string and
            // reports incomplete parameters.
            return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (Exception ex) {
            System.out.println("[AliPayHelper] parse json failed:" + ex);
            return new JSONObject();
        }
    }

    private static String getOrderInfo(JSONObject order) {
        String orderInfo = order.optString("alipayInfo", "");
        if (TextUtils.isEmpty(orderInfo)) {
            orderInfo = order.optString("aliPayInfo", "");
        }
        if (TextUtils.isEmpty(orderInfo)) {
            orderInfo = order.optString("orderInfo", "");
        }
        System.out.println("[AliPayHelper]支付宝支付参数："+orderInfo);
        return orderInfo == null ? "" : orderInfo;
    }

    private static String getMapValue(Map<String, String> map, String key) {
        if (map == null || key == null) {
            return "";
        }
        String value = map.get(key);
        return value == null ? "" : value;
    }

    private static void notifyPay(String orderNo, String resultStatus, String result, String memo) {
        final JSONObject data = new JSONObject();
        // Every value is a non-null string; the catch exists only because put declares the checked
        // JSONException.
        try {
            data.put("orderNo", orderNo == null ? "" : orderNo);
            data.put("resultStatus", resultStatus == null ? "" : resultStatus);
            data.put("result", result == null ? "" : result);
            data.put("memo", memo == null ? "" : memo);
        } catch (Exception ignore) {
        }
        evalJsCallback("__aliPayCallback", data);
    }

    private static void evalJsCallback(final String callbackName, final JSONObject data) {
        // The callback is looked up on globalThis, window or this, whichever exists first, and is
        // invoked only if defined, so an absent __aliPayCallback is a silent no-op; data is
        // embedded as a JSON literal argument.
        final String js = "(function(){" +
                "var root=(typeof globalThis!=='undefined'&&globalThis)||(typeof window!=='undefined'&&window)||this;" +
                "if(root&&root." + callbackName + "){" +
                "root." + callbackName + "(" + data.toString() + ");" +
                "}})();";
        // Results can arrive on the payment thread or the caller's thread, so evaluation is posted
        // to the game thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(js);
            }
        });
    }
}
