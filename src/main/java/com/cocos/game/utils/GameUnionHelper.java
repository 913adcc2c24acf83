/*
 * Single entry point for the game's platform integrations: the login, share, group,
 * customer-service, payment and mini-program methods forward straight to QQHelper, WechatHelper
 * and AliPayHelper. It also orders startup. gameInit runs before privacy consent and only
 * pre-initializes analytics, while do_after_privacyAgree performs the full initialization once and
 * then asks the activity to start push. The attribution wrappers parse and forward login and
 * payment reports and swallow any failure.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.MyApplication;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONObject;

public class GameUnionHelper {
    private static final String PUSH_TAG = "【推送相关】";
    public static void initQQ(Context context) {
        QQHelper.init(context);
    }
    public static void initWechat(Context context) {

        WechatHelper.init(context);
    }

    public static void doWechatLogin(Context context) {

        WechatHelper.login(context);
    }

    public static void doQQLogin(AppActivity appActivity) {

        QQHelper.login(appActivity);
    }

    public static void doWechatShare(Context context,String shareJson) {
        WechatHelper.shareWebpage(context,shareJson);
    }

    public static void doWechatShareV2(Context context,String shareJson) {
        WechatHelper.shareV2(context,shareJson);
    }
    public static void doQQShare(AppActivity appActivity,String shareJson) {
        QQHelper.shareWebpage(appActivity,shareJson);
    }
    // QQ 回调处理
    public static boolean handleQQActivityResult(int requestCode, int resultCode, Intent data) {
        return QQHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public static boolean handleQQIntent(Intent intent) {
        return QQHelper.handleIntent(intent);
    }
    /**
     * 跳转到QQ群聊
     * @param appActivity 游戏Activity
     */
    public static void joinQQGroup(AppActivity appActivity,String groupKey) {
        QQHelper.joinGroup(appActivity,groupKey);
    }
    //跳转微信客服
    public static void gotoWechatContact(Context context,String corpId,String url) {
        WechatHelper.openCustomerService(context,corpId,url);
    }

    //支付宝支付
    public static void doAliPay(AppActivity appActivity, String payInfo) {
        AliPayHelper.pay(appActivity,payInfo);

    }

    //微信支付
    public static void doWechatPay(Context context,String payParamsJson) {
        WechatHelper.pay(context,payParamsJson);
    }

    /**
     * 定义退出程序的方法
     */
    public static void exitApp(){
        System.out.println("在退出应用的中断界面!");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    //启动微信原生小程序唤醒页
    public static void launchWechatMiniProgram(Context context,String argsJson){
        WechatHelper.launchMiniProgram(context,argsJson);
    }

    public static void gameInit() {

        String channel= MyApplication.getInstance().channel;
        System.out.println("==========>正在MyApplication.onCreate()运行中~当前channel为："+channel);
        //成长加速
        GrowMoreHelper.instance.init_growMore(MyApplication.getAppContext());
        // 预初始化 UMSDK
        String umengKey = "YOUR_UMENG_APP_KEY";
        // Only pre-initialization happens before consent; the full UMConfigure.init runs in
        // do_after_privacyAgree.
        UMConfigure.preInit(MyApplication.getAppContext(), umengKey, channel);
        System.out.println("友盟正式化-预初始化成功，umengKey：" + umengKey);
    }

    //联运sdk初始化
    private static boolean hasDoAfterPrivacyAgree = false;

    /**
     * Synchronized on the class together with the static flag, so concurrent consent calls run the
     * one-time setup at most once while it succeeds.
     */
    public static synchronized void do_after_privacyAgree(AppActivity appActivity) {

        //存储用户是否允许隐私政策同意的信息
        SpUtil.getInstance().putBoolean("privacyPass",true);
        Log.i(PUSH_TAG, "隐私政策已通过，准备启动 Android 推送流程");
        //成长加速
        GrowMoreHelper.instance.start_growMore(appActivity);
        // Repeat calls still save the consent flag and start GrowMore, then only request push
        // initialization again.
        if (hasDoAfterPrivacyAgree) {
            Log.i(PUSH_TAG, "隐私同意后的公共初始化已执行，重新检查推送启动状态");
            appActivity.requestPushInitializationAfterPrivacy();
            return;
        }

        // The flag is set before the setup runs, and the catch below clears it so that a later
        // consent call retries the whole block.
        hasDoAfterPrivacyAgree = true;
        String channel = MyApplication.getChannel();

        System.out.println("===========> 隐私政策同意后在 AppActivity 中运行!!channel: " + channel);

        // Whether this block succeeds or throws, the finally clause still requests push
        // initialization.
        try {
            // 友盟初始化
            UMConfigure.init(MyApplication.getAppContext(),"YOUR_UMENG_APP_KEY",
                    channel,
                    UMConfigure.DEVICE_TYPE_PHONE,
                    "");
            Log.i(PUSH_TAG, "友盟初始化调用已返回");

            // QQ and attribution initialization follow the UMConfigure call inside the same try,
            // so a throw from any earlier step skips the rest.
            QQHelper.setPrivacyAgreed(appActivity);

            //巨量归因
            ByteGuiyinHelper.init();

        } catch (Exception e) {

            System.out.println("友盟与初始化失败:" + e);
            hasDoAfterPrivacyAgree = false;
        } finally {
        //友盟初始化返回后再请求推送初始化
            appActivity.requestPushInitializationAfterPrivacy();
        }
    }

    //联运-巨量归因-授权归因上传（登录归因上传）
    public static void loginGuiyin(int loginType){

        try {
            // Failures in the attribution call are only printed and never passed to the caller.
            ByteGuiyinHelper.login_guiyin(loginType);
        } catch (Exception e) {
            System.out.println("[GameUnionHelper] login gui yin failed:" + e);
        }
    }

    //联运-巨量归因-付费归因上传
    public static void payGuiyin(String payInfo) {
        try {
            // A null payInfo is treated as "{}", and every missing key gets a default. For
            // example, {"currencyAmount":600} reports one item in CNY, marked successful, with
            // amount 600. Malformed JSON throws here, and nothing is reported.
            JSONObject info = new JSONObject(payInfo == null ? "{}" : payInfo);
            ByteGuiyinHelper.pay_guiyin(
                    info.optString("contentType", ""),
                    info.optString("contentName", ""),
                    info.optString("contentId", ""),
                    info.optInt("contentNumber", 1),
                    info.optString("paymentChannel", ""),
                    info.optString("currency", "CNY"),
                    info.optBoolean("isSuccess", true),
                    info.optInt("currencyAmount", 0)
            );
        } catch (Exception e) {
            System.out.println("[GameUnionHelper] pay gui yin failed:" + e);
        }
    }
}
