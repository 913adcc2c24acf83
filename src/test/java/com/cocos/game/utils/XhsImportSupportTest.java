/*
 * Tests the note import path from share text or a URL to the JSON answer. Each import hands text,
 * a fetch mode and a distinct callback id to XhsImportSupport.import_xhs_note_async, then blocks
 * on PageStandIn.answer for that id. PageStandIn is started once for the class, and tests can add
 * pages to it by host path with page. Answers are checked for the success flag, the final URL, the
 * image list in order, the selection counts, the page hash and the error codes. The WebView mode
 * test finds the hidden WebView and feeds it snapshots by hand, and the remaining tests call the
 * URL rules, the placeholder check, the completion tracker and ImageSelection directly.
 */
package com.cocos.game.utils;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cocos.game.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android classes, the main looper and the activity window
 * that the async import and the WebView test rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class XhsImportSupportTest {
    /**
     * A share message with the short link buried among brackets, emoji and trailing text, so the
     * importer has to cut the URL out; urlRulesAndImageChecks expects extractUrl to return only
     * the link from it.
     */
    private static final String SHARE = "【拼豆小猫 - 小红书】 😆 AbCd1234 😆 https://xhslink.com/a/Note1，复制本条信息，打开【小红书】App查看精彩内容！";
    /**
     * The note page the first short link must resolve to; the query string stays part of the
     * expected final_url.
     */
    private static final String NOTE_ONE = "https://www.xiaohongshu.com/discovery/item/66a1b2c3d4e5f60718293a01?xsec_token=XT1&xsec_source=app_share";
    /**
     * The expected images of note one, in page order. Hosts are mixed, so the comparison also
     * checks that order survives normalisation.
     */
    private static final JSONArray IMAGES_ONE = new JSONArray(Arrays.asList(
            "https://sns-img-hw.xhscdn.com/1a2b/1040g2sg31cat0001?imageView2/2/w/0/format/jpg",
            "https://sns-img-hw.xhscdn.com/1a2b/1040g2sg31cat0002?imageView2/2/w/0/format/jpg",
            "https://ci.xiaohongshu.com/1040g2sg31cat0003?imageView2/2/w/0/format/jpg"));

    /**
     * Runs once, before any test in the class, so that every import shares the pages set up by
     * start followed by capture.
     */
    @BeforeClass
    public static void pages() throws Exception {
        PageStandIn.start();
        PageStandIn.capture();
    }

    /**
     * Starts the asynchronous import, then returns whatever answer PageStandIn.answer gives for
     * the same callback id. Every call in this class passes its own id, so an answer can't be read
     * from an earlier import.
     */
    private static JSONObject importNote(String text, String mode, String callbackId) throws Exception {
        XhsImportSupport.import_xhs_note_async(text, mode, callbackId);
        return PageStandIn.answer(callbackId);
    }

    @Test
    public void everyHttpModeImportsTheNoteImagesInOrder() throws Exception {
        // All five HTTP fetch modes must agree on the final URL, the images and their count.
        // Whichever client or redirect strategy is used, the resolved note and the order of its
        // images must not change.
        for (String mode : new String[] {"manual", "auto_redirect", "manual_cookie", "okhttp", "okhttp_http1"}) {
            JSONObject answer = importNote(SHARE, mode, "xhs_" + mode);
            assertTrue(mode, answer.getBoolean("success"));
            assertEquals(mode, NOTE_ONE, answer.getString("final_url"));
            assertEquals(mode, IMAGES_ONE.toString(), answer.getJSONArray("images").toString());
            // expectedImageCount matches the three entries of IMAGES_ONE.
            assertEquals(mode, 3, answer.getJSONObject("selection").getInt("expectedImageCount"));
        }
        // A second note, with the link at the end of the text, is fetched in manual mode only.
        JSONObject second = importNote("【图纸两张】 https://xhslink.com/a/Note2 复制本条信息", "manual", "xhsSecond");
        assertEquals("https://www.xiaohongshu.com/explore/66a1b2c3d4e5f60718293a02", second.getString("final_url"));
        assertEquals("https://sns-img-hw.xhscdn.com/spectrum/1040g0k031grid0002?imageView2/2/w/0/format/jpg",
                second.getJSONArray("images").getString(1));
        // page_sha256 must be the SHA-256 hex of the stored page file read as UTF-8 text. The path
        // is relative to the test's working directory, so the test depends on where it runs from.
        assertEquals(PageFetcher.sha256Hex(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                "stubs/pageserver/pages/www.xiaohongshu.com/explore/66a1b2c3d4e5f60718293a02")), "UTF-8")),
                second.getString("page_sha256"));
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        // Text that holds no URL at all fails before any fetch, with INVALID_URL.
        assertEquals("INVALID_URL", importNote("复制本条信息，打开【小红书】App查看精彩内容！", "manual", "xhsNoLink").getString("errorCode"));
        // A short link that leads to a login page yields LOGIN_REQUIRED, even in okhttp mode.
        assertEquals("LOGIN_REQUIRED", importNote("https://xhslink.com/a/Login", "okhttp", "xhsLogin").getString("errorCode"));
        // These two note ids have pages whose only image is a placeholder (PLACEHOLDER_ONLY) or
        // that have no images (NO_IMAGES).
        assertEquals("PLACEHOLDER_ONLY", importNote("https://www.xiaohongshu.com/explore/66a1b2c3d4e5f60718293a04",
                "manual", "xhsPlaceholder").getString("errorCode"));
        assertEquals("NO_IMAGES", importNote("https://www.xiaohongshu.com/explore/66a1b2c3d4e5f60718293a05",
                "manual", "xhsEmpty").getString("errorCode"));
        // A short link that keeps redirecting ends with TOO_MANY_REDIRECTS and carries the trace
        // of the hops.
        JSONObject loop = importNote("https://xhslink.com/a/Loop", "manual", "xhsLoop");
        assertEquals("TOO_MANY_REDIRECTS", loop.getString("errorCode"));
        // Trace entries hold the URL without its scheme, as the first hop shows.
        assertEquals("xhslink.com/a/Loop", loop.getJSONArray("trace").getJSONObject(0).getString("url"));
        // The redirect limit also applies in the okhttp_http1 mode.
        assertEquals("TOO_MANY_REDIRECTS", importNote("https://xhslink.com/a/Loop", "okhttp_http1", "xhsLoopOk").getString("errorCode"));
        // An unknown mode is rejected even when the share text itself is valid.
        assertEquals("INVALID_MODE", importNote(SHARE, "curl", "xhsMode").getString("errorCode"));
    }

    @Test
    public void onlyTheCookieModesCarryACookieSetOnARedirect() throws Exception {
        // A fresh note id, so the pages registered here do not collide with the stored pages.
        String id = "66a1b2c3d4e5f60718293b01";
        // The discovery URL answers with a raw 302 that sets a cookie and gives a relative
        // Location. The blank line ends the headers, with no body.
        PageStandIn.page("www.xiaohongshu.com/discovery/item/" + id,
                "HTTP/1.1 302 Found\nSet-Cookie: webId=w1; Path=/\nLocation: /explore/" + id + "\n\n");
        // Without the cookie, the explore page has no image state, so a mode that drops the cookie
        // has nothing to extract.
        PageStandIn.page("www.xiaohongshu.com/explore/" + id, "<html><body>请稍候</body></html>");
        // The "@cookie" page is what the test expects a fetch to receive when the cookie set on
        // the redirect is sent along. It embeds one image under this note id.
        PageStandIn.page("www.xiaohongshu.com/explore/" + id + "@cookie", "<script>window.__INITIAL_STATE__={\"note\":"
                + "{\"noteDetailMap\":{\"" + id + "\":{\"note\":{\"imageList\":[{\"urlPre\":\"https://sns-webpic-qc.xhscdn.com/p.jpg\"}]}}}}}</script>");
        String url = "https://www.xiaohongshu.com/discovery/item/" + id;
        for (String mode : new String[] {"manual", "auto_redirect", "manual_cookie", "okhttp"}) {
            JSONObject answer = importNote(url, mode, "xhsJar_" + mode);
            // Only manual_cookie and okhttp are expected to keep the cookie across the redirect.
            // The other two modes get the empty page and must report NO_IMAGES.
            boolean keepsCookies = mode.equals("manual_cookie") || mode.equals("okhttp");
            assertEquals(mode, keepsCookies, answer.getBoolean("success"));
            assertEquals(mode, "https://www.xiaohongshu.com/explore/" + id,
                    keepsCookies ? answer.getString("final_url") : "https://www.xiaohongshu.com/explore/" + id);
            if (!keepsCookies) assertEquals(mode, "NO_IMAGES", answer.getString("errorCode"));
        }
    }

    @Test
    public void webViewModeAnswersFromTheSnapshotOnceTheImagesSettle() throws Exception {
        // A running activity is needed because webview mode attaches its hidden WebView to the
        // activity window.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String url = "https://www.xiaohongshu.com/explore/66a1b2c3d4e5f60718293a02";
        XhsImportSupport.import_xhs_note_async("看看 " + url + " 复制本条信息", "webview", "xhsWeb");
        WebView webView = null;
        // Polls up to 200 rounds (about 2 s of sleep), idling the main looper each time, until a
        // WebView shows up in the decor view tree.
        for (int i = 0; i < 200 && webView == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            webView = find(activity.getWindow().getDecorView());
            Thread.sleep(10);
        }
        if (webView == null) fail("no hidden WebView");
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The WebView is attached but INVISIBLE, not GONE, so it still lays out and loads while
        // the user can't see it.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The note lists one image twice: the snapshot script counts it once.
        JSONObject selection = new JSONObject().put("selectedImageSource", "dom").put("matchedNoteId", "66a1b2c3d4e5f60718293a02")
                .put("expectedImageCount", 2).put("extractedImageCount", 3).put("deduplicatedImageCount", 2)
                .put("completeness", "complete").put("imageItems", new JSONArray()
                        .put(new JSONObject().put("originalUrl", "//sns-webpic-qc.xhscdn.com/202502/9f8e/spectrum/1040g0k031grid0001!nd_dft_wlteh_webp_3"))
                        .put(new JSONObject().put("originalUrl", "").put("previewUrl", "https://sns-webpic-qc.xhscdn.com/w2.jpg")));
        // The snapshot holds the page URL, an HTML body, readyState, an image signature and the
        // selection. One item has a protocol-relative originalUrl; the other has an empty
        // originalUrl and only a previewUrl.
        String snapshot = new JSONObject().put("url", url).put("html", "<html></html>").put("readyState", "complete")
                .put("imageSignature", "a|b").put("selection", selection).toString();
        // Three polls, 400 ms of looper time apart. Each one checks that the last evaluated script
        // reads __INITIAL_STATE__, then feeds its callback the snapshot as a quoted JSON string,
        // the form evaluateJavascript hands back. The image signature stays the same across the
        // polls, so the importer can treat the list as settled.
        for (int poll = 0; poll < 3; poll++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(shadow.getLastEvaluatedJavascript().contains("__INITIAL_STATE__"));
            shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(snapshot));
        }
        JSONObject answer = PageStandIn.answer("xhsWeb");
        assertTrue(answer.getBoolean("success"));
        // The first image is rebuilt from the protocol-relative original into the normalised
        // host-and-format form. The second falls back to previewUrl because its originalUrl is
        // empty.
        assertEquals(new JSONArray(Arrays.asList(
                "https://sns-img-hw.xhscdn.com/spectrum/1040g0k031grid0001?imageView2/2/w/0/format/jpg",
                "https://sns-webpic-qc.xhscdn.com/w2.jpg")).toString(), answer.getJSONArray("images").toString());
        assertEquals("dom", answer.getJSONObject("selection").getString("selectedImageSource"));
        // extractedImageCount is passed through from the snapshot (3), even though only two images
        // survive.
        assertEquals(3, answer.getJSONObject("selection").getInt("extractedImageCount"));
        // After answering, the importer has taken the hidden WebView out of the view tree.
        assertEquals(null, find(activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first search that returns the first WebView found under view, or null if there is
     * none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void urlRulesAndImageChecks() throws Exception {
        assertEquals("https://xhslink.com/a/Note1", PageFetcher.extractUrl(SHARE));
        // A percent-encoded URL inside the text is decoded before it is returned.
        assertEquals("https://xhslink.com/a/X", PageFetcher.extractUrl("看 https%3A%2F%2Fxhslink.com%2Fa%2FX 吧"));
        // Brackets and the trailing semicolon around the link are stripped.
        assertEquals("https://xhslink.com/a/Y", PageFetcher.extractUrl("(https://xhslink.com/a/Y);"));
        assertTrue(XhsImportSupport.isXhsUrl("https://www.xiaohongshu.com/explore/1"));
        // Plain http, a lookalike host, an explicit port and a custom scheme are each refused;
        // only https on the expected host passes.
        assertFalse(XhsImportSupport.isXhsUrl("http://www.xiaohongshu.com/explore/1"));
        assertFalse(XhsImportSupport.isXhsUrl("https://notxiaohongshu.com/explore/1"));
        assertFalse(XhsImportSupport.isXhsUrl("https://www.xiaohongshu.com:8443/explore/1"));
        assertFalse(XhsImportSupport.isXhsUrl("xhsdiscover://item/1"));
        // A note explore page needs a complete image list, while a login page may finish early,
        // since it will never show images.
        assertTrue(XhsImportSupport.requiresCompleteImages("https://www.xiaohongshu.com/explore/abc1"));
        assertTrue(XhsImportSupport.allowsEarlyCompletion("https://www.xiaohongshu.com/login"));
        // The placeholder is recognised even with a query string or a fragment added, so both
        // variants count as placeholders only.
        String placeholder = "https://picasso-static.xiaohongshu.com/fe-platform/e6214e4fbfae2cf14d634d4296916e8a5eaefdf4.png";
        expectCode("PLACEHOLDER_ONLY", Arrays.asList(placeholder + "?x=1", placeholder + "#f"));
        // A protocol-relative image plus an empty string still counts as no usable images, not as
        // placeholders.
        expectCode("NO_IMAGES", Arrays.asList("//sns-webpic-qc.xhscdn.com/a.jpg", ""));
        expectCode("NO_IMAGES", Collections.emptyList());
        // One real image next to the placeholder is enough, so this call must return without
        // throwing.
        PageFetcher.checkPlaceholderImages(Arrays.asList(placeholder, "https://ci.xiaohongshu.com/a"));
    }

    /**
     * Passes only if checkPlaceholderImages throws FetchException with the given code. If it
     * returns normally, fail raises an AssertionError, which the catch does not take, so the test
     * fails.
     */
    private static void expectCode(String code, java.util.List<String> images) {
        try {
            PageFetcher.checkPlaceholderImages(images);
            fail(code);
        } catch (PageFetcher.FetchException e) {
            assertEquals(code, e.code);
        }
    }

    @Test
    public void completionWaitsForAStableCompleteImageList() {
        XhsImportSupport.ImageCompletionTracker tracker = new XhsImportSupport.ImageCompletionTracker();
        String url = "https://www.xiaohongshu.com/explore/abc1";
        // The signature "a" is seen at 1000 and again at 1500; neither call is complete.
        assertFalse(tracker.isComplete(url, "a", true, true, 1000));
        assertFalse(tracker.isComplete(url, "a", true, true, 1500));
        // The signature changes to "a|b" at 1900. Calls at 2800 with either boolean false report
        // false. The call at 2700 with both true, 800 ms after the change, is the first to report
        // complete.
        assertFalse(tracker.isComplete(url, "a|b", true, true, 1900));
        assertFalse(tracker.isComplete(url, "a|b", false, true, 2800));
        assertFalse(tracker.isComplete(url, "a|b", true, false, 2800));
        assertTrue(tracker.isComplete(url, "a|b", true, true, 2700));
        // reset clears what the tracker has seen, so the same signature at 2800 has to settle all
        // over again.
        tracker.reset();
        assertFalse(tracker.isComplete(url, "a|b", true, true, 2800));
        XhsImportSupport.ImageSelection selection = new XhsImportSupport.ImageSelection();
        selection.matchedNoteId = "abc1";
        selection.expectedImageCount = 1;
        selection.completeness = "complete";
        // The note id, count and completeness are set, but with no items the selection is not
        // complete.
        assertFalse(selection.isCompleteFor(url));
        selection.items.add(new XhsImportSupport.ImageItem("https://ci.xiaohongshu.com/a", ""));
        assertTrue(selection.isCompleteFor(url));
        // A selection for note abc1 does not complete another note's page, yet a login URL accepts
        // it, as allowsEarlyCompletion does above.
        assertFalse(selection.isCompleteFor("https://www.xiaohongshu.com/explore/other"));
        assertTrue(selection.isCompleteFor("https://www.xiaohongshu.com/login"));
    }
}
