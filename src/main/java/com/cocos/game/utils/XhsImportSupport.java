/*
 * Imports a note's images from a share text. The text yields a URL, and the page is loaded either
 * over plain HTTP through PageFetcher or in a WebView through XhsPageLoader. The images come from
 * the loader's own selection or, failing that, from the page's embedded initial state. Success and
 * every error both become one JSON string with a bounded trace of fetch events, handed to script
 * by callback id. The static URL rules, ImageCompletionTracker, ImageSelection and ImageItem
 * decide when a note page's image list counts as done.
 */
package com.cocos.game.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 小红书笔记导入：脚本可调用的入口，以及页面加载器使用的 URL 规则、图片完成判定和图片选择结果。
 */
public final class XhsImportSupport {
    /**
     * At most 200 events are kept; later ones are dropped, so the trace always shows the start of
     * the fetch.
     */
    private static final int MAX_TRACE_EVENTS = 200;
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36";
    private static final String DESKTOP_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
    /**
     * Captures the alphanumeric id of a note path, e.g. /explore/abc123/ gives abc123; any extra
     * path segment fails the match.
     */
    private static final Pattern NOTE_PATH = Pattern.compile("^/(?:explore|discovery/item)/([0-9a-zA-Z]+)/?$");
    /**
     * Captures lazily up to the first closing script tag, so the state value, with a possible
     * trailing semicolon, must sit inside one script element.
     */
    private static final Pattern INITIAL_STATE = Pattern.compile(
            "window\\.__INITIAL_STATE__\\s*=\\s*([\\s\\S]*?)</script>");

    private XhsImportSupport() {
    }

    /**
     * 与 DouyinGet 同形：分享文本、请求模式（PageFetcher.RequestMode 的值）和回调 id；在独立线程上执行，
     * 结果以 JSON 文本交给 globalThis[callbackId]，每次请求只回调一次。
     */
    public static void import_xhs_note_async(String shareText, String requestMode, String callbackId) {
        // Returns without any callback when the id is null or not a JavaScript-style identifier
        // (letter, _ or $ first).
        if (callbackId == null || !callbackId.matches("[A-Za-z_$][A-Za-z0-9_$]*")) return;
        // Each request gets its own thread; importNote turns every Exception into a JSON string,
        // so the callback receives text, not a thrown error.
        new Thread(() -> DouyinGet.notifyJavascript(callbackId, importNote(shareText, requestMode)),
                "XhsImportThread").start();
    }

    /**
     * Runs the steps in order: parse the mode, extract the URL, load the page, reject login
     * redirects, choose images, reject placeholder sets, then report. A FetchException keeps its
     * own code, any other exception becomes NETWORK_ERROR, and the trace is attached in both
     * cases.
     */
    static String importNote(String shareText, String requestMode) {
        List<JSONObject> events = new ArrayList<>();
        // Adds under the list's own lock, the same lock taken when the list is copied into the
        // result, so an event arriving during the copy cannot change it.
        PageFetcher.TraceListener tracer = (event, fields) -> {
            synchronized (events) {
                if (events.size() < MAX_TRACE_EVENTS) events.add(traceEvent(event, fields));
            }
        };
        JSONObject result = new JSONObject();
        try {
            try {
                PageFetcher.RequestMode mode;
                try {
                    // An unknown mode string becomes INVALID_MODE, so it reaches the caller as an
                    // ordinary error result.
                    mode = PageFetcher.RequestMode.fromValue(requestMode);
                } catch (IllegalArgumentException e) {
                    throw new PageFetcher.FetchException("INVALID_MODE", e.getMessage());
                }
                String url = PageFetcher.extractUrl(shareText);
                // WebView modes go through XhsPageLoader, with the desktop agent only for
                // WEBVIEW_DESKTOP and null otherwise; every other mode fetches over HTTP with the
                // mobile agent.
                PageFetcher.FetchResult page = mode.isWebView()
                        ? XhsPageLoader.loadNoteSnapshot(url,
                        mode == PageFetcher.RequestMode.WEBVIEW_DESKTOP ? DESKTOP_USER_AGENT : null, tracer)
                        : PageFetcher.fetch(url, USER_AGENT, mode, tracer);
                // A null page from either loader is reported as REQUEST_TIMEOUT.
                if (page == null) throw new PageFetcher.FetchException("REQUEST_TIMEOUT", "小红书页面未能加载出笔记内容");
                PageFetcher.checkLoginRedirect(page.url);
                // A selection made by the loader wins; otherwise the fetched HTML's embedded state
                // is parsed, which may give an empty selection.
                ImageSelection selection = page.selection != null ? page.selection : stateSelection(page.html, page.url);
                List<String> images = new ArrayList<>();
                for (ImageItem item : selection.items) {
                    // Each item yields one URL: the original when present, else the preview,
                    // normalized by ImageUrlHelper.
                    images.add(ImageUrlHelper.normalizeUrl(item.originalUrl.isEmpty() ? item.previewUrl : item.originalUrl));
                }
                // Runs on the normalized list; an empty selection arrives here as an empty list.
                PageFetcher.checkPlaceholderImages(images);
                result.put("success", true)
                        .put("final_url", page.url)
                        .put("images", new JSONArray(images))
                        .put("selection", new JSONObject()
                                .put("selectedImageSource", selection.selectedImageSource)
                                .put("matchedNoteId", selection.matchedNoteId)
                                .put("expectedImageCount", selection.expectedImageCount)
                                .put("extractedImageCount", selection.extractedImageCount)
                                .put("deduplicatedImageCount", selection.deduplicatedImageCount)
                                .put("completeness", selection.completeness)
                                .put("completionReason", selection.completionReason))
                        .put("page_sha256", PageFetcher.sha256Hex(page.html));
            } catch (PageFetcher.FetchException e) {
                // The exception's code, e.g. INVALID_MODE or REQUEST_TIMEOUT from above, goes to
                // the caller as errorCode.
                result.put("success", false).put("errorCode", e.code).put("error", e.getMessage());
            } catch (Exception e) {
                // 不是 FetchException 的网络或地址错误（URISyntaxException、MalformedURLException、IOException）。
                result.put("success", false).put("errorCode", "NETWORK_ERROR")
                        .put("error", "小红书页面网络请求失败: " + e.getClass().getSimpleName());
            }
            synchronized (events) {
                result.put("trace", new JSONArray(events));
            }
            return result.toString();
        } catch (Exception e) {
            // Reached only when a catch branch, the trace copy or toString itself throws; this
            // fixed string still gives the caller one answer, without a trace.
            return "{\"success\":false,\"errorCode\":\"NATIVE_ERROR\",\"error\":\"小红书导入失败\"}";
        }
    }

    /** 事件名加键值对；URL 只保留 host 和 path，Map/List 转为 JSON。 */
    private static JSONObject traceEvent(String event, Object... fields) {
        JSONObject item = new JSONObject();
        try {
            item.put("event", event);
            // Fields are read as name/value pairs; an odd last element has no value and is
            // skipped, e.g. three fields give one pair.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                Object value = fields[i + 1];
                if (value instanceof URL) value = ((URL) value).getHost() + ((URL) value).getPath();
                // Null becomes JSONObject.NULL, because putting a Java null would remove the key
                // instead of recording it.
                item.put(String.valueOf(fields[i]), value == null ? JSONObject.NULL : JSONObject.wrap(value));
            }
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * HTTP 模式下的图片来源：页面内嵌的 window.__INITIAL_STATE__ 中，与地址笔记 id 相同的笔记的 imageList
     * （urlDefault，缺失时用 urlPre）。找不到时返回空选择，由 checkPlaceholderImages 报 NO_IMAGES。
     */
    static ImageSelection stateSelection(String html, String pageUrl) {
        ImageSelection selection = new ImageSelection();
        String noteId = noteId(pageUrl);
        Matcher matcher = INITIAL_STATE.matcher(html == null ? "" : html);
        // A page URL that is not a note page, or HTML with no state script, gives the default
        // selection: source none, expected count -1, no items.
        if (noteId.isEmpty() || !matcher.find()) return selection;
        try {
            // The captured text is trimmed and one trailing semicolon removed before tokenizing; a
            // top-level value that is not an object fails the cast and lands in the catch.
            JSONObject state = (JSONObject) new JSONTokener(matcher.group(1).trim().replaceFirst(";$", "")).nextValue();
            // A missing note or noteDetailMap object throws into the catch; a missing entry for
            // this id, or a missing imageList, returns the empty selection instead.
            JSONObject detail = state.getJSONObject("note").getJSONObject("noteDetailMap").optJSONObject(noteId);
            JSONArray images = detail == null ? null : detail.getJSONObject("note").optJSONArray("imageList");
            if (images == null) return selection;
            selection.selectedImageSource = "initial_state";
            selection.matchedNoteId = noteId;
            // Counts every array entry, while extractedImageCount counts only the entries that are
            // objects.
            selection.expectedImageCount = images.length();
            Set<String> seen = new LinkedHashSet<>();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null) continue;
                selection.extractedImageCount++;
                String original = image.optString("urlDefault");
                // The dedup key is the original URL, or the preview when the original is empty;
                // two entries with the same urlDefault keep only the first.
                if (seen.add(original.isEmpty() ? image.optString("urlPre") : original)) {
                    selection.items.add(new ImageItem(original, image.optString("urlPre")));
                }
            }
            selection.deduplicatedImageCount = selection.items.size();
            // Complete only when every array entry became a distinct item, e.g. five entries with
            // one duplicate give four items and partial.
            selection.completeness = selection.items.size() == images.length() ? "complete" : "partial";
            selection.completionReason = "server_state";
        } catch (Exception ignored) {
            // 内嵌状态不是预期的 JSON 结构时按没有图片处理。
        }
        return selection;
    }

    /** 笔记页（/explore/<id>、/discovery/item/<id>）的笔记 id，其他地址为空字符串。 */
    static String noteId(String url) {
        try {
            // The path is returned only after isXhsUrl accepts the whole URL; a null or
            // unparseable URL throws into the catch and gives "".
            Matcher matcher = NOTE_PATH.matcher(new URI(url).getPath());
            return isXhsUrl(url) && matcher.find() ? matcher.group(1) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 只接受默认端口、无 user info 的 https 小红书地址（xiaohongshu.com/.cn、xhslink.com 及其子域）。 */
    static boolean isXhsUrl(String value) {
        try {
            // Null, values longer than 16384 characters, and any containing whitespace or a
            // backslash are refused before parsing.
            if (value == null || value.length() > 16384 || value.matches(".*[\\s\\\\].*")) return false;
            URI uri = new URI(value);
            String host = uri.getHost();
            // Passes only https with no user info, no port or port 443, and a host that is one of
            // the listed domains or a subdomain of one; http or port 8443 fails.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && host != null
                    && host.toLowerCase(Locale.ROOT).matches(
                    "(?:[a-z0-9-]+\\.)*(?:xiaohongshu\\.com|xiaohongshu\\.cn|xhslink\\.com)");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads to the end in 8 KB chunks and decodes as UTF-8; the stream is closed even when a read
     * throws.
     */
    static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** 笔记页需要完整的图片列表；超时时没有确认完整的图片即为 INCOMPLETE_IMAGES。 */
    static boolean requiresCompleteImages(String url) {
        // True exactly for the note pages that noteId recognizes.
        return !noteId(url).isEmpty();
    }

    /** 非笔记页（登录页、短链中转页等）不等图片：interactive 即可完成，超时时可用已有结果。 */
    static boolean allowsEarlyCompletion(String url) {
        // A URL outside the accepted hosts is false here and in requiresCompleteImages, so it
        // neither waits for images nor completes early.
        return isXhsUrl(url) && noteId(url).isEmpty();
    }

    /**
     * 图片列表稳定判定：同一页面地址上图片签名保持不变至少 STABLE_MS，且页面就绪、选择结果对该地址完整。
     * 地址或签名变化时重新计时。
     */
    static final class ImageCompletionTracker {
        /**
         * The same URL and signature must be seen on calls at least 800 ms apart on the caller's
         * clock.
         */
        static final long STABLE_MS = 800L;
        private String pageUrl = "";
        private String signature = "";
        private long since;

        /**
         * Clears the recorded URL, signature and start time.
         */
        void reset() {
            pageUrl = "";
            signature = "";
            since = 0L;
        }

        boolean isComplete(String pageUrl, String imageSignature, boolean pageInteractive,
                           boolean selectionComplete, long nowElapsedRealtimeMs) {
            // A new URL or signature only records itself and restarts the clock, so that call
            // never completes, even on a ready page.
            if (!pageUrl.equals(this.pageUrl) || !imageSignature.equals(signature)) {
                this.pageUrl = pageUrl;
                signature = imageSignature;
                since = nowElapsedRealtimeMs;
                return false;
            }
            // E.g. a first call at 1000 sets since to 1000; the same values at 1500 give false,
            // and at 1800 give true if the page is interactive and the selection complete.
            return pageInteractive && selectionComplete && nowElapsedRealtimeMs - since >= STABLE_MS;
        }
    }

    static final class ImageSelection {
        String selectedImageSource = "none";
        String matchedNoteId = "";
        /**
         * -1 means the expected count is unknown; isCompleteFor then fails on note pages, since it
         * needs a positive count.
         */
        int expectedImageCount = -1;
        int extractedImageCount;
        int deduplicatedImageCount;
        String completeness = "unknown";
        String completionReason = "no_evidence";
        final List<ImageItem> items = new ArrayList<>();

        /** 笔记页要求匹配该笔记且图片数等于预期数；非笔记页没有需要等待的图片。 */
        boolean isCompleteFor(String pageUrl) {
            // For a URL that is not a note page, any selection, even an empty one, counts as
            // complete.
            String noteId = noteId(pageUrl);
            if (noteId.isEmpty()) return true;
            // E.g. a matching id, completeness complete, three expected and three items pass; an
            // expected count of 0 never passes.
            return noteId.equals(matchedNoteId) && "complete".equals(completeness)
                    && expectedImageCount > 0 && items.size() == expectedImageCount;
        }
    }

    static final class ImageItem {
        /**
         * May be empty when the state had no urlDefault; importNote then uses previewUrl.
         */
        final String originalUrl;
        final String previewUrl;

        ImageItem(String originalUrl, String previewUrl) {
            this.originalUrl = originalUrl;
            this.previewUrl = previewUrl;
        }
    }
}
