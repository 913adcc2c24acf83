/*
 * Fetches a Douyin share page over HTTPS on a background thread, extracts the embedded JSON state
 * from its script tags, and returns the matching image-post object to JavaScript as a JSON string
 * through a named global callback. get_douyin_data_from_url_async registers a RequestContext by
 * callback id and binds it to the worker thread. parse then drives fetchWorkPage, fetchHtml and
 * extractPageData over the original, canonical, share-page and session-bootstrapped URLs until one
 * yields valid data. The context carries the cookie jar, work id, error code, open connection and
 * cancel flag, so cancel_douyin_parse and a 10-second deadline can stop the fetching. Diagnostics
 * reduce URLs and cookies to hosts, paths, names and lengths.
 */
package com.cocos.game.utils;

import android.os.SystemClock;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class DouyinGet {
    /**
     * TAG carries the short warnings; DIAG_TAG carries the trace-id-prefixed diagnostic lines that
     * diag and the exception logs write.
     */
    private static final String TAG = "DouyinGet";
    private static final String DIAG_TAG = "DouyinDiag";
    private static final int DIAG_VERSION = 2;
    /**
     * These are upper bounds only: fetchHtml shrinks both timeouts to the time left before the
     * request's deadline.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * fetchHtml makes at most MAX_REDIRECTS + 1 requests per call, so 5 allows six responses, and
     * the sixth must not be a redirect.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Counted in raw body bytes by readBody; 8 * 1024 * 1024 is 8,388,608 bytes.
     */
    private static final int MAX_HTML_BYTES = 8 * 1024 * 1024;
    /**
     * Sent on every request fetchHtml makes, together with browser-style Accept, Referer and
     * Sec-Fetch headers.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) " +
                    "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.5 " +
                    "Mobile/15E148 Safari/604.1";
    /**
     * The lookahead only accepts a script tag whose id attribute is one of the four names, with
     * the same quote mark on both sides. Group 2 is that id, and group 3 is the body up to the
     * first closing script tag, matched lazily.
     */
    private static final Pattern PAGE_DATA_PATTERN = Pattern.compile(
            "<script\\b(?=[^>]*\\bid\\s*=\\s*(['\\\"])(RENDER_DATA|__ROUTER_DATA__|SIGI_STATE|__NEXT_DATA__)\\1)[^>]*>([\\s\\S]*?)</script>",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Captures everything after the first window._ROUTER_DATA assignment up to the next closing
     * script tag. That includes any trailing semicolon, which extractPageData strips.
     */
    private static final Pattern ROUTER_DATA_ASSIGNMENT_PATTERN = Pattern.compile(
            "window\\._ROUTER_DATA\\s*=\\s*([\\s\\S]*?)</script>",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Binds the current RequestContext to the worker thread so helpers can reach it without
     * parameters. parse and fetchHtml call get() directly and must run where it is set, while
     * checkHttp and inspectPayload handle a null context.
     */
    private static final ThreadLocal<RequestContext> REQUEST = new ThreadLocal<>();
    /**
     * Live requests keyed by callback id, so cancel_douyin_parse can find one and a new request
     * with the same id can cancel the one it replaces.
     */
    private static final ConcurrentHashMap<String, RequestContext> REQUESTS = new ConcurrentHashMap<>();
    /**
     * In the code shown it only runs disconnect calls, which moves them off the calling thread.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor();

    private DouyinGet() {
    }

    /**
     * Starts one parse on a new thread and answers once through notifyJavascript with a JSON
     * string, unless the callback id is rejected up front.
     */
    public static void get_douyin_data_from_url_async(String url, String callbackId) {
        // Only identifier-shaped ids pass, for example cb_1 or $done. An id like 1cb or a.b
        // returns here with no reply at all, because notifyJavascript applies the same check.
        if (callbackId == null || !callbackId.matches("[A-Za-z_$][A-Za-z0-9_$]*")) return;
        RequestContext context = new RequestContext(callbackId);
        // put returns the previous request for this id. That request is cancelled and its open
        // connection is dropped, so it ends quickly and reports CANCELLED.
        RequestContext existing = REQUESTS.put(callbackId, context);
        if (existing != null) {
            existing.cancelled = true;
            DEADLINES.execute(existing::disconnect);
        }
        new Thread(() -> {
            // Set before parse so that parse, fetchHtml and inspectPayload on this thread all read
            // the same context.
            REQUEST.set(context);
            String result;
            try {
                String normalizedUrl = normalizeInputUrl(url);
                // Recorded before fetching so fetchHtml can reject a redirect to a different work
                // id and inspectPayload can look for this work in the page data.
                context.workId = NoteParser.extractNoteId(normalizedUrl);
                result = parse(normalizedUrl, context.traceId);
            } catch (Exception e) {
                result = failure("INVALID_URL", "不是有效的抖音链接");
            } finally {
                context.disconnect();
                REQUEST.remove();
                // The two-argument remove only deletes the entry while it still maps to this
                // context, so a newer request that reused the id stays registered.
                REQUESTS.remove(callbackId, context);
            }
            try {
                JSONObject response = new JSONObject(result);
                response.put("trace_id", context.traceId);
                // A cancel that arrives after parse finished still wins: even a successful result
                // is rewritten as CANCELLED and its note data is dropped.
                if (context.cancelled) {
                    response.put("success", false)
                            .put("errorCode", "CANCELLED")
                            .put("error", "抖音解析已取消");
                    response.remove("render_data");
                }
                result = response.toString();
            } catch (Exception e) {
                // Keep the parser result as it is when it is not a JSON object.
            }
            notifyJavascript(callbackId, result);
        }, "DouyinGetThread").start();
    }

    /**
     * Marks the request cancelled and drops its current connection. The worker then fails at its
     * next checkHttp or on the broken stream and reports CANCELLED. Unknown ids are ignored.
     */
    public static void cancel_douyin_parse(String callbackId) {
        RequestContext context = REQUESTS.get(callbackId);
        if (context == null) return;
        context.cancelled = true;
        DEADLINES.execute(context::disconnect);
    }

    /**
     * Runs the whole fetch sequence for one URL on the worker thread and returns a JSON string.
     * Exceptions are turned into a failure object whose errorCode comes from the context.
     */
    private static String parse(String inputUrl, String traceId) {
        long startedAt = System.currentTimeMillis();
        // Names the step in progress; it is reported in the NATIVE_EXCEPTION log if anything
        // throws.
        String stage = "start";
        try {
            diag(traceId, "START", "diagVersion=" + DIAG_VERSION + " input=" + safeUrl(inputUrl) +
                    " uaProfile=ios_safari_parity thread=" + Thread.currentThread().getName());
            stage = "normalize_url";
            String url = normalizeInputUrl(inputUrl);
            // There is one cookie jar per request, so cookies gathered by any fetch below are sent
            // by later fetches in this same parse only.
            CookieManager cookieManager = REQUEST.get().cookieManager;
            stage = "fetch_html";
            FetchedPage fetched = fetchWorkPage(url, cookieManager, traceId);
            HtmlResponse html = fetched.response;
            PageData pageData = fetched.data;
            // Derived from the first final URL, before any fallback replaces html. An empty string
            // here later disables the session bootstrap.
            String bootstrapWorkUrl = buildIesWorkUrl(html.url);
            // Fallbacks are tried in order until one yields semantically valid data, and
            // fetchWorkPage has already given each one its own cookie retry. A fallback that
            // throws ends the parse.
            if (!pageData.semanticValid) {
                for (String fallbackUrl : buildFallbackUrls(html.url)) {
                    Log.i(TAG, "valid work data missing; retry canonical page");
                    diag(traceId, "FALLBACK", "reason=" +
                            (pageData.payload.isEmpty() ? "embedded_data_missing" : "semantic_data_invalid") +
                            " previousSource=" + pageData.source +
                            " previousHasErrors=" + pageData.hasErrors +
                            " target=" + safeUrl(fallbackUrl));
                    stage = "fetch_fallback";
                    FetchedPage fallback = fetchWorkPage(fallbackUrl, cookieManager, traceId);
                    html = fallback.response;
                    pageData = fallback.data;
                    if (pageData.semanticValid) break;
                }
            }
            if (!pageData.semanticValid && bootstrapWorkUrl.length() > 0) {
                stage = "bootstrap_ies_session";
                diag(traceId, "SESSION_BOOTSTRAP", "target=www.iesdouyin.com/ cookieStoreCountBefore=" +
                        cookieManager.getCookieStore().getCookies().size());
                HtmlResponse bootstrap = fetchHtml("https://www.iesdouyin.com/", cookieManager, traceId);
                diag(traceId, "SESSION_BOOTSTRAP_RESULT", "final=" + safeUrl(bootstrap.url) +
                        " receivedCookieCount=" + bootstrap.setCookieCount +
                        " cookieStoreCountAfter=" + cookieManager.getCookieStore().getCookies().size());
                stage = "fetch_after_session_bootstrap";
                FetchedPage bootstrapped = fetchWorkPage(bootstrapWorkUrl, cookieManager, traceId);
                html = bootstrapped.response;
                pageData = bootstrapped.data;
            }
            // hasErrors only picks the wording of the message. The errorCode stays whatever
            // earlier steps stored, or becomes DOUYIN_PARSE_FAILED.
            if (!pageData.semanticValid) {
                Log.w(TAG, "valid work data missing: finalUrl=" + safeUrl(html.url) +
                        ", source=" + pageData.source +
                        ", hasErrors=" + pageData.hasErrors +
                        ", htmlBytes=" + html.body.getBytes(StandardCharsets.UTF_8).length);
                throw new Exception(pageData.hasErrors
                        ? "抖音页面未返回作品详情，请稍后重试"
                        : "抖音页面未返回有效作品数据，请重新复制作品链接后重试");
            }
            // The chosen payload is parsed again here, and findNoteObject gets the work id that
            // fetchHtml may have updated from the final URL.
            Object rawData = new JSONTokener(pageData.payload).nextValue();
            JSONObject note = NoteParser.findNoteObject(rawData, REQUEST.get().workId);
            // A note that NoteParser reports as video only gets UNSUPPORTED_MEDIA as a normal
            // failure result. Any other missing or image-less note throws and is reported by the
            // catch below.
            if (note == null || !NoteParser.hasValidImages(note)) {
                if (note != null && NoteParser.isVideoOnly(note)) {
                    REQUEST.get().errorCode = "UNSUPPORTED_MEDIA";
                    return failure("UNSUPPORTED_MEDIA", "当前仅支持导入抖音图文作品");
                }
                throw new Exception("抖音图片列表未加载完整");
            }
            stage = "build_result";
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("final_url", html.url);
            // render_data carries only the matched note, serialized as a string inside the result,
            // not the whole page payload.
            result.put("render_data", note.toString());
            result.put("parserProtocolVersion", 1);
            result.put("matchedWorkId", REQUEST.get().workId);
            result.put("expectedImageCount", note.getJSONArray("images").length());
            result.put("complete", true);
            result.put("trace_id", traceId);
            // Names the embedded block that was used, for example android_http_RENDER_DATA.
            result.put("data_source", "android_http_" + pageData.source);
            result.put("payload_sha12", pageData.payloadSha12);
            diag(traceId, "SUCCESS", "source=" + pageData.source +
                    " final=" + safeUrl(html.url) +
                    " semanticValid=" + pageData.semanticValid +
                    " payloadLength=" + pageData.payload.length() +
                    " payloadSha12=" + pageData.payloadSha12 +
                    " elapsedMs=" + (System.currentTimeMillis() - startedAt));
            return result.toString();
        } catch (Exception e) {
            Log.e(DIAG_TAG, "[" + traceId + "][NATIVE_EXCEPTION] stage=" + stage +
                    " exception=" + e.getClass().getSimpleName() +
                    " message=" + sanitizeMessage(e.getMessage()) +
                    " elapsedMs=" + (System.currentTimeMillis() - startedAt), e);
            try {
                JSONObject result = new JSONObject();
                result.put("success", false);
                // Precedence is cancellation first, then any errorCode a step stored in the
                // context, such as WORK_MISMATCH or TOO_MANY_REDIRECTS, then the generic
                // DOUYIN_PARSE_FAILED.
                result.put("errorCode", REQUEST.get().cancelled ? "CANCELLED" :
                        (REQUEST.get().errorCode.isEmpty() ? "DOUYIN_PARSE_FAILED" : REQUEST.get().errorCode));
                result.put("error", e.getMessage() == null ? "抖音作品提取失败" : e.getMessage());
                result.put("trace_id", traceId);
                return result.toString();
            } catch (Exception ignored) {
                // Fixed string used if building the JSON object itself throws.
                return "{\"success\":false,\"error\":\"抖音作品提取失败\"}";
            }
        }
    }

    /**
     * Builds a failure object without trace_id; get_douyin_data_from_url_async adds trace_id
     * afterwards when it can parse the string back.
     */
    static String failure(String errorCode, String message) {
        try {
            return new JSONObject().put("success", false).put("errorCode", errorCode).put("error", message).toString();
        } catch (Exception ignored) {
            return "{\"success\":false,\"error\":\"抖音解析失败\"}";
        }
    }

    static void notifyJavascript(String callbackId, String result) {
        if (callbackId == null || !callbackId.matches("[A-Za-z_$][A-Za-z0-9_$]*")) return;
        // The callback id and the result both go through JSONObject.quote, so the callback
        // receives the result as one JavaScript string and must parse it itself. A null result
        // becomes an empty string, and a missing or non-function callback is skipped silently.
        String script =
                "(function(){" +
                        "var root=(typeof globalThis!=='undefined'&&globalThis)||" +
                        "(typeof window!=='undefined'&&window)||this;" +
                        "var callback=root&&root[" + JSONObject.quote(callbackId) + "];" +
                        "if(typeof callback==='function'){callback(" +
                        JSONObject.quote(result == null ? "" : result) +
                        ");}})();";
        // evalString is posted to the Cocos game thread instead of being called from the worker
        // thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Fetches one page and extracts its data. If the data is invalid and the fetch, redirects
     * included, received Set-Cookie headers, the final URL is fetched once more so the new cookies
     * are sent. The retry replaces the first result even if it is also invalid.
     */
    private static FetchedPage fetchWorkPage(String url, CookieManager cookieManager, String traceId)
            throws Exception {
        HtmlResponse html = fetchHtml(url, cookieManager, traceId);
        PageData data = extractPageData(html.body, traceId);
        if (!data.semanticValid && html.setCookieCount > 0) {
            diag(traceId, "SESSION_RETRY", "reason=new_cookie_received" +
                    " target=" + safeUrl(html.url) +
                    " receivedCookieCount=" + html.setCookieCount +
                    " receivedCookieNames=" + html.receivedCookieNames +
                    " cookieStoreCount=" + cookieManager.getCookieStore().getCookies().size());
            html = fetchHtml(html.url, cookieManager, traceId);
            data = extractPageData(html.body, traceId);
        }
        return new FetchedPage(html, data);
    }

    private static List<String> buildFallbackUrls(String finalUrl) throws Exception {
        List<String> urls = new ArrayList<>();
        URI uri = new URI(finalUrl);
        // Rebuilding the URI from scheme, authority and path drops the query and fragment.
        String canonical = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null).toString();
        addFallbackUrl(urls, canonical, finalUrl);
        // The match ignores case and may sit anywhere in the path, so /share/NOTE/7123 yields note
        // and 7123.
        Matcher matcher = Pattern.compile("/(note|video)/(\\d+)", Pattern.CASE_INSENSITIVE).matcher(uri.getPath());
        if (matcher.find()) {
            addFallbackUrl(urls, "https://www.iesdouyin.com/share/" + matcher.group(1).toLowerCase(Locale.US) +
                    "/" + matcher.group(2) + "/", finalUrl);
        }
        return urls;
    }

    /**
     * Uses the same note or video path match as buildFallbackUrls, but returns an empty string
     * instead of throwing when the URL does not parse or has no such path.
     */
    private static String buildIesWorkUrl(String finalUrl) {
        try {
            URI uri = new URI(finalUrl);
            Matcher matcher = Pattern.compile("/(note|video)/(\\d+)", Pattern.CASE_INSENSITIVE)
                    .matcher(uri.getPath());
            if (!matcher.find()) return "";
            return "https://www.iesdouyin.com/share/" + matcher.group(1).toLowerCase(Locale.US) +
                    "/" + matcher.group(2) + "/";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Comparisons ignore trailing slashes, but the candidate is stored exactly as given. It is
     * skipped if it matches the current URL or one already listed.
     */
    private static void addFallbackUrl(List<String> urls, String candidate, String currentUrl) {
        String normalizedCurrent = stripTrailingSlash(currentUrl);
        String normalizedCandidate = stripTrailingSlash(candidate);
        if (normalizedCandidate.equals(normalizedCurrent)) return;
        for (String existing : urls) {
            if (normalizedCandidate.equals(stripTrailingSlash(existing))) return;
        }
        urls.add(candidate);
    }

    private static String stripTrailingSlash(String value) {
        if (value == null) return "";
        return value.replaceFirst("/+$", "");
    }

    /**
     * Collects each matching script tag and then the first window._ROUTER_DATA assignment, and
     * checks each candidate with logCandidate. Returns the semantically valid candidate with the
     * lowest sourcePriority. Without one, it returns the first candidate with a non-empty payload,
     * which may be invalid, and without any candidate it returns PageData.empty().
     */
    private static PageData extractPageData(String html, String traceId) throws Exception {
        String page = html == null ? "" : html;
        logHtmlMarkers(page, traceId);
        Matcher matcher = PAGE_DATA_PATTERN.matcher(page);
        PageData chosen = PageData.empty();
        PageData firstCandidate = PageData.empty();
        while (matcher.find()) {
            // The pattern matches ignoring case, so upper-casing lets sourcePriority compare the
            // id however the page capitalized it.
            String source = matcher.group(2).toUpperCase(Locale.US);
            String raw = matcher.group(3).trim();
            String htmlDecoded = decodeHtmlEntities(raw);
            String payload = htmlDecoded;
            try {
                // URLDecoder also turns each plus sign into a space, so a payload that was never
                // URL-encoded can still change. The CANDIDATE line records whether decoding
                // changed anything.
                String urlDecoded = URLDecoder.decode(htmlDecoded, "UTF-8");
                if (urlDecoded.length() > 0) payload = urlDecoded;
            } catch (IllegalArgumentException ignored) {
                // Keep the HTML-decoded payload when URI escapes are malformed.
            }
            PayloadInspection inspection = logCandidate(traceId, source, matcher.start(),
                    raw, htmlDecoded, payload);
            PageData candidate = new PageData(payload, source, sha12(payload),
                    inspection.semanticValid, inspection.hasErrors);
            // Only candidates with a non-empty payload count as first, so an empty script tag does
            // not block a later choice.
            if (firstCandidate.payload.isEmpty()) {
                firstCandidate = candidate;
            }
            // A valid candidate replaces the current choice only with a strictly lower priority,
            // so among equal sources the earliest in the page stays. With valid RENDER_DATA and
            // SIGI_STATE blocks, RENDER_DATA wins, 0 against 3.
            if (candidate.semanticValid && (!chosen.semanticValid ||
                    sourcePriority(candidate.source) < sourcePriority(chosen.source))) {
                chosen = candidate;
            }
        }
        Matcher routerMatcher = ROUTER_DATA_ASSIGNMENT_PATTERN.matcher(page);
        if (routerMatcher.find()) {
            String raw = routerMatcher.group(1).trim();
            // This payload is neither entity-decoded nor URL-decoded; only a final semicolon and
            // the whitespace after it are removed.
            String payload = raw.replaceFirst(";\\s*$", "");
            PayloadInspection inspection = logCandidate(traceId, "WINDOW_ROUTER_DATA",
                    routerMatcher.start(), raw, raw, payload);
            PageData candidate = new PageData(payload, "WINDOW_ROUTER_DATA",
                    sha12(payload), inspection.semanticValid, inspection.hasErrors);
            if (firstCandidate.payload.isEmpty()) {
                firstCandidate = candidate;
            }
            if (candidate.semanticValid && (!chosen.semanticValid ||
                    sourcePriority(candidate.source) < sourcePriority(chosen.source))) {
                chosen = candidate;
            }
        }
        if (chosen.semanticValid) {
            diag(traceId, "SELECT", "source=" + chosen.source + " reason=semantic_valid_priority" +
                    " semanticValid=true hasErrors=" + chosen.hasErrors +
                    " payloadLength=" + chosen.payload.length() +
                    " payloadSha12=" + chosen.payloadSha12);
            return chosen;
        }
        if (firstCandidate.payload.length() > 0) {
            diag(traceId, "SELECT", "source=" + firstCandidate.source +
                    " reason=no_semantic_valid_candidate semanticValid=false hasErrors=" + firstCandidate.hasErrors +
                    " payloadLength=" + firstCandidate.payload.length() +
                    " payloadSha12=" + firstCandidate.payloadSha12);
            return firstCandidate;
        }
        diag(traceId, "SELECT", "source=none reason=no_embedded_data");
        return PageData.empty();
    }

    /**
     * Lower is preferred. Unknown names get 10 and so lose to all five known sources.
     */
    private static int sourcePriority(String source) {
        if ("RENDER_DATA".equals(source)) return 0;
        if ("WINDOW_ROUTER_DATA".equals(source)) return 1;
        if ("__ROUTER_DATA__".equals(source)) return 2;
        if ("SIGI_STATE".equals(source)) return 3;
        if ("__NEXT_DATA__".equals(source)) return 4;
        return 10;
    }

    /**
     * Only these five entities are decoded. Because &amp; is replaced first, &amp;lt; turns into <
     * and not into &lt;.
     */
    private static String decodeHtmlEntities(String value) {
        return value.replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * Parses the payload and runs inspectPayload and logSchemaFingerprint only when the root is a
     * JSON object or array. A scalar root, or text that fails to parse, keeps the empty
     * inspection, so it reports jsonValid=false and is never semantically valid. Then writes one
     * CANDIDATE line.
     */
    private static PayloadInspection logCandidate(String traceId, String source, int position,
                                                  String raw, String htmlDecoded, String payload) {
        String rootType = "invalid";
        String keys = "";
        PayloadInspection inspection = PayloadInspection.empty();
        try {
            Object root = new JSONTokener(payload).nextValue();
            boolean container = root instanceof JSONObject || root instanceof JSONArray;
            if (root instanceof JSONObject) {
                rootType = "object";
                keys = topKeys((JSONObject) root);
            } else if (root instanceof JSONArray) {
                rootType = "array";
            } else if (root != null) {
                rootType = root.getClass().getSimpleName();
            }
            if (container) {
                inspection = inspectPayload(root);
                logSchemaFingerprint(traceId, source, root);
            }
        } catch (Exception ignored) {
            // Payloads that are not JSON are reported as invalid.
        }
        diag(traceId, "CANDIDATE", "source=" + source +
                " position=" + position +
                " rawLength=" + raw.length() +
                " htmlDecodedLength=" + htmlDecoded.length() +
                " urlDecodedLength=" + payload.length() +
                " urlDecodeChanged=" + !htmlDecoded.equals(payload) +
                " jsonValid=" + inspection.jsonValid +
                " semanticValid=" + inspection.semanticValid +
                " hasErrors=" + inspection.hasErrors +
                " visited=" + inspection.visited +
                " limitReached=" + inspection.limitReached +
                " rootType=" + rootType +
                " topKeys=" + keys +
                " sha12=" + sha12(payload));
        return inspection;
    }

    /**
     * Lists at most the first 20 keys, each passed through safeToken, and appends ,... when more
     * remain. An empty object gives an empty string.
     */
    private static String topKeys(JSONObject object) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = object.keys();
        for (int count = 0; keys.hasNext() && count < 20; count++) {
            if (builder.length() > 0) builder.append(',');
            builder.append(safeToken(keys.next()));
        }
        if (keys.hasNext()) builder.append(",...");
        return builder.toString();
    }

    /**
     * Requests inputUrl with manual redirects, validating each hop and storing each response's
     * cookies, until a 2xx response arrives. Returns that response's UTF-8 body, its final URL,
     * and the Set-Cookie count and names seen across all hops. Specific failures store an
     * errorCode in the context before throwing.
     */
    private static HtmlResponse fetchHtml(String inputUrl, CookieManager cookieManager, String traceId)
            throws Exception {
        String currentUrl = inputUrl;
        int receivedCookieCount = 0;
        List<String> receivedCookieNames = new ArrayList<>();
        for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
            checkHttp();
            // The code is set before validation so that a redirect leaving the Douyin hosts fails
            // as INVALID_REDIRECT when validateDouyinUrl throws.
            if (!NoteParser.isDouyinUrl(currentUrl)) REQUEST.get().errorCode = "INVALID_REDIRECT";
            validateDouyinUrl(currentUrl);
            HttpURLConnection connection = null;
            long requestStartedAt = System.currentTimeMillis();
            try {
                URL url = new URL(currentUrl);
                // Cookies are read from the per-request jar and sent explicitly in the Cookie
                // header below.
                List<String> requestCookies = cookieHeaderValues(cookieManager, url.toURI());
                diag(traceId, "REQUEST", "step=" + redirectCount +
                        " target=" + safeUrl(currentUrl) +
                        " uaProfile=ios_safari_parity" +
                        " refererHost=www.iesdouyin.com" +
                        " cookieCount=" + cookiePairCount(requestCookies) +
                        " cookieNames=" + cookieNamesFromRequest(requestCookies) +
                        " cookieStoreCount=" + cookieManager.getCookieStore().getCookies().size());
                connection = (HttpURLConnection) url.openConnection();
                // Published in the context so cancel_douyin_parse can disconnect it from another
                // thread. The checkHttp right after covers a cancel that landed before the
                // connection was stored.
                REQUEST.get().connection = connection;
                checkHttp();
                // The loop follows redirects itself, so each hop is validated and has its cookies
                // stored.
                connection.setInstanceFollowRedirects(false);
                // Each timeout is the smaller of its limit and the time left before
                // timeoutDeadline, floored at 1 ms because HttpURLConnection treats 0 as no
                // timeout. With 7,000 ms left it is min(15,000, 7,000) = 7,000; once the deadline
                // has passed it is 1.
                connection.setConnectTimeout((int) Math.max(1,
                        Math.min((long) CONNECT_TIMEOUT_MS,
                                REQUEST.get().timeoutDeadline - SystemClock.elapsedRealtime())));
                connection.setReadTimeout((int) Math.max(1,
                        Math.min((long) READ_TIMEOUT_MS,
                                REQUEST.get().timeoutDeadline - SystemClock.elapsedRealtime())));
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
                connection.setRequestProperty("Referer", "https://www.iesdouyin.com/");
                connection.setRequestProperty("Upgrade-Insecure-Requests", "1");
                connection.setRequestProperty("Sec-Fetch-Dest", "document");
                connection.setRequestProperty("Sec-Fetch-Mode", "navigate");
                connection.setRequestProperty("Sec-Fetch-Site", "none");
                URI uri = url.toURI();
                if (requestCookies != null && !requestCookies.isEmpty()) {
                    connection.setRequestProperty("Cookie", join(requestCookies, "; "));
                }

                int status = connection.getResponseCode();
                List<String> setCookies = headerValues(connection, "Set-Cookie");
                receivedCookieCount += setCookies.size();
                appendUnique(receivedCookieNames, cookieNamesFromSetCookie(setCookies));
                logReceivedCookies(traceId, setCookies, url.getHost());
                // Stores this hop's cookies under the ACCEPT_ORIGINAL_SERVER policy, so the next
                // hop or a later fetch in this request can send them.
                cookieManager.put(uri, connection.getHeaderFields());
                String location = connection.getHeaderField("Location");
                diag(traceId, "RESPONSE", "step=" + redirectCount +
                        " status=" + status +
                        " location=" + safeUrl(location) +
                        " contentType=" + safeToken(connection.getContentType()) +
                        " contentEncoding=" + safeToken(connection.getContentEncoding()) +
                        " contentLength=" + connection.getContentLengthLong() +
                        " setCookieCount=" + setCookies.size() +
                        " receivedCookieNames=" + join(receivedCookieNames, ",") +
                        " cookieStoreCount=" + cookieManager.getCookieStore().getCookies().size() +
                        " elapsedMs=" + (System.currentTimeMillis() - requestStartedAt));
                if (status >= 300 && status < 400) {
                    if (location == null || location.trim().length() == 0) {
                        throw new Exception("抖音链接重定向失败");
                    }
                    currentUrl = new URL(url, location).toString();
                    continue;
                }
                // 404 and 410 are reported as WORK_UNAVAILABLE; other non-2xx statuses get the
                // generic failure below.
                if (status == 404 || status == 410) {
                    REQUEST.get().errorCode = "WORK_UNAVAILABLE";
                    throw new Exception("抖音作品不存在或已删除");
                }
                if (status < 200 || status >= 300) {
                    throw new Exception("抖音页面请求失败: HTTP " + status);
                }
                // If the final URL carries a work id, it must match the one already recorded. When
                // none was recorded yet, as with a short link, it is adopted here.
                String currentWorkId = NoteParser.extractNoteId(currentUrl);
                if (!currentWorkId.isEmpty()) {
                    if (!REQUEST.get().workId.isEmpty() && !REQUEST.get().workId.equals(currentWorkId)) {
                        REQUEST.get().errorCode = "WORK_MISMATCH";
                        throw new Exception("抖音链接跳转到了其他作品");
                    }
                    REQUEST.get().workId = currentWorkId;
                }
                // The body is read only for a 2xx response and is decoded as UTF-8 whatever
                // charset the response declares.
                String html = readBody(connection.getInputStream());
                int htmlBytes = html.getBytes(StandardCharsets.UTF_8).length;
                diag(traceId, "FINAL_RESPONSE", "step=" + redirectCount +
                        " status=" + status +
                        " final=" + safeUrl(connection.getURL().toString()) +
                        " htmlBytes=" + htmlBytes +
                        " contentType=" + safeToken(connection.getContentType()) +
                        " redirectCount=" + redirectCount +
                        " elapsedMs=" + (System.currentTimeMillis() - requestStartedAt));
                return new HtmlResponse(
                        html,
                        connection.getURL().toString(),
                        receivedCookieCount,
                        join(receivedCookieNames, ","));
            } catch (Exception e) {
                Log.e(DIAG_TAG, "[" + traceId + "][HTTP_EXCEPTION] step=" + redirectCount +
                        " target=" + safeUrl(currentUrl) +
                        " exception=" + e.getClass().getSimpleName() +
                        " message=" + sanitizeMessage(e.getMessage()), e);
                throw e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    if (REQUEST.get().connection == connection) {
                        REQUEST.get().connection = null;
                    }
                }
            }
        }
        // Reached only after six consecutive redirect responses.
        REQUEST.get().errorCode = "TOO_MANY_REDIRECTS";
        throw new Exception("抖音链接重定向次数过多");
    }

    /**
     * Accepts only URLs that NoteParser.isDouyinUrl accepts and that use https on douyin.com,
     * iesdouyin.com or a subdomain of either, with no port or port 443. URI parsing errors
     * propagate as exceptions.
     */
    private static void validateDouyinUrl(String value) throws Exception {
        if (!NoteParser.isDouyinUrl(value)) {
            throw new Exception("不支持的抖音链接");
        }
        URI uri = new URI(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(scheme) || host == null || !isAllowedHost(host)) {
            throw new Exception("不支持的抖音链接");
        }
        if (uri.getPort() != -1 && uri.getPort() != 443) {
            throw new Exception("不支持的抖音链接端口");
        }
    }

    private static boolean isAllowedHost(String host) {
        String value = host.toLowerCase(Locale.US);
        return isHost(value, "douyin.com") || isHost(value, "iesdouyin.com");
    }

    private static boolean isHost(String host, String suffix) {
        if (host == null) return false;
        String value = host.toLowerCase(Locale.US);
        return value.equals(suffix) || value.endsWith("." + suffix);
    }

    /**
     * Throws once the request is cancelled or SystemClock.elapsedRealtime reaches timeoutDeadline.
     * elapsedRealtime is monotonic, so wall-clock changes do not move the deadline. Does nothing
     * on a thread with no bound context.
     */
    private static void checkHttp() throws Exception {
        RequestContext context = REQUEST.get();
        if (context == null) return;
        if (context.cancelled || SystemClock.elapsedRealtime() >= context.timeoutDeadline) {
            throw new Exception(context.cancelled ? "抖音解析已取消" : "抖音页面请求超时");
        }
    }

    private static String normalizeInputUrl(String input) throws Exception {
        if (input == null || input.trim().length() == 0) throw new Exception("抖音链接为空");
        Matcher matcher = Pattern.compile("https?://[^\\s]+", Pattern.CASE_INSENSITIVE)
                .matcher(input.trim());
        if (!matcher.find()) throw new Exception("未识别到抖音链接");
        String url = matcher.group(0).replaceAll("[，。；;、,.)）\\]}>\\\"']+$", "");
        validateDouyinUrl(url);
        return url;
    }

    /**
     * Reads in 8 KiB chunks and checks cancellation and the deadline between chunks. Throws once
     * the running total exceeds MAX_HTML_BYTES, and closes the stream whether reading succeeds or
     * throws.
     */
    private static String readBody(InputStream input) throws Exception {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                checkHttp();
                total += count;
                if (total > MAX_HTML_BYTES) throw new Exception("抖音页面内容过大");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Writes a debug-level logcat line prefixed with the trace id and stage, for example
     * [cb_1][REQUEST] step=0.
     */
    private static void diag(String traceId, String stage, String message) {
        Log.d(DIAG_TAG, "[" + traceId + "][" + stage + "] " + message);
    }

    /**
     * Collects the values of each header whose name equals name ignoring case. The null key
     * HttpURLConnection uses for the status line is skipped.
     */
    private static List<String> headerValues(HttpURLConnection connection, String name) {
        List<String> values = new ArrayList<>();
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                values.addAll(entry.getValue());
            }
        }
        return values;
    }

    /**
     * CookieManager.get returns request headers built from the stored cookies that match uri, and
     * only the Cookie entries are kept. An empty list means no Cookie header is sent.
     */
    private static List<String> cookieHeaderValues(CookieManager cookieManager, URI uri)
            throws Exception {
        List<String> values = new ArrayList<>();
        Map<String, List<String>> headers = cookieManager.get(uri, Collections.emptyMap());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && "Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                values.addAll(entry.getValue());
            }
        }
        return values;
    }

    /**
     * Skips null and empty entries, so joining a, an empty entry and b with a comma gives a,b.
     */
    private static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.length() == 0) continue;
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * A linear contains check keeps first-seen order without duplicates.
     */
    private static void appendUnique(List<String> target, List<String> values) {
        for (String value : values) {
            if (!target.contains(value)) target.add(value);
        }
    }

    /**
     * Takes the name from the first name=value segment of each Set-Cookie value, so sid=abc;
     * Path=/ gives sid. Values with nothing before the equals sign are skipped.
     */
    private static List<String> cookieNamesFromSetCookie(List<String> values) {
        List<String> names = new ArrayList<>();
        for (String value : values) {
            if (value == null) continue;
            String pair = value.split(";", 2)[0];
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String name = safeToken(pair.substring(0, equals).trim());
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /**
     * A Cookie header value holds several pairs, so each is split on semicolons: a=1; b=2 gives
     * a,b. Returns none when no names are found.
     */
    private static String cookieNamesFromRequest(List<String> values) {
        List<String> names = new ArrayList<>();
        for (String value : values) {
            if (value == null) continue;
            String[] pairs = value.split(";");
            for (String pair : pairs) {
                int equals = pair.indexOf('=');
                if (equals <= 0) continue;
                String name = safeToken(pair.substring(0, equals).trim());
                if (!names.contains(name)) names.add(name);
            }
        }
        return names.isEmpty() ? "none" : join(names, ",");
    }

    /**
     * Counts semicolon-separated segments that contain an equals sign, so a=1; b=2 counts 2.
     */
    private static int cookiePairCount(List<String> values) {
        int count = 0;
        for (String value : values) {
            if (value == null || value.trim().length() == 0) continue;
            String[] pairs = value.split(";");
            for (String pair : pairs) {
                if (pair.contains("=")) count += 1;
            }
        }
        return count;
    }

    /**
     * These are plain substring searches over the lower-cased page, so a hit may come from any
     * text, not only a script id. Positions are -1 when a marker is absent.
     */
    private static void logHtmlMarkers(String html, String traceId) {
        String lower = html.toLowerCase(Locale.US);
        int renderData = lower.indexOf("render_data");
        int routerIdScript = lower.indexOf("__router_data__");
        int routerAssignment = lower.indexOf("window._router_data");
        int sigiState = lower.indexOf("sigi_state");
        int nextData = lower.indexOf("__next_data__");
        diag(traceId, "HTML_MARKERS",
                "renderData=" + (renderData >= 0) + " renderDataPos=" + renderData +
                        " routerScript=" + (routerIdScript >= 0) + " routerScriptPos=" + routerIdScript +
                        " routerAssignment=" + (routerAssignment >= 0) + " routerAssignmentPos=" + routerAssignment +
                        " sigiState=" + (sigiState >= 0) + " sigiStatePos=" + sigiState +
                        " nextData=" + (nextData >= 0) + " nextDataPos=" + nextData);
        // These booleans only feed the diagnostic line; no selection logic reads them.
        diag(traceId, "PAGE_CLASSIFY",
                "hasAwemeIdText=" + lower.contains("aweme_id") +
                        " hasNotePath=" + lower.contains("/note/") +
                        " hasVideoPath=" + lower.contains("/video/") +
                        " hasLoginMarker=" + containsAny(lower, "login", "passport") +
                        " hasCaptchaMarker=" + containsAny(lower, "captcha", "verifycenter") +
                        " hasVerifyMarker=" + containsAny(lower, "verify", "verification") +
                        " hasRiskMarker=" + containsAny(lower, "risk_control", "riskcontrol", "secverify"));
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Logs the name, domain, path, Secure flag and value length of each cookie, but not the value
     * itself. The domain defaults to the request host and the path to / when those attributes are
     * absent.
     */
    private static void logReceivedCookies(String traceId, List<String> setCookies, String requestHost) {
        for (String setCookie : setCookies) {
            if (setCookie == null) continue;
            String[] attributes = setCookie.split(";");
            if (attributes.length == 0) continue;
            int equals = attributes[0].indexOf('=');
            if (equals <= 0) continue;
            String name = safeToken(attributes[0].substring(0, equals).trim());
            int valueLength = attributes[0].substring(equals + 1).trim().length();
            String domain = requestHost == null ? "unknown" : requestHost;
            String path = "/";
            boolean secure = false;
            for (int index = 1; index < attributes.length; index++) {
                String attribute = attributes[index].trim();
                // regionMatches with ignoreCase compares the first 7 characters, so
                // domain=.douyin.com and Domain=.douyin.com both match.
                if (attribute.regionMatches(true, 0, "Domain=", 0, 7)) {
                    domain = attribute.substring(7).trim();
                } else if (attribute.regionMatches(true, 0, "Path=", 0, 5)) {
                    path = attribute.substring(5).trim();
                } else if ("Secure".equalsIgnoreCase(attribute)) {
                    secure = true;
                }
            }
            diag(traceId, "COOKIE_RECEIVED",
                    "name=" + name +
                            " domain=" + safeToken(domain) +
                            " path=" + safeToken(path) +
                            " secure=" + secure +
                            " valueLength=" + valueLength);
        }
    }

    /**
     * With a bound context, the payload is valid when NoteParser finds the note for the current
     * work id and that note has valid images or is video only; hasErrors is then false and visited
     * is 0. Without a context, a breadth-first walk of at most 10,000 containers accepts an
     * aweme-style detail with media, or any object with images plus an id or video.
     */
    private static PayloadInspection inspectPayload(Object root) {
        RequestContext context = REQUEST.get();
        if (context != null) {
            JSONObject note = NoteParser.findNoteObject(root, context.workId);
            return new PayloadInspection(
                    true,
                    note != null && (NoteParser.hasValidImages(note) || NoteParser.isVideoOnly(note)),
                    false,
                    0,
                    false
            );
        }
        ArrayDeque<Object> deque = new ArrayDeque<>();
        deque.add(root);
        int visited = 0;
        // hasErrors only looks at a non-empty errors member on the root object.
        boolean hasErrors = root instanceof JSONObject && hasNonEmptyValue((JSONObject) root, "errors");
        while (!deque.isEmpty() && visited < 10_000) {
            Object current = deque.removeFirst();
            visited += 1;
            if (current instanceof JSONObject) {
                JSONObject object = (JSONObject) current;
                JSONObject detail = firstObject(object, "aweme", "awemeDetail", "aweme_detail");
                if (detail != null) {
                    // A detail may wrap the item one level deeper under detail, awemeDetail or
                    // aweme_detail, and the nested one is used when present.
                    JSONObject nested = firstObject(detail, "detail", "awemeDetail", "aweme_detail");
                    if (nested != null) detail = nested;
                    if (hasSupportedMedia(detail)) {
                        return new PayloadInspection(true, true, hasErrors, visited,
                                !deque.isEmpty() && visited >= 10_000);
                    }
                }
                JSONArray images = object.optJSONArray("images");
                boolean hasId = hasNonEmptyValue(object, "awemeId") ||
                        hasNonEmptyValue(object, "aweme_id");
                boolean hasVideo = hasNonEmptyValue(object, "video");
                if (images != null && (hasId || hasVideo)) {
                    return new PayloadInspection(true, true, hasErrors, visited,
                            !deque.isEmpty() && visited >= 10_000);
                }
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    Object child = object.opt(keys.next());
                    if (child instanceof JSONObject || child instanceof JSONArray) {
                        deque.addLast(child);
                    }
                }
            } else if (current instanceof JSONArray) {
                JSONArray array = (JSONArray) current;
                for (int index = 0; index < array.length(); index++) {
                    Object child = array.opt(index);
                    if (child instanceof JSONObject || child instanceof JSONArray) {
                        deque.addLast(child);
                    }
                }
            }
        }
        // limitReached is true only when the walk stopped at 10,000 with containers still queued.
        return new PayloadInspection(
                true,
                false,
                hasErrors,
                visited,
                !deque.isEmpty() && visited >= 10_000
        );
    }

    /**
     * Requires the key to be present and not JSON null. Strings need non-whitespace text and
     * arrays and objects at least one entry; any other value, including 0 or false, counts as
     * present.
     */
    private static boolean hasNonEmptyValue(JSONObject object, String key) {
        if (object == null || !object.has(key)) return false;
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof String) return ((String) value).trim().length() > 0;
        if (value instanceof JSONArray) return ((JSONArray) value).length() > 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() > 0;
        return true;
    }

    /**
     * Returns the value of the first key, in argument order, that holds a JSON object, so earlier
     * keys win.
     */
    private static JSONObject firstObject(JSONObject object, String... keys) {
        if (object == null) return null;
        for (String key : keys) {
            JSONObject child = object.optJSONObject(key);
            if (child != null) return child;
        }
        return null;
    }

    /**
     * True for a non-empty images array, or for any non-null video value whatever its type.
     */
    private static boolean hasSupportedMedia(JSONObject object) {
        if (object == null) return false;
        JSONArray images = object.optJSONArray("images");
        if (images != null && images.length() > 0) return true;
        Object video = object.opt("video");
        return video != null && video != JSONObject.NULL;
    }

    /**
     * A breadth-first walk that logs up to 50 paths ending in a known key and counts how often
     * each key appears, describing the payload's shape. It stops after 20,000 visited nodes and
     * does not go past depth 12. Paths read like $.loaderData.page[0].aweme.
     */
    private static void logSchemaFingerprint(String traceId, String source, Object root) {
        ArrayDeque<SchemaNode> deque = new ArrayDeque<>();
        deque.add(new SchemaNode(root, "$", 0));
        int visited = 0;
        int queuePeak = 1;
        int awemeNodes = 0;
        int awemeDetailNodes = 0;
        int imagesNodes = 0;
        int videoNodes = 0;
        int loaderDataNodes = 0;
        int itemListNodes = 0;
        int loggedPaths = 0;
        final int maxVisited = 20_000;
        final int maxDepth = 12;
        final int maxLoggedPaths = 50;
        while (!deque.isEmpty() && visited < maxVisited) {
            SchemaNode node = deque.removeFirst();
            visited += 1;
            // Array elements are queued without a depth check, so a node one level too deep is
            // dropped here.
            if (node.depth > maxDepth) continue;
            Object current = node.value;
            if (current instanceof JSONObject) {
                JSONObject object = (JSONObject) current;
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = object.opt(key);
                    // Null values are neither counted nor walked.
                    if (value == null || value == JSONObject.NULL) continue;
                    String path = node.path + "." + safePathKey(key);
                    if (isInterestingKey(key)) {
                        if (equalsAny(key, "aweme")) awemeNodes += 1;
                        if (equalsAny(key, "awemeDetail", "aweme_detail")) awemeDetailNodes += 1;
                        if (equalsAny(key, "images", "image_post_info")) imagesNodes += 1;
                        if (equalsAny(key, "video")) videoNodes += 1;
                        if (equalsAny(key, "loaderData")) loaderDataNodes += 1;
                        if (equalsAny(key, "item_list", "aweme_list")) itemListNodes += 1;
                        if (loggedPaths < maxLoggedPaths) {
                            diag(traceId, "SCHEMA_PATH", "source=" + source +
                                    " path=" + path +
                                    " type=" + jsonType(value) +
                                    (value instanceof JSONArray ? " length=" + ((JSONArray) value).length() : ""));
                            loggedPaths += 1;
                        }
                    }
                    if (node.depth < maxDepth && (value instanceof JSONObject || value instanceof JSONArray)) {
                        deque.addLast(new SchemaNode(value, path, node.depth + 1));
                    }
                }
            } else if (current instanceof JSONArray) {
                JSONArray array = (JSONArray) current;
                for (int index = 0; index < array.length(); index++) {
                    Object value = array.opt(index);
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        deque.addLast(new SchemaNode(value, node.path + "[" + index + "]", node.depth + 1));
                    }
                }
            }
            // queuePeak records the largest backlog. The summary's limitReached is true when nodes
            // were still queued at the stop.
            queuePeak = Math.max(queuePeak, deque.size());
        }
        diag(traceId, "SCHEMA_SUMMARY", "source=" + source +
                " visited=" + visited +
                " queuePeak=" + queuePeak +
                " limitReached=" + !deque.isEmpty() +
                " pathsLogged=" + loggedPaths +
                " awemeNodes=" + awemeNodes +
                " awemeDetailNodes=" + awemeDetailNodes +
                " imageNodes=" + imagesNodes +
                " videoNodes=" + videoNodes +
                " loaderDataNodes=" + loaderDataNodes +
                " itemListNodes=" + itemListNodes);
    }

    /**
     * These are exact, case-sensitive names, and only these are counted or logged as schema paths.
     */
    private static boolean isInterestingKey(String key) {
        return equalsAny(key,
                "aweme", "awemeDetail", "aweme_detail",
                "images", "image_post_info", "video",
                "videoInfoRes", "noteInfoRes",
                "item_list", "aweme_list", "loaderData",
                "awemeId", "aweme_id", "itemId");
    }

    private static boolean equalsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(value)) return true;
        }
        return false;
    }

    /**
     * Maps org.json values to the type names used in SCHEMA_PATH lines.
     */
    private static String jsonType(Object value) {
        if (value instanceof JSONObject) return "object";
        if (value instanceof JSONArray) return "array";
        if (value instanceof String) return "string";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Number) return "number";
        if (value == null || value == JSONObject.NULL) return "null";
        return "unknown";
    }

    private static String safeUrl(String value) {
        if (value == null || value.trim().length() == 0) return "none";
        try {
            URI uri = new URI(value.trim());
            String host = uri.getHost() == null ? "unknown" : uri.getHost().toLowerCase(Locale.US);
            String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
            return host + path;
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Runs of whitespace become one underscore, any other character outside the allowed set
     * becomes an underscore, and the result is capped at 160 characters. For example a b gives
     * a_b, and null or empty input gives none.
     */
    private static String safeToken(String value) {
        if (value == null || value.length() == 0) return "none";
        String normalized = value.replaceAll("[\\r\\n\\t ]+", "_")
                .replaceAll("[^A-Za-z0-9_./,+;=:-]", "_");
        return normalized.length() > 160 ? normalized.substring(0, 160) : normalized;
    }

    /**
     * Works like safeToken but for JSON keys: parentheses and slashes survive, the cap is 80
     * characters, and null gives an empty string.
     */
    private static String safePathKey(String value) {
        String normalized = value == null ? "" : value.replaceAll("[^A-Za-z0-9_()/-]", "_");
        return normalized.length() > 80 ? normalized.substring(0, 80) : normalized;
    }

    /**
     * Replaces URLs with <url> and line breaks with spaces, capped at 300 characters, before
     * messages reach logcat.
     */
    private static String sanitizeMessage(String value) {
        if (value == null) return "none";
        String normalized = value.replaceAll("https?://[^\\s]+", "<url>")
                .replaceAll("[\\r\\n]+", " ");
        return normalized.length() > 300 ? normalized.substring(0, 300) : normalized;
    }

    /**
     * Returns the first 6 bytes of the SHA-256 of the UTF-8 text as 12 lower-case hex digits. If
     * the digest is unavailable, it falls back to the hex of hashCode, which has up to 8 digits.
     */
    private static String sha12(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < 6; index++) {
                builder.append(String.format(Locale.US, "%02x", digest[index] & 0xff));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value == null ? 0 : value.hashCode());
        }
    }

    /**
     * State for one parse, shared by the worker thread and cancel_douyin_parse; traceId is the
     * callback id.
     */
    static final class RequestContext {
        final String traceId;
        final long startedAt = SystemClock.elapsedRealtime();
        final long hardDeadline = startedAt + 25_000L;
        /**
         * The deadline that checkHttp and fetchHtml enforce: 10,000 ms of elapsedRealtime after
         * construction.
         */
        final long timeoutDeadline = startedAt + 10_000L;
        /**
         * A null store makes CookieManager use its default in-memory store, and
         * ACCEPT_ORIGINAL_SERVER rejects cookies whose domain does not match the responding host.
         * The jar lives only as long as this request.
         */
        final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        /**
         * These fields are volatile because cancel_douyin_parse and a replacing request write them
         * from other threads while the worker reads them.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        /**
         * Plain fields, read and written only by the worker thread in the code shown.
         */
        String workId = "";
        String errorCode = "";

        RequestContext(String traceId) {
            this.traceId = traceId;
        }

        /**
         * Reads the volatile field once, so a concurrent reset to null between the check and the
         * call cannot cause a NullPointerException.
         */
        void disconnect() {
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }
    }

    /**
     * One embedded-data candidate. The constructor turns a null payload or hash into an empty
     * string and a null source into unknown, so callers can test payload.isEmpty() without null
     * checks.
     */
    private static final class PageData {
        final String payload;
        final String source;
        final String payloadSha12;
        final boolean semanticValid;
        final boolean hasErrors;

        PageData(String payload, String source, String payloadSha12,
                 boolean semanticValid, boolean hasErrors) {
            this.payload = payload == null ? "" : payload;
            this.source = source == null ? "unknown" : source;
            this.payloadSha12 = payloadSha12 == null ? "" : payloadSha12;
            this.semanticValid = semanticValid;
            this.hasErrors = hasErrors;
        }

        static PageData empty() { return new PageData("", "none", "", false, false); }
    }

    /**
     * Result of fetchHtml: the decoded body, the final URL, and the Set-Cookie count and
     * comma-joined names gathered across all hops.
     */
    private static final class HtmlResponse {
        final String body;
        final String url;
        final int setCookieCount;
        final String receivedCookieNames;

        HtmlResponse(String body, String url, int setCookieCount, String receivedCookieNames) {
            this.body = body;
            this.url = url;
            this.setCookieCount = setCookieCount;
            this.receivedCookieNames = receivedCookieNames == null ? "" : receivedCookieNames;
        }
    }

    /**
     * Pairs a fetched page with the data extracted from it, as returned by fetchWorkPage.
     */
    private static final class FetchedPage {
        final HtmlResponse response;
        final PageData data;

        FetchedPage(HtmlResponse response, PageData data) {
            this.response = response;
            this.data = data;
        }
    }

    /**
     * Outcome of checking one candidate; empty() is the result for text that is not a JSON object
     * or array.
     */
    private static final class PayloadInspection {
        final boolean jsonValid;
        final boolean semanticValid;
        final boolean hasErrors;
        final int visited;
        final boolean limitReached;

        PayloadInspection(boolean jsonValid, boolean semanticValid, boolean hasErrors,
                          int visited, boolean limitReached) {
            this.jsonValid = jsonValid;
            this.semanticValid = semanticValid;
            this.hasErrors = hasErrors;
            this.visited = visited;
            this.limitReached = limitReached;
        }

        static PayloadInspection empty() { return new PayloadInspection(false, false, false, 0, false); }
    }

    /**
     * Queue entry for logSchemaFingerprint: a JSON container with its printable path and depth,
     * starting from $ at depth 0.
     */
    private static final class SchemaNode {
        final Object value;
        final String path;
        final int depth;

        SchemaNode(Object value, String path, int depth) {
            this.value = value;
            this.path = path;
            this.depth = depth;
        }
    }
}
