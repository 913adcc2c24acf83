// Stand-in for the WeChat OpenSDK and the WeChat app behind it (neither can be had here). Every
// request is answered the way the WeChat app does: it starts the app's wxapi entry activity
// (WXPayEntryActivity for pay, WXEntryActivity otherwise) with a response of the request's type.
// Every answer is "cancelled by the user" and sign-in never carries a code; only a test's
// own call (answerNext, setWXAppInstalled) sets another answer or takes WeChat away.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    static final String EXTRA_RESP = "_wxapi_stand_in_resp";
    /**
     * Static, so setWXAppInstalled and answerNext reach every API instance and persist across
     * tests.
     */
    private static boolean installed = true;
    private static int nextErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    /**
     * appId and checkSignature are ignored; registerApp alone decides registration.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext());
    }

    public static void setWXAppInstalled(boolean value) {
        installed = value;
    }

    /** The errCode of the next answer only (sign-in still carries no code). */
    public static void answerNext(int errCode) {
        nextErrCode = errCode;
    }

    private static final class StandInApi implements IWXAPI {
        private final Context context;
        private boolean registered;

        StandInApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            registered = installed && appId != null && !appId.isEmpty();
            return registered;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public int getWXAppSupportAPI() {
            return installed ? 0x28003000 : 0;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!installed || !registered || req == null) return false;
            BaseResp resp;
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = ((SendAuth.Req) req).state;
                resp = auth;
            } else if (req instanceof PayReq) {
                PayResp pay = new PayResp();
                pay.extData = ((PayReq) req).extData;
                resp = pay;
            } else if (req instanceof WXLaunchMiniProgram.Req) {
                WXLaunchMiniProgram.Req launch = (WXLaunchMiniProgram.Req) req;
                System.out.println("[wechat] launch " + launch.userName + " " + launch.path + " type=" + launch.miniprogramType);
                WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
                mini.extMsg = "";
                resp = mini;
            } else if (req instanceof WXOpenCustomerServiceChat.Req) {
                resp = new WXOpenCustomerServiceChat.Resp();
            } else if (req instanceof SendMessageToWX.Req) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = nextErrCode;
            resp.errStr = nextErrCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "用户取消" : "";
            resp.transaction = req.transaction;
            nextErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            String entry = req instanceof PayReq ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
            Intent intent = new Intent().setClassName(context.getPackageName(), context.getPackageName() + entry)
                    .putExtra(EXTRA_RESP, resp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Only intents carrying this stub's extra are handled; any other intent gives false.
            Object resp = intent == null ? null : intent.getSerializableExtra(EXTRA_RESP);
            if (!(resp instanceof BaseResp) || handler == null) return false;
            handler.onResp((BaseResp) resp);
            return true;
        }
    }
}
