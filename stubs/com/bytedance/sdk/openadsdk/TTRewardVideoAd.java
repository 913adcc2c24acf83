// Stand-in for GroMore/Pangle's rewarded video: showing it plays the video to its end and calls
// the app's listener in the SDK's order (show, complete, reward, close).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTRewardVideoAd {
    private final String codeId;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return null;
    }

    /**
     * Nothing plays here: the four callbacks post at once with a valid reward, whereas the SDK
     * shows the video and can report errors or skips.
     */
    public void showRewardVideoAd(Activity activity) {
        System.out.println("[gromore] show rewarded video " + codeId);
        final RewardAdInteractionListener l = listener;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(l::onAdShow);
        main.post(l::onVideoComplete);
        main.post(() -> l.onRewardArrived(true, 0, new Bundle()));
        main.post(l::onAdClose);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }
}
