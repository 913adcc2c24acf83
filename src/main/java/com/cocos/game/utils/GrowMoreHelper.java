/*
 * Drives rewarded video ads through the TTAdSdk mediation layer for a Cocos game and reports each
 * outcome back to JavaScript. init_growMore and start_growMore configure and start the SDK.
 * loadRewardVideo and showRewardVideo normalize the slot id and move onto the main thread, where
 * one shared set of flags and slot ids tracks a single load and a single show at a time. Requests
 * made before the SDK has started are parked in pending slot ids, and the start callback replays
 * them. Load callbacks carry a generation number so stale ones are dropped, and results reach JS
 * as events whose "close" is guarded by callbackNotified.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class GrowMoreHelper {

  /**
   * Single shared instance; the private constructor means all state lives in this one object.
   */
  public static final GrowMoreHelper instance = new GrowMoreHelper();

  private static final String APP_ID = "YOUR_APP_ID";

  private static final String APP_NAME = "拼豆岛";

  private static final int REWARD_AMOUNT = 1;

  private static final String REWARD_NAME = "图纸解锁";

  /**
   * Wait between a close and the automatic reload of the same slot: 3000 ms, that is 3 seconds.
   */
  private static final long REWARD_RELOAD_DELAY_MS = 3000L;

  /**
   * Main-looper handler used only for the delayed reload, so that reload starts on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Set once TTAdSdk.init returns without throwing; cleared only if init throws.
   */
  private boolean sdkInitialized = false;

  /**
   * Set by the start success callback; loads, shows and preloads all wait on it.
   */
  private boolean sdkStarted = false;

  /**
   * True while a start request is outstanding, so a second start_growMore call does not call
   * TTAdSdk.start again.
   */
  private boolean sdkStarting = false;

  /**
   * Slot id to load once the SDK starts; empty means nothing is waiting. runPendingRewardLoad
   * consumes it and each real load clears it.
   */
  private String pendingLoadAdUnitId = "";

  /**
   * Slot whose ad is held or loading; it is never cleared, so the delayed reload can still compare
   * against it after a close.
   */
  private String currentRewardAdUnitId = "";

  /**
   * Slot the game asked to show before its ad was cached; a cache callback or a failure for this
   * slot acts on it.
   */
  private String pendingShowAdUnitId = "";

  /**
   * Last slot handed to the mediation preload, so asking again for the same slot does not preload
   * twice in a row.
   */
  private String lastMediationPreloadedAdUnitId = "";

  /**
   * Ad from the latest current load; set to null at the start of each load, on load failure and on
   * close.
   */
  private TTRewardVideoAd rewardVideoAd;

  /**
   * Load requested and not yet cached or failed.
   */
  private boolean loading = false;

  /**
   * Cached and not yet committed to a show.
   */
  private boolean ready = false;

  /**
   * Set from the show commit until onAdClose or a show exception; loads are skipped while it is
   * set.
   */
  private boolean showing = false;

  /**
   * Reward verdict from onRewardArrived; it becomes isEnded in the close event.
   */
  private boolean rewardValid = false;

  /**
   * Set by onVideoComplete and only logged on close.
   */
  private boolean videoCompleted = false;

  private boolean callbackNotified = false;

  /**
   * Incremented by each new load and each close; every load listener captures its value so
   * isCurrentLoad can tell stale callbacks apart.
   */
  private long loadGeneration = 0L;

  private GrowMoreHelper() {

  }

  /**
   * Builds the request for one reward slot and carries the reward name and amount into the
   * mediation slot, with sound on.
   */
  private AdSlot buildRewardAdSlot(String adUnitId) {

    return new AdSlot.Builder()
        .setCodeId(adUnitId)
        .setOrientation(1)
        .setMediationAdSlot(
            new MediationAdSlot.Builder()
                .setMuted(false)
                .setRewardName(REWARD_NAME)
                .setRewardAmount(REWARD_AMOUNT)
                .build()
        )
        .build();
  }

  /**
   * Answers the SDK's privacy questions: Wi-Fi state, Android ID and phone state are allowed;
   * external storage writes and location are refused; personal ads are limited and programmatic
   * recommendation is off.
   */
  private TTCustomController getTTCustomController() {

    return new TTCustomController() {
      @Override
      public Map userPrivacyConfig() {

        Map conf = new HashMap<>();
        conf.put("installUninstallListen", "0");

        return conf;
      }

      @Override
      public MediationPrivacyConfig getMediationPrivacyConfig() {

        return new MediationPrivacyConfig() {

          @Override
          public boolean isLimitPersonalAds() {

            return true;
          }

          @Override
          public boolean isProgrammaticRecommend() {

            return false;
          }
        };
      }

      @Override
      public boolean alist() {

        return false;
      }

      @Override
      public boolean isCanUseWifiState() {

        return true;
      }

      @Override
      public boolean isCanUseWriteExternal() {

        return false;
      }

      @Override
      public boolean isCanUseAndroidId() {

        return true;
      }

      @Override
      public boolean isCanUsePhoneState() {

        return true;
      }

      @Override
      public boolean isCanUseLocation() {

        return false;
      }
    };
  }

  // Callbacks from a superseded load (older generation or other slot) are ignored.
  private boolean isCurrentLoad(long generation, String adUnitId) {

    return generation == loadGeneration && adUnitId.equals(currentRewardAdUnitId);
  }

  /**
   * Starts or reuses a load for one slot and must run on the main thread. The checks run in order.
   * An empty id fails any waiting show. An SDK that has not started parks the id. A showing ad
   * blocks loading. A ready ad for the same slot is reused, and shown if a show waits. A load
   * already running for the slot is left alone. Only after all of these is state reset and a fresh
   * load begun.
   */
  private void loadRewardVideoOnUiThread(Activity activity, String adUnitId) {

    traceReward("load-ui-enter", adUnitId, "");

    if (TextUtils.isEmpty(adUnitId)) {

      if (!TextUtils.isEmpty(pendingShowAdUnitId)) {

        notifyPendingShowFailure("激励视频广告位ID为空");
      }

      return;
    }

    if (!sdkStarted) {

      pendingLoadAdUnitId = adUnitId;
      System.out.println("[GrowMore广告] SDK尚未启动，记录待加载广告位:" + adUnitId);
      return;
    }

    if (showing) {

      System.out.println("[GrowMore广告] 广告正在展示，跳过加载:" + adUnitId);
      return;
    }

    if (adUnitId.equals(currentRewardAdUnitId) && ready && rewardVideoAd != null) {

      traceReward("load-reuse-ready", adUnitId, "");

      if (adUnitId.equals(pendingShowAdUnitId)) {

        showRewardVideoOnUiThread(activity, adUnitId);
      }

      return;
    }

    if (adUnitId.equals(currentRewardAdUnitId) && loading) {

      traceReward("load-reuse-pending", adUnitId, "");
      return;
    }

    // The current slot is set before the preload so mediationPreloadAds picks this id; on the main
    // thread that preload runs inline.
    currentRewardAdUnitId = adUnitId;
    pendingLoadAdUnitId = "";
    mediationPreloadAds(activity);
    // Every per-load flag is reset so nothing from the previous ad leaks into this cycle,
    // including callbackNotified so this cycle's result can be reported.
    rewardVideoAd = null;
    loading = true;
    ready = false;
    rewardValid = false;
    videoCompleted = false;
    callbackNotified = false;

    // Example: with loadGeneration at 4 this load takes 5; a close then raises it to 6, so
    // callbacks still arriving for load 5 are ignored.
    final long generation = ++loadGeneration;

    try {

      AdSlot adSlot = buildRewardAdSlot(adUnitId);
      TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);

      adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {

          if (!isCurrentLoad(generation, adUnitId)) {

            return;
          }

          loading = false;
          ready = false;
          rewardVideoAd = null;

          String errMsg = "激励视频加载失败:" + code + "," + safeText(message);
          traceReward("load-error", adUnitId, errMsg);
          System.out.println("[GrowMore广告] " + errMsg + ", adUnitId:" + adUnitId);

          // Only a show already waiting on this slot is failed; a plain load fails with nothing
          // but the log.
          if (adUnitId.equals(pendingShowAdUnitId)) {

            pendingShowAdUnitId = "";
            notifyRewardResult(false, adUnitId, errMsg);
          }
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

          if (!isCurrentLoad(generation, adUnitId)) {

            return;
          }

          // Data has arrived, but loading stays true and ready stays false until the cache
          // callback, so a show in this gap waits as pending.
          rewardVideoAd = ad;
          traceReward("load-data-ready", adUnitId, "adNull=" + (ad == null));
          System.out.println("[GrowMore广告] 激励视频数据加载成功:" + adUnitId);
        }

        @Override
        public void onRewardVideoCached() {

          // This overload gets no ad object and changes no state; the overload taking the ad
          // completes the load.
          System.out.println("[GrowMore广告] 激励视频缓存成功(旧回调):" + adUnitId);
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {

          if (!isCurrentLoad(generation, adUnitId)) {

            return;
          }

          // Caching completes the load; a show that was waiting on this slot is played at once.
          rewardVideoAd = ad;
          loading = false;
          ready = true;
          traceReward("load-cache-ready", adUnitId, "adNull=" + (ad == null));
          System.out.println("[GrowMore广告] 激励视频缓存成功:" + adUnitId);

          if (adUnitId.equals(pendingShowAdUnitId)) {

            showRewardVideoOnUiThread(activity, adUnitId);
          }
        }
      });

    } catch (Throwable throwable) {

      // A throw while requesting is handled like onError, unless a newer load has already taken
      // over.
      if (!isCurrentLoad(generation, adUnitId)) {

        return;
      }

      loading = false;
      ready = false;
      rewardVideoAd = null;

      String errMsg = "激励视频加载异常:" + throwable;
      System.out.println("[GrowMore广告] " + errMsg);

      if (adUnitId.equals(pendingShowAdUnitId)) {

        pendingShowAdUnitId = "";
        notifyRewardResult(false, adUnitId, errMsg);
      }
    }
  }

  /**
   * Turns null, blank, and the literal text undefined or null (any case, after trimming) into an
   * empty id; e.g. " null " becomes "" while " 123 " becomes "123".
   */
  private String normalizeAdUnitId(String adUnitId) {

    if (TextUtils.isEmpty(adUnitId)) {

      return "";
    }

    String value = adUnitId.trim();

    if ("undefined".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value)) {

      return "";
    }

    return value;
  }

  /**
   * Fails the waiting show, if any, and clears it before notifying so this path cannot report the
   * same show twice.
   */
  private void notifyPendingShowFailure(String errMsg) {

    if (TextUtils.isEmpty(pendingShowAdUnitId)) {

      return;
    }

    String adUnitId = pendingShowAdUnitId;
    pendingShowAdUnitId = "";
    notifyRewardResult(false, adUnitId, errMsg);
  }

  /**
   * Sends one event to JS as a JSON payload holding the event name, isEnded, a platform code and
   * the normalized slot id, repeated as scene; errMsg is added only when non-empty.
   */
  private void notifyRewardEvent(String event, boolean isEnded, String adUnitId, String errMsg) {

    traceReward("notify-js", adUnitId, "event=" + safeText(event)
        + ",isEnded=" + isEnded + ",errMsg=" + safeText(errMsg));

    try {

      JSONObject payload = new JSONObject();
      payload.put("event", event);
      payload.put("isEnded", isEnded);
      payload.put("platform", 3);
      payload.put("adUnitId", normalizeAdUnitId(adUnitId));
      payload.put("scene", normalizeAdUnitId(adUnitId));

      if (!TextUtils.isEmpty(errMsg)) {

        payload.put("errMsg", errMsg);
      }

      // The JSON text is spliced in as an object literal; the script finds the global object and
      // calls the callback only if the game has registered it, so a missing handler does nothing.
      final String script =
          "(function(){"
              + "var root=(typeof globalThis!=='undefined'&&globalThis)"
              + "||(typeof window!=='undefined'&&window)"
              + "||(typeof self!=='undefined'&&self)"
              + "||this;"
              + "if(root&&root.__platformAdapterRewardVideoCallback){"
              + "root.__platformAdapterRewardVideoCallback(" + payload.toString() + ");"
              + "}"
              + "})();";

      // Evaluation is handed to the Cocos game thread rather than run on the caller's thread.
      CocosHelper.runOnGameThread(new Runnable() {
        @Override
        public void run() {

          CocosJavascriptJavaBridge.evalString(script);
        }
      });

    } catch (Throwable throwable) {

      System.out.println("[GrowMore广告] 通知Cocos失败:" + throwable);
    }
  }

  private void notifyRewardResult(boolean isEnded, String adUnitId, String errMsg) {

    // Guarantees at most one "close" event reaches JS per show or load cycle; callers that start a
    // new cycle must reset callbackNotified to false first. A show refused while another video
    // plays is answered past this flag, as it belongs to no cycle of its own.
    if (callbackNotified) {

      return;
    }

    callbackNotified = true;
    notifyRewardEvent("close", isEnded, adUnitId, errMsg);
  }

  /**
   * Clears per-ad state after a close or a failed show. It leaves currentRewardAdUnitId and
   * callbackNotified unchanged, so the reload can still match the slot and late events from the
   * finished show stay suppressed.
   */
  private void resetRewardAdAfterClose() {

    loadGeneration++;
    rewardVideoAd = null;
    loading = false;
    ready = false;
    showing = false;
    pendingShowAdUnitId = "";
    rewardValid = false;
    videoCompleted = false;
  }

  /**
   * Runs inline when already on the main looper, so UI-thread callers see the work done before
   * they continue; otherwise the runnable is posted through the activity.
   */
  private void runOnUiThread(Activity activity, Runnable runnable) {

    if (Looper.myLooper() == Looper.getMainLooper()) {

      runnable.run();
      return;
    }

    activity.runOnUiThread(runnable);
  }

  /**
   * Replays a load parked while the SDK was starting; the pending id is cleared before the call so
   * a repeat start does not load it twice.
   */
  private void runPendingRewardLoad(Activity activity) {

    final String adUnitId = pendingLoadAdUnitId;

    if (TextUtils.isEmpty(adUnitId)) {

      return;
    }

    pendingLoadAdUnitId = "";
    loadRewardVideo(activity, adUnitId);
  }

  private static String safeText(String value) {

    return value == null ? "" : value;
  }

  /**
   * The reload fires only if the slot is still current and no show or load has begun meanwhile;
   * e.g. if the game switched to another slot within the 3 seconds, this reload is dropped.
   */
  private void scheduleRewardReload(Activity activity, String adUnitId) {

    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {

        if (!adUnitId.equals(currentRewardAdUnitId) || showing || loading) {

          return;
        }

        loadRewardVideo(activity, adUnitId);
      }
    }, REWARD_RELOAD_DELAY_MS);
  }

  /**
   * Main-thread show logic. An empty id or a video already on screen is answered at once. If the
   * SDK has not started, the slot differs, no ad is held or the ad is not cached, the request is
   * parked in pendingShowAdUnitId and a load is started or awaited; the cache callback then calls
   * back here.
   */
  private void showRewardVideoOnUiThread(Activity activity, String adUnitId) {

    traceReward("show-ui-enter", adUnitId, "");

    if (TextUtils.isEmpty(adUnitId)) {

      notifyRewardResult(false, adUnitId, "激励视频广告位ID为空");
      return;
    }

    if (showing) {

      // Sent directly rather than through notifyRewardResult so it does not use up the flag of the
      // show in progress.
      notifyRewardEvent("close", false, adUnitId, "激励视频广告正在播放");
      return;
    }

    if (!sdkStarted) {

      pendingShowAdUnitId = adUnitId;
      pendingLoadAdUnitId = adUnitId;
      // Reset so the eventual result of this waiting show, a success or a start failure, is not
      // swallowed by an earlier cycle's flag.
      callbackNotified = false;
      System.out.println("[GrowMore广告] SDK尚未启动，等待展示:" + adUnitId);
      traceReward("show-wait-sdk", adUnitId, "");
      return;
    }

    if (!adUnitId.equals(currentRewardAdUnitId) || rewardVideoAd == null) {

      traceReward("show-wait-load", adUnitId, "ad-missing-or-slot-changed");
      pendingShowAdUnitId = adUnitId;
      loadRewardVideoOnUiThread(activity, adUnitId);
      return;
    }

    // Reached when ad data has arrived but caching has not; the cache callback will play it.
    if (loading && !ready) {

      traceReward("show-wait-load", adUnitId, "loading-not-ready");
      pendingShowAdUnitId = adUnitId;
      return;
    }

    // Ad held but neither loading nor cached, so a fresh load is requested; the reuse checks in
    // the load path do not match this state.
    if (!ready) {

      traceReward("show-reload", adUnitId, "not-ready");
      pendingShowAdUnitId = adUnitId;
      loadRewardVideoOnUiThread(activity, adUnitId);
      return;
    }

    // Commit point: clearing ready stops a second show request from reusing this ad object, and a
    // new cycle begins with its reward flags and callbackNotified reset.
    pendingShowAdUnitId = "";
    final TTRewardVideoAd ad = rewardVideoAd;
    ready = false;
    showing = true;
    rewardValid = false;
    videoCompleted = false;
    callbackNotified = false;

    ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
      @Override
      public void onAdShow() {

        System.out.println("[GrowMore广告] 激励视频开始展示:" + adUnitId);
        notifyRewardEvent("show", false, adUnitId, "");

        try {

          MediationBaseManager mediationManager = ad.getMediationManager();

          if (mediationManager != null && mediationManager.getShowEcpm() != null) {

            MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
            System.out.println("[GrowMore广告] eCPM:" + ecpmInfo.getEcpm()
                + ", sdk:" + ecpmInfo.getSdkName()
                + ", slotId:" + ecpmInfo.getSlotId());
          }

        } catch (Throwable throwable) {

          System.out.println("[GrowMore广告] 读取展示信息失败:" + throwable);
        }
      }

      @Override
      public void onAdVideoBarClick() {

        System.out.println("[GrowMore广告] 激励视频被点击:" + adUnitId);
      }

      @Override
      public void onAdClose() {

        // isEnded is the reward verdict, not videoCompleted; a user who closes before
        // onRewardArrived reports true gets isEnded false with an early-close message.
        boolean isEnded = rewardValid;
        String closeErrMsg = isEnded ? "" : "激励视频广告提前关闭";
        System.out.println("[GrowMore广告] 激励视频关闭:" + adUnitId
            + ", rewardValid:" + rewardValid
            + ", videoCompleted:" + videoCompleted);

        // The close is reported first; the reset then raises loadGeneration and clears the flags,
        // and the delayed reload fetches a fresh ad for this slot.
        notifyRewardResult(isEnded, adUnitId, closeErrMsg);
        resetRewardAdAfterClose();
        scheduleRewardReload(activity, adUnitId);
      }

      @Override
      public void onVideoComplete() {

        videoCompleted = true;
        System.out.println("[GrowMore广告] 激励视频播放完成:" + adUnitId);
      }

      @Override
      public void onVideoError() {

        // Reports failure at once; if a close follows, its event is suppressed by callbackNotified
        // but its reset and reload still run.
        notifyRewardResult(false, adUnitId, "激励视频播放错误");
      }

      @Override
      public void onRewardVerify(
          boolean rewardVerify,
          int rewardAmount,
          String rewardName,
          int errorCode,
          String errorMsg
      ) {

        // Only logged; the reward verdict comes from onRewardArrived.
        System.out.println("[GrowMore广告] onRewardVerify(旧回调):"
            + rewardVerify);
      }

      @Override
      public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

        rewardValid = isRewardValid;
        System.out.println("[GrowMore广告] 奖励校验结果:"
            + isRewardValid + ", type:" + rewardType);
      }

      @Override
      public void onSkippedVideo() {

        System.out.println("[GrowMore广告] 激励视频被跳过:" + adUnitId);
      }
    });

    try {

      traceReward("show-sdk-call", adUnitId, "");
      ad.showRewardVideoAd(activity);

    } catch (Throwable throwable) {

      // If the SDK throws on show, the cycle is failed and torn down like a close, so the slot is
      // reloaded.
      notifyRewardResult(false, adUnitId, "激励视频展示异常:" + throwable);
      resetRewardAdAfterClose();
      scheduleRewardReload(activity, adUnitId);
    }
  }

  /**
   * Logs one line with the stage, the thread name and a snapshot of the SDK flags, load and show
   * flags and slot ids, for following a request across threads.
   */
  private void traceReward(String stage, String adUnitId, String detail) {

    System.out.println("[GrowMore广告][RewardTrace]"
        + " stage=" + safeText(stage)
        + ", adUnitId=" + normalizeAdUnitId(adUnitId)
        + ", thread=" + Thread.currentThread().getName()
        + ", sdkInitialized=" + sdkInitialized
        + ", sdkStarted=" + sdkStarted
        + ", sdkStarting=" + sdkStarting
        + ", loading=" + loading
        + ", ready=" + ready
        + ", showing=" + showing
        + ", current=" + currentRewardAdUnitId
        + ", pendingLoad=" + pendingLoadAdUnitId
        + ", pendingShow=" + pendingShowAdUnitId
        + ", callbackNotified=" + callbackNotified
        + ", detail=" + safeText(detail));
  }

  /**
   * Synchronized with start_growMore so the two do not configure the SDK at the same time. It sets
   * up mediation with debug off, a single process and the privacy controller above, using the
   * application context; a null context or a repeat call after success does nothing.
   */
  public synchronized void init_growMore(Context context) {

    traceReward("init-request", "", "context=" + (context == null ? "null" : context.getClass().getName()));

    if (context == null || sdkInitialized) {

      traceReward("init-skipped", "", context == null ? "context-null" : "already-initialized");
      return;
    }

    try {

      TTAdConfig adConfig = new TTAdConfig.Builder()
          .appId(APP_ID)
          .appName(APP_NAME)
          .useMediation(true)
          .debug(false)
          .themeStatus(0)
          .supportMultiProcess(false)
          .customController(getTTCustomController())
          .build();

      TTAdSdk.init(context.getApplicationContext(), adConfig);
      sdkInitialized = true;
      System.out.println("[GrowMore广告] SDK配置初始化完成, appId:" + APP_ID);

    } catch (Throwable throwable) {

      sdkInitialized = false;
      System.out.println("[GrowMore广告] SDK配置初始化失败:" + throwable);
    }
  }

  /**
   * Normalizes the id, then runs the load on the main thread; with a null activity the request is
   * only logged and no waiting show is failed.
   */
  public void loadRewardVideo(Activity activity, String adUnitId) {

    adUnitId = normalizeAdUnitId(adUnitId);
    final String rewardAdUnitId = adUnitId;
    traceReward("load-request", rewardAdUnitId,
        "activity=" + (activity == null ? "null" : activity.getClass().getName())
            + ",package=" + (activity == null ? "" : activity.getPackageName()));

    if (activity == null) {

      System.out.println("[GrowMore广告] 激励视频加载失败: Activity为空");
      return;
    }

    runOnUiThread(activity, new Runnable() {
      @Override
      public void run() {

        loadRewardVideoOnUiThread(activity, rewardAdUnitId);
      }
    });
  }

  /**
   * Preloads through the mediation manager, on the main thread, for the current slot or, if there
   * is none, the pending one. It is skipped before the SDK starts and when the slot equals the
   * last one preloaded. A failure leaves lastMediationPreloadedAdUnitId unchanged, so a later call
   * retries.
   */
  public void mediationPreloadAds(Activity activity) {

    if (activity == null) {

      return;
    }

    runOnUiThread(activity, new Runnable() {
      @Override
      public void run() {

        String preloadAdUnitId = currentRewardAdUnitId;

        if (TextUtils.isEmpty(preloadAdUnitId)) {

          preloadAdUnitId = pendingLoadAdUnitId;
        }

        if (!sdkStarted || TextUtils.isEmpty(preloadAdUnitId)) {

          return;
        }

        if (preloadAdUnitId.equals(lastMediationPreloadedAdUnitId)) {

          return;
        }

        try {

          AdSlot adSlot = new AdSlot.Builder().build();
          List<String> slotIdList = new ArrayList<String>();
          slotIdList.add(preloadAdUnitId);

          MediationPreloadRequestInfo requestInfo = new MediationPreloadRequestInfo(
              7,
              adSlot,
              slotIdList
          );

          List<IMediationPreloadRequestInfo> requestInfoList = new ArrayList<IMediationPreloadRequestInfo>();
          requestInfoList.add(requestInfo);

          TTAdSdk.getMediationManager().preload(activity, requestInfoList, 2, 2);
          lastMediationPreloadedAdUnitId = preloadAdUnitId;
          System.out.println("[GrowMore广告] 聚合预请求已发起:" + preloadAdUnitId);

        } catch (Throwable throwable) {

          System.out.println("[GrowMore广告] 聚合预请求失败:" + throwable);
        }
      }
    });
  }

  /**
   * Normalizes the id and runs the show on the main thread; a null activity is answered at once
   * with a failed close event.
   */
  public void showRewardVideo(Activity activity, String adUnitId) {

    adUnitId = normalizeAdUnitId(adUnitId);
    final String rewardAdUnitId = adUnitId;
    traceReward("show-request", rewardAdUnitId,
        "activity=" + (activity == null ? "null" : activity.getClass().getName())
            + ",package=" + (activity == null ? "" : activity.getPackageName()));

    if (activity == null) {

      notifyRewardResult(false, adUnitId, "Activity为空");
      return;
    }

    runOnUiThread(activity, new Runnable() {
      @Override
      public void run() {

        showRewardVideoOnUiThread(activity, rewardAdUnitId);
      }
    });
  }

  /**
   * Synchronized entry that initializes on demand and starts the SDK once. A null context or a
   * failed init fails any waiting show. When the SDK is already started, it reruns the preload and
   * any parked load for an Activity context; while a start is in flight it does nothing more.
   */
  public synchronized void start_growMore(Context context) {

    traceReward("start-request", "", "context=" + (context == null ? "null" : context.getClass().getName()));

    if (context == null) {

      notifyPendingShowFailure("GrowMore启动失败: Context为空");
      return;
    }

    if (!sdkInitialized) {

      init_growMore(context);
    }

    if (!sdkInitialized) {

      notifyPendingShowFailure("GrowMore初始化失败");
      return;
    }

    if (sdkStarted) {

      traceReward("start-skipped", "", "already-started");

      if (context instanceof Activity) {

        Activity activity = (Activity) context;
        mediationPreloadAds(activity);
        runPendingRewardLoad(activity);
      }

      return;
    }

    if (sdkStarting) {

      traceReward("start-skipped", "", "already-starting");
      return;
    }

    sdkStarting = true;

    try {

      TTAdSdk.start(new TTAdSdk.Callback() {
        @Override
        public void success() {

          // Flags are set under the instance lock so start_growMore, which holds the same lock,
          // sees a consistent pair.
          synchronized (GrowMoreHelper.this) {

            sdkStarted = true;
            sdkStarting = false;
          }

          System.out.println("[GrowMore广告] SDK启动成功");

          // Parked requests replay only when start was given an Activity; with another Context
          // they stay pending until a later start with an Activity or a direct load.
          if (context instanceof Activity) {

            Activity activity = (Activity) context;
            mediationPreloadAds(activity);
            runPendingRewardLoad(activity);
          }
        }

        @Override
        public void fail(int code, String message) {

          synchronized (GrowMoreHelper.this) {

            sdkStarted = false;
            sdkStarting = false;
          }

          String errMsg = "GrowMore启动失败:" + code + "," + safeText(message);
          System.out.println("[GrowMore广告] " + errMsg);
          // Only a waiting show is failed; a parked load stays in pendingLoadAdUnitId and can run
          // after a later successful start.
          notifyPendingShowFailure(errMsg);
        }
      });

    } catch (Throwable throwable) {

      // A synchronous throw from start clears both flags so a later call can try again.
      sdkStarted = false;
      sdkStarting = false;

      String errMsg = "GrowMore启动异常:" + throwable;
      System.out.println("[GrowMore广告] " + errMsg);
      notifyPendingShowFailure(errMsg);
    }
  }
}
