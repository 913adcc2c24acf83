// Stand-in for GroMore/Pangle's TTAdSdk (the ad SDK can't be had here): init, start, and a loader
// that answers each rewarded-video load in the SDK's order (loaded, cached); no network.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;

import java.util.List;

public class TTAdSdk {
    private static TTAdConfig config;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        System.out.println("[gromore] init appId=" + adConfig.appId);
    }

    public static void start(final Callback callback) {
        final boolean ok = config != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) callback.success();
            else callback.fail(4000, "not initialized");
        });
    }

    public static AdManager getAdManager() {
        return new AdManager();
    }

    public static MediationManager getMediationManager() {
        return new MediationManager();
    }

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    public static class AdManager {
        public TTAdNative createAdNative(Context context) {
            // Each load succeeds here: loaded and cached are posted at once with no fetch, whereas
            // the SDK loads over the network and can answer onError.
            return (slot, listener) -> {
                final TTRewardVideoAd ad = new TTRewardVideoAd(slot.getCodeId());
                System.out.println("[gromore] load rewarded video " + slot.getCodeId());
                Handler main = new Handler(Looper.getMainLooper());
                main.post(() -> listener.onRewardVideoAdLoad(ad));
                main.post(() -> listener.onRewardVideoCached(ad));
            };
        }
    }

    public static class MediationManager {
        public void preload(Activity activity, List<IMediationPreloadRequestInfo> requests, int parallel, int interval) {
            System.out.println("[gromore] preload " + requests.size() + " request(s)");
        }
    }
}
