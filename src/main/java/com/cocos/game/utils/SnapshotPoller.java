/*
 * Polls the hidden WebView's page. Each run asks the shared client to evaluate its snapshot script
 * and passes the JSON reply to onSnapshot, then posts itself again on the main handler every 400
 * ms until the client is finished. The client's evaluating flag keeps at most one evaluation in
 * flight.
 */
package com.cocos.game.utils;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** 小红书 WebView 就绪轮询：定期执行快照脚本并把结果交给客户端。 */
class SnapshotPoller implements Runnable {
    final XhsPageLoader.SnapshotWebClient client;

    SnapshotPoller(XhsPageLoader.SnapshotWebClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.finished) {
            return;
        }
        WebView webView = client.webView;
        if (!client.evaluating && webView != null) {
            client.evaluating = true;
            // Captures the current load count so that a reply arriving after onPageStarted has
            // moved on to a newer page is dropped.
            final int pageSequence = client.pageLoadCount;
            try {
                webView.evaluateJavascript(
                    client.snapshotScript,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String jsonResult) {
                            client.evaluating = false;
                            if (client.finished
                                || pageSequence != client.pageLoadCount) {
                                return;
                            }
                            client.onSnapshot(jsonResult);
                        }
                    }
                );
            } catch (Exception e) {
                // A throwing evaluation ends the whole load, so the finished check below stops the
                // reposting.
                client.fail("WEBVIEW_SNAPSHOT_FAILED", "无法读取小红书页面内容");
            }
        }
        if (!client.finished) {
            XhsPageLoader.mainHandler.postDelayed(this, 400L);
        }
    }
}
