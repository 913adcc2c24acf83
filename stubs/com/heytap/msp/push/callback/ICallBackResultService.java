// Stand-in for the OPPO (heytap) push SDK's registration callback.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String msg);

    void onUnRegister(int code);

    void onSetPushTime(int code, String msg);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String msg);
}
