/*
 * Reports attribution events to the attribution SDK. init starts the SDK against the application
 * instance, and login_guiyin and pay_guiyin then forward login and purchase events through
 * AttributionEvents. The event methods keep no state of their own, so they rely on init having run
 * first; GameUnionHelper calls it after privacy consent.
 */
package com.cocos.game.utils;

import attributioncallback.AttributionInitCallback;
import attributionevents.AttributionEvents;
import attributionsdk.AttributionSdk;

import com.cocos.game.MyApplication;

import org.json.JSONException;

/**
 * 巨量归因（抖音 byte）工具类
 */
public class ByteGuiyinHelper {

    /**
     * 初始化抖音归因 SDK
     */
    public static void init() {
        System.out.println("[巨量归因]初始化完成");

        // A new callback object is created on each init call and passed to the SDK together with
        // the application instance.
        AttributionInitCallback listener = new AttributionInitCallback();
        AttributionSdk.instance.init(MyApplication.getInstance(), listener);
    }

    /**
     * 登录归因上传
     * @param loginType 1=微信, 2=QQ, 其他=游客
     */
    public static void login_guiyin(int loginType) throws JSONException {
        System.out.println("[巨量归因]登录归因上传中,loginType:" + loginType);

        // Any loginType other than 1 or 2, such as 0 or 3, keeps the default "youke".
        String method = "youke";
        if (loginType == 1) {
            method = "wechat";
        } else if (loginType == 2) {
            method = "qq";
        }

        // 登陆归因上传
        AttributionEvents.reportLogin(method, true);
    }

    /**
     * 付费归因上传
     */
    public static void pay_guiyin(String contentType, String contentName, String contentId,
                                  int contentNumber, String paymentChannel, String currency,
                                  boolean isSuccess, int currencyAmount) throws JSONException {
        System.out.println("[巨量归因]付费归因上传中,contentNumber:" + contentNumber + ",currencyAmount:" + currencyAmount);

        // 付费信息上传
        AttributionEvents.reportPurchase(contentType, contentName, contentId, contentNumber, paymentChannel, currency, isSuccess, currencyAmount);
    }
}
