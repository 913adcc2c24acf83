/*
 * Loads a note page in a hidden, short-lived WebView on the running Cocos activity and returns its
 * rendered HTML and image selection to a background caller. loadNoteSnapshot posts
 * SnapshotWebClient.start to the main thread and blocks on a latch for up to 25 s. start builds
 * the WebView, schedules a timeout task and the 400 ms SnapshotPoller, and loads the URL. Poll
 * replies go to onSnapshot, which keeps a fallback result and completes once the image tracker
 * agrees. complete fixes the outcome, releases the latch and tears the WebView down on the main
 * thread. Starting a new client cancels the active one.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cocos.game.AppActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 在当前 Cocos Activity 中创建短暂生命周期的隐藏 WebView，只负责获取小红书页面。
 */
abstract class XhsPageLoader {
    /**
     * WebView calls and the poll and timeout tasks are posted here because WebView must be used on
     * the main thread; SnapshotPoller reuses this handler.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The client that currently owns a hidden WebView. It is set in start and cleared in release,
     * both on the main thread, so a new start can cancel the previous client.
     */
    private static SnapshotWebClient activeClient;

    /**
     * Blocks the calling background thread until the client completes, the wait times out or the
     * thread is interrupted, then throws the stored error or returns the result. The wait is 25
     * 000 ms, while the client's own timeout fires 24 500 ms after construction. Normally the
     * client therefore settles itself, with a fallback result or a specific failure, before this
     * thread's onTimeout call is needed.
     */
    static PageFetcher.FetchResult loadNoteSnapshot(
        String targetUrl,
        String userAgent,
        PageFetcher.TraceListener trace
    ) throws PageFetcher.FetchException {
        // Waiting on the latch from the main thread would deadlock, because start and every
        // callback that counts the latch down run on that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new PageFetcher.FetchException(
                "WEBVIEW_WRONG_THREAD",
                "页面加载必须异步执行"
            );
        }
        // Rejected before any WebView work is queued.
        if (!XhsImportSupport.isXhsUrl(targetUrl)) {
            throw new PageFetcher.FetchException("INVALID_URL", "不是有效的小红书链接");
        }

        SnapshotWebClient client = new SnapshotWebClient(targetUrl, userAgent, trace);
        mainHandler.post(client::start);

        try {
            // Here onTimeout runs on the waiting thread. complete is synchronized and ignores
            // repeat calls, and it posts release back to the main thread.
            if (!client.latch.await(25000L, TimeUnit.MILLISECONDS)) {
                client.onTimeout();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then finishes with CANCELLED; if the
            // client already finished, complete does nothing and the earlier outcome stands.
            Thread.currentThread().interrupt();
            client.complete(null, new PageFetcher.FetchException(
                "CANCELLED",
                "小红书解析已取消"
            ));
        }
        // Every completing path sets either a non-null error or a non-null result; both fields are
        // volatile, so this thread sees the main thread's write.
        if (client.error != null) {
            throw client.error;
        }
        return client.result;
    }

    /**
     * Returns up to 16 cookie names, never their values, for trace records. The header is split on
     * ';' and each part is cut at its first '='. A name that is not 1 to 64 characters of letters,
     * digits, '_', '.' or '-' is skipped. A CookieManager exception or a missing header yields an
     * empty list. Example: "a=1; b c=2; =3" gives [a]; "b c" fails the pattern and " =3" trims to
     * an empty name.
     */
    private static List getCookieNames(String url) {
        List names = new ArrayList();
        String cookieHeader;
        try {
            cookieHeader = CookieManager.getInstance().getCookie(url);
        } catch (Exception e) {
            return names;
        }
        if (cookieHeader == null) {
            return names;
        }

        String[] cookies = cookieHeader.split(";");
        for (int i = 0; i < cookies.length; i++) {
            int separator = cookies[i].indexOf('=');
            if (separator > 0) {
                String name = cookies[i].substring(0, separator).trim();
                if (name.matches("[A-Za-z0-9_.-]{1,64}")) {
                    names.add(name);
                }
                // Checked right after each candidate, so the list never grows past 16 names.
                if (names.size() >= 16) {
                    break;
                }
            }
        }
        return names;
    }

    /**
     * Holds one request's state, shared by the WebView callbacks, the poller, the timeout task and
     * the waiting thread. Main-thread fields track the view and navigation, and the volatile
     * fields carry the outcome to the waiting thread. Once finished is set, later callbacks do
     * nothing. It also listens to activity lifecycle events so that the host activity's
     * destruction cancels the load.
     */
    static final class SnapshotWebClient extends WebViewClient
        implements Application.ActivityLifecycleCallbacks {
        final String url;
        final String userAgent;
        final PageFetcher.TraceListener reporter;
        /**
         * Counted down once, by complete; the thread in loadNoteSnapshot waits on it.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Start of the overall deadline; the timeout delay and the released record's elapsedMs are
         * both measured from here.
         */
        final long startTimeMs = SystemClock.elapsedRealtime();
        /**
         * Decides in onSnapshot when the images have settled; reset on every accepted page start.
         */
        final XhsImportSupport.ImageCompletionTracker imageTracker =
            new XhsImportSupport.ImageCompletionTracker();
        /**
         * Runs every 400 ms while unfinished; release removes any queued run.
         */
        private final Runnable pollTask = new SnapshotPoller(this);
        /**
         * Main-thread deadline that lets the client choose its own outcome shortly before the
         * caller's 25 s wait ends.
         */
        private final Runnable timeoutTask = () -> {
            onTimeout();
        };
        Activity activity;
        WebView webView;
        /**
         * Loaded from assets in start before the first poll is scheduled.
         */
        String snapshotScript;
        String currentUrl = "";
        boolean lifecycleRegistered;
        /**
         * True from an evaluateJavascript call until its reply arrives, so the poller never stacks
         * evaluations.
         */
        boolean evaluating;
        /**
         * Incremented on each accepted page start; the poller compares it with the value captured
         * at evaluation to drop replies from an earlier page.
         */
        int pageLoadCount;
        /**
         * Counts parsed snapshots so that tracing can be limited to the 1st and every 5th.
         */
        int snapshotCount;
        /**
         * Incremented together with pageLoadCount, but used for the limit of 10 navigations and
         * reported in page events.
         */
        int navigationCount;
        /**
         * Latest snapshot with HTML from a parsed document. onTimeout may complete with it, and
         * each page start or release clears it.
         */
        volatile PageFetcher.FetchResult pendingResult;
        volatile PageFetcher.FetchResult result;
        volatile PageFetcher.FetchException error;
        /**
         * Set only inside complete; callbacks check it first so that nothing acts after the
         * outcome is fixed.
         */
        volatile boolean finished;

        SnapshotWebClient(
            String url,
            String userAgent,
            PageFetcher.TraceListener reporter
        ) {
            this.url = url;
            this.userAgent = userAgent;
            this.reporter = reporter;
        }

        /**
         * Runs on the main thread. It takes the current AppActivity, cancels any other active
         * client, loads the snapshot script, registers for lifecycle events and builds a hidden
         * WebView over the whole decor view. It then schedules the timeout, starts loading and
         * schedules the first poll. Any setup exception is traced and fails with
         * WEBVIEW_UNAVAILABLE, and release then undoes whatever had already been done.
         */
        void start() {
            // The caller may already have finished this client, by timeout or interrupt, before
            // this post ran.
            if (finished) {
                return;
            }
            activity = AppActivity.appActivity;
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                fail("WEBVIEW_ACTIVITY_UNAVAILABLE", "当前页面不可用，请重试");
                return;
            }
            // Cancelling the old client wakes its waiting thread with CANCELLED. Its release runs
            // immediately on this main thread, which clears activeClient before the assignment
            // below.
            if (activeClient != null) {
                activeClient.fail("CANCELLED", "已开始新的小红书解析");
            }
            activeClient = this;

            try {
                snapshotScript = XhsImportSupport.readFully(
                    activity.getAssets().open("xhs-import-snapshot.js")
                );
                // lifecycleRegistered makes release unregister only when registration actually
                // happened, including when a later setup step throws.
                activity.getApplication().registerActivityLifecycleCallbacks(this);
                lifecycleRegistered = true;
                webView = new WebView(activity);
                WebSettings settings = webView.getSettings();
                // Turns on JavaScript and DOM storage, turns off file and content access, mixed
                // content, extra windows and auto-started media, and skips the HTTP cache; the
                // trace record below reports the same choices.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setSupportMultipleWindows(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setMediaPlaybackRequiresUserGesture(true);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // A null user agent keeps the WebView default, reported below as system_default.
                if (userAgent != null) {
                    settings.setUserAgentString(userAgent);
                }

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, false);
                webView.setWebViewClient(this);
                // Cancels page dialogs at once and swallows console messages, so the hidden view
                // never shows a dialog and scripts never wait for input.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String message,
                                             String defaultValue, JsResult result) {
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String message,
                                               String defaultValue, JsResult result) {
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String message,
                                              String defaultValue, String promptValue,
                                              JsPromptResult result) {
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage message) {
                        return true;
                    }
                });
                // Kept invisible, unfocusable and out of the accessibility tree, yet added below
                // to the decor view at full size.
                webView.setVisibility(View.INVISIBLE);
                webView.setFocusable(false);
                webView.setFocusableInTouchMode(false);
                webView.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                );
                ((ViewGroup) activity.getWindow().getDecorView()).addView(
                    webView,
                    new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                );

                // Becomes package/version on API 26 and later; stays "unavailable" on older
                // devices or when the lookup throws.
                String webViewProvider = "unavailable";
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PackageInfo provider = WebView.getCurrentWebViewPackage();
                        if (provider != null) {
                            webViewProvider =
                                provider.packageName + "/" + provider.versionName;
                        }
                    }
                } catch (Exception ignored) {
                }
                // These values mirror the settings above and constants used elsewhere: the 25 000
                // ms wait, the 8 388 608-character HTML limit and 10 navigations. Keep them in
                // step when any of those change.
                reporter.record(
                    "native_request_config",
                    "transport",
                    "android_webview",
                    "webViewProvider",
                    webViewProvider,
                    "userAgent",
                    settings.getUserAgentString(),
                    "userAgentMode",
                    userAgent == null ? "system_default" : "desktop_comparison",
                    "javaScriptEnabled",
                    Boolean.TRUE,
                    "domStorageEnabled",
                    Boolean.TRUE,
                    "cacheEnabled",
                    Boolean.FALSE,
                    "cookieSetting",
                    "app_webview_profile_not_browser_profile",
                    "acceptCookies",
                    CookieManager.getInstance().acceptCookie(),
                    "protocolSetting",
                    "webview_managed",
                    "callTimeoutMs",
                    25000L,
                    "maxDomChars",
                    8388608,
                    "maxNavigations",
                    10
                );

                // new URL throws on a malformed URL, which the catch below turns into
                // WEBVIEW_UNAVAILABLE.
                reporter.record("native_webview_start", "url", new URL(url),
                    "cookieNames", getCookieNames(url));
                // The delay is 24 500 ms minus the time spent since construction, clamped at 0.
                // For example, if queueing and setup took 1 500 ms, the timeout fires 23 000 ms
                // from now, still before the caller's 25 s wait ends.
                mainHandler.postDelayed(
                    timeoutTask,
                    Math.max(0L, 24500L - (SystemClock.elapsedRealtime() - startTimeMs))
                );
                webView.loadUrl(url);
                // First poll after 400 ms; SnapshotPoller then reposts itself at the same
                // interval.
                mainHandler.postDelayed(pollTask, 400L);
            } catch (Exception e) {
                // Only the exception class is traced, not its message.
                reporter.record("native_webview_error", "phase", "create",
                    "errorClass", e.getClass().getSimpleName());
                fail("WEBVIEW_UNAVAILABLE", "无法启动小红书页面加载器");
            }
        }

        /**
         * Allows a navigation only to URLs accepted by isXhsUrl. Any other URL is cancelled and
         * traced without the URL itself, and once finished every load is blocked.
         */
        private boolean shouldBlockUrl(String requestUrl) {
            if (finished) {
                return true;
            }
            if (XhsImportSupport.isXhsUrl(requestUrl)) {
                return false;
            }
            reporter.record("native_webview_navigation_blocked",
                "externalSchemeOrHost", Boolean.TRUE);
            return true;
        }

        /**
         * Chooses the outcome when time runs out. The fallback snapshot wins if its URL allows
         * early completion. The load fails with INCOMPLETE_IMAGES if that URL requires complete
         * images, and with REQUEST_TIMEOUT otherwise, including when there is no fallback. It may
         * run on the main thread through timeoutTask or on the waiting thread, and complete's
         * guard turns the second call into a no-op.
         */
        private void onTimeout() {
            if (finished) {
                return;
            }
            PageFetcher.FetchResult partial = pendingResult;
            if (partial != null && XhsImportSupport.allowsEarlyCompletion(partial.url)) {
                complete(partial, null);
            } else if (partial != null && XhsImportSupport.requiresCompleteImages(partial.url)) {
                reportImageSelection("native_webview_images_incomplete", partial.selection);
                fail("INCOMPLETE_IMAGES", "小红书图片列表未加载完整，请重试");
            } else {
                fail("REQUEST_TIMEOUT", "小红书页面未能加载出笔记内容");
            }
        }

        /**
         * Handles one poll reply. It ignores replies that are not a JSON string, that carry
         * snapshotError, or whose URL differs from the view's current URL or fails isXhsUrl.
         * Oversize HTML fails the load. Otherwise it updates pendingResult, traces some snapshots
         * and asks imageTracker whether to finish. Any exception, including a malformed page URL,
         * fails with WEBVIEW_SNAPSHOT_FAILED.
         */
        final void onSnapshot(String rawResult) {
            try {
                // A null reply is parsed as JSON null and then dropped by the String check.
                Object snapshotJson = new JSONTokener(
                    rawResult == null ? "null" : rawResult
                ).nextValue();
                // evaluateJavascript 返回的是 JSON 编码后的字符串
                if (!(snapshotJson instanceof String)) {
                    return;
                }
                // Second parse: the decoded string holds the JSON object that the snapshot script
                // built.
                JSONObject snapshot = new JSONObject((String) snapshotJson);
                if (snapshot.optBoolean("snapshotError")) {
                    return;
                }

                String pageUrl = snapshot.optString("url");
                WebView currentView = webView;
                // Drops a reply whose page URL no longer matches the view, such as one read just
                // before a redirect.
                if (currentView == null || !pageUrl.equals(currentView.getUrl())
                    || !XhsImportSupport.isXhsUrl(pageUrl)) {
                    return;
                }
                // tooLarge is the script's own size flag; the length check below enforces the same
                // 8 388 608-character limit on the Java side.
                if (snapshot.optBoolean("tooLarge")) {
                    fail("HTML_TOO_LARGE", "小红书返回的页面过大");
                    return;
                }

                String html = snapshot.optString("html");
                if (html.length() > 8388608) {
                    fail("HTML_TOO_LARGE", "小红书返回的页面过大");
                    return;
                }
                String readyState = snapshot.optString("readyState");
                // True once the DOM readyState has passed "loading".
                boolean frameworkInitialized =
                    readyState.equals("interactive")
                    || readyState.equals("complete");
                XhsImportSupport.ImageSelection selection = parseSelection(
                    snapshot.optJSONObject("selection")
                );
                // Only non-empty HTML from a parsed document replaces the fallback; other replies
                // leave the previous fallback in place.
                if (frameworkInitialized && html.length() > 0) {
                    pendingResult =
                        new PageFetcher.FetchResult(html, pageUrl, selection);
                }

                int ogImageCount = snapshot.optInt("imageCount");
                int usableImageCount = snapshot.optInt("usableImageCount");
                snapshotCount++;
                // Traces the 1st snapshot and then the 5th, 10th, 15th and so on, roughly every 2
                // s at the 400 ms poll rate.
                if (snapshotCount == 1 || snapshotCount % 5 == 0) {
                    reporter.record("native_webview_snapshot",
                        "url", new URL(pageUrl),
                        "htmlLength", html.length(),
                        "readyState", readyState,
                        "ogImageCount", ogImageCount,
                        "usableImageCount", usableImageCount,
                        "protocolReported", snapshot.optString("protocol", "unknown"));
                    reportImageSelection("native_webview_image_selection", selection);
                    reporter.record(
                        "native_webview_state_candidates",
                        "candidateLists",
                        snapshot.optJSONArray("candidateLists"),
                        "stateScanBounded",
                        snapshot.optBoolean("stateScanBounded")
                    );
                }

                // A page counts as ready when fully loaded, or already when parsed if its URL
                // allows early completion.
                boolean pageInteractive = readyState.equals("complete")
                    || (frameworkInitialized && XhsImportSupport.allowsEarlyCompletion(pageUrl));
                // Passes the tracker this poll's image signature, the readiness, the selection's
                // own completeness verdict and the current time; a true answer ends the load with
                // this snapshot.
                boolean complete = imageTracker.isComplete(
                    pageUrl,
                    snapshot.optString("imageSignature"),
                    pageInteractive,
                    selection.isCompleteFor(pageUrl),
                    SystemClock.elapsedRealtime()
                );
                if (complete) {
                    reporter.record("native_html_received",
                        "finalUrl", new URL(pageUrl),
                        "htmlLength", html.length(),
                        "contentSource", "rendered_dom",
                        "ogImageCount", ogImageCount,
                        "usableImageCount", usableImageCount,
                        "protocolReported", snapshot.optString("protocol", "unknown"),
                        "cookieNames", getCookieNames(pageUrl));
                    reportImageSelection("native_webview_images_complete", selection);
                    // complete wakes the caller and starts teardown; later poll replies are then
                    // ignored because finished is set.
                    complete(new PageFetcher.FetchResult(html, pageUrl, selection), null);
                }
            } catch (Exception e) {
                reporter.record("native_webview_error",
                    "phase", "snapshot",
                    "errorClass", e.getClass().getSimpleName());
                fail("WEBVIEW_SNAPSHOT_FAILED", "无法读取小红书页面内容");
            }
        }

        /**
         * Traces the selection's source, counts and verdict under the given phase name; a null
         * selection records nothing.
         */
        private void reportImageSelection(
            String phase,
            XhsImportSupport.ImageSelection selection
        ) {
            if (selection == null) {
                return;
            }
            reporter.record(
                phase,
                "selectedImageSource",
                selection.selectedImageSource,
                "matchedNoteId",
                selection.matchedNoteId,
                "expectedImageCount",
                selection.expectedImageCount,
                "extractedImageCount",
                selection.extractedImageCount,
                "deduplicatedImageCount",
                selection.deduplicatedImageCount,
                "completeness",
                selection.completeness,
                "completionReason",
                selection.completionReason
            );
        }

        /**
         * Builds an ImageSelection from the script's selection object, with defaults for missing
         * keys: source "none", expectedImageCount -1, completeness "unknown" and reason
         * "no_evidence". A null object returns a new selection untouched. Entries of imageItems
         * that are not objects are skipped.
         */
        private XhsImportSupport.ImageSelection parseSelection(JSONObject value) {
            XhsImportSupport.ImageSelection selection = new XhsImportSupport.ImageSelection();
            if (value == null) {
                return selection;
            }
            selection.selectedImageSource =
                value.optString("selectedImageSource", "none");
            selection.matchedNoteId = value.optString("matchedNoteId");
            selection.expectedImageCount = value.optInt("expectedImageCount", -1);
            selection.extractedImageCount = value.optInt("extractedImageCount");
            selection.deduplicatedImageCount =
                value.optInt("deduplicatedImageCount");
            selection.completeness =
                value.optString("completeness", "unknown");
            selection.completionReason =
                value.optString("completionReason", "no_evidence");
            JSONArray images = value.optJSONArray("imageItems");
            // An array of more than 500 entries is dropped entirely rather than truncated. For
            // example, 501 entries leave items empty while the counts above are kept.
            if (images == null || images.length() > 500) {
                return selection;
            }
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null) {
                    continue;
                }
                selection.items.add(new XhsImportSupport.ImageItem(
                    image.optString("originalUrl"),
                    image.optString("previewUrl")
                ));
            }
            return selection;
        }

        /**
         * Completes with an error and no result.
         */
        void fail(String code, String message) {
            complete(null, new PageFetcher.FetchException(code, message));
        }

        /**
         * Records the single outcome. The finished check is synchronized, so a race between the
         * waiting thread's timeout path and a main-thread callback still has one winner. The latch
         * is counted down before cleanup so that the caller does not wait on teardown, and release
         * always runs on the main thread, directly or by posting.
         */
        synchronized void complete(
            PageFetcher.FetchResult value,
            PageFetcher.FetchException failure
        ) {
            if (finished) {
                return;
            }
            result = value;
            error = failure;
            finished = true;
            latch.countDown();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                release();
            } else {
                mainHandler.post(this::release);
            }
        }

        /**
         * Main-thread teardown. It removes queued poll and timeout tasks, unregisters the
         * lifecycle callbacks and clears activeClient when that is this client. It then detaches
         * the clients from the WebView, stops it, removes it and destroys it. Each WebView step
         * catches RuntimeException and traces its phase, so one failure does not skip the rest. It
         * ends with a released record holding the elapsed time and the error code, which is empty
         * on success.
         */
        private void release() {
            mainHandler.removeCallbacks(pollTask);
            mainHandler.removeCallbacks(timeoutTask);
            if (lifecycleRegistered) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                lifecycleRegistered = false;
            }
            if (activeClient == this) {
                activeClient = null;
            }
            if (webView != null) {
                WebView releasedView = webView;
                // Cleared first, so the poller and onSnapshot find no view from here on.
                webView = null;
                try {
                    // Detaching both clients means later events from this WebView no longer reach
                    // this client.
                    releasedView.setWebViewClient(null);
                    releasedView.setWebChromeClient(null);
                    releasedView.stopLoading();
                } catch (RuntimeException e) {
                    reporter.record("native_webview_error",
                        "phase", "stop",
                        "errorClass", e.getClass().getSimpleName());
                }
                try {
                    if (releasedView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) releasedView.getParent()).removeView(releasedView);
                    }
                } catch (RuntimeException e) {
                    reporter.record("native_webview_error",
                        "phase", "detach",
                        "errorClass", e.getClass().getSimpleName());
                } finally {
                    // In finally, so destroy is attempted even when removing the view fails.
                    try {
                        releasedView.destroy();
                    } catch (RuntimeException e) {
                        reporter.record("native_webview_error",
                            "phase", "destroy",
                            "errorClass", e.getClass().getSimpleName());
                    }
                }
            }
            // Drops the fallback HTML; result keeps the completed value.
            pendingResult = null;
            reporter.record(
                "native_webview_released",
                "elapsedMs",
                SystemClock.elapsedRealtime() - startTimeMs,
                "errorCode",
                error == null ? "" : error.code
            );
        }

        /**
         * Traces a page event with the navigation count; a URL that java.net.URL cannot parse
         * produces no record.
         */
        private void reportPageEvent(String eventName, String pageUrl) {
            try {
                reporter.record(
                    eventName,
                    "url",
                    new URL(pageUrl),
                    "navigationCount",
                    navigationCount
                );
            } catch (Exception ignored) {
            }
        }

        /**
         * A page start outside isXhsUrl fails the load. An accepted start becomes the current
         * page, increments both counters, clears the fallback and resets the image tracker. The
         * 11th accepted start, for example the first load plus ten redirects, fails with
         * TOO_MANY_REDIRECTS.
         */
        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            if (finished) {
                return;
            }
            if (!XhsImportSupport.isXhsUrl(pageUrl)) {
                fail("WEBVIEW_NAVIGATION_BLOCKED", "小红书页面跳转到了不支持的地址");
                return;
            }
            // Incrementing pageLoadCount makes the poller drop any in-flight reply that belongs to
            // the previous page.
            pageLoadCount++;
            navigationCount++;
            currentUrl = pageUrl;
            pendingResult = null;
            imageTracker.reset();
            reportPageEvent("native_webview_navigation", pageUrl);
            // Checked after the page event is traced, so the failing navigation still appears in
            // the trace.
            if (navigationCount > 10) {
                fail("TOO_MANY_REDIRECTS", "小红书页面跳转次数过多");
            }
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            if (!finished) {
                reportPageEvent("native_webview_page_finished", pageUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError webError) {
            // Fails only for main-frame errors on accepted URLs; subresource errors and other
            // hosts are ignored. ERROR_TIMEOUT maps to REQUEST_TIMEOUT and every other code to
            // NETWORK_ERROR.
            if (finished || !request.isForMainFrame()
                || !XhsImportSupport.isXhsUrl(request.getUrl().toString())) {
                return;
            }
            reporter.record("native_webview_error",
                "phase", "load",
                "nativeErrorCode", webError.getErrorCode());
            fail(
                webError.getErrorCode()
                    == WebViewClient.ERROR_TIMEOUT
                    ? "REQUEST_TIMEOUT"
                    : "NETWORK_ERROR",
                "小红书页面加载失败"
            );
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // Any HTTP error status on the main frame fails the load, whatever its host;
            // subresource HTTP errors are ignored.
            if (finished || !request.isForMainFrame()) {
                return;
            }
            reporter.record("native_webview_error",
                "phase", "http",
                "status", errorResponse.getStatusCode());
            fail("HTTP_ERROR", "小红书页面请求失败: HTTP " + errorResponse.getStatusCode());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError sslError) {
            // The connection is always cancelled. The load fails only when the error concerns the
            // current page or the starting URL, so a subresource certificate error just blocks
            // that resource.
            handler.cancel();
            if (!finished && (currentUrl.equals(sslError.getUrl())
                || url.equals(sslError.getUrl()))) {
                fail("TLS_ERROR", "小红书页面安全连接失败");
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (!finished) {
                fail("WEBVIEW_RENDERER_GONE", "页面加载器已退出，请重试");
            }
            // Returning true tells WebView that this client handled the renderer loss, so the app
            // process is not killed with it.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only main-frame navigations are checked here; subframe loads go ahead.
            return request.isForMainFrame()
                && shouldBlockUrl(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
            // Older callback without frame information, so every URL passes through the check.
            return shouldBlockUrl(requestUrl);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cancels only when the activity that hosts the WebView is destroyed; events from
            // other activities are ignored.
            if (activity == this.activity) {
                fail("CANCELLED", "当前页面已关闭");
            }
        }

        /**
         * The remaining lifecycle events are not used.
         */
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override public void onActivityStarted(Activity activity) {
        }

        @Override public void onActivityResumed(Activity activity) {
        }

        @Override public void onActivityPaused(Activity activity) {
        }

        @Override public void onActivityStopped(Activity activity) {
        }

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
