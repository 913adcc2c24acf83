/*
 * Downloads a note page's HTML for a chosen request mode and reports each step to a TraceListener
 * as an event name with name/value fields. fetch runs the HttpURLConnection modes itself,
 * following each redirect by hand for up to six requests, and hands the two OkHttp modes to
 * fetchHtml. fetchHtml derives a client from the shared static one with a fresh ManagedCookieJar
 * and counts hops in a network interceptor. Failures surface as FetchException with a short code,
 * and WebView modes are refused. The other static helpers pull a URL out of share text, build
 * default headers, and check a URL or image list for login and placeholder pages.
 */
package com.cocos.game.utils;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a note page over HttpURLConnection, following redirects hop by hop so each response can
 * be traced, plus helpers for share links, headers, login and image checks.
 * The OkHttp modes run in fetchHtml, on a client with a cookie jar of its own for each import.
 */
abstract class PageFetcher {

    /**
     * Extends IOException so it passes through the IOException paths of both transports and out of
     * OkHttp interceptors; code is a fixed upper-case identifier such as HTTP_ERROR, while message
     * is user-facing text.
     */
    final static class FetchException extends IOException {
        final String code;

        FetchException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Every call in this class passes fields as alternating name and value arguments.
     */
    interface TraceListener {
        void trace(String event, Object... fields);

        /**
         * Forwards straight to trace with the same event and fields.
         */
        default void record(String event, Object... fields) { trace(event, fields); }
    }

    final static class FetchResult {
        final String html;
        final String url;
        /**
         * Both fetch paths build results with the two-argument constructor, so selection stays
         * null for them.
         */
        final XhsImportSupport.ImageSelection selection;

        FetchResult(String html, String url) {
            this(html, url, null);
        }

        FetchResult(String html, String url, XhsImportSupport.ImageSelection selection) {
            this.html = html;
            this.url = url;
            this.selection = selection;
        }
    }

    enum RequestMode {
        MANUAL("manual"),
        AUTO_REDIRECT("auto_redirect"),
        MANUAL_COOKIE("manual_cookie"),
        OKHTTP("okhttp"),
        OKHTTP_HTTP1("okhttp_http1"),
        WEBVIEW("webview"),
        WEBVIEW_DESKTOP("webview_desktop");

        final String value;

        RequestMode(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match on the string value: "okhttp_http1" gives OKHTTP_HTTP1,
         * while "OKHTTP" or any unknown value throws IllegalArgumentException.
         */
        static RequestMode fromValue(String value) {
            for (RequestMode mode : values()) {
                if (mode.value.equals(value)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknown XHS request mode");
        }

        boolean isWebView() {
            return this == WEBVIEW || this == WEBVIEW_DESKTOP;
        }
    }

    /**
     * WebView modes fail with INVALID_TRANSPORT and OkHttp modes go to fetchHtml. MANUAL,
     * AUTO_REDIRECT and MANUAL_COOKIE run the loop below, where each hop opens a new connection,
     * applies defaultHeaders and traces the request and response. The hop then follows a redirect,
     * fails on a non-2xx status, or reads the whole body as the result.
     */
    static FetchResult fetch(String noteUrl, String userAgent, RequestMode mode, TraceListener tracer)
            throws IOException, URISyntaxException {
        if (mode.isWebView()) {
            throw new FetchException("INVALID_TRANSPORT", "WebView 请求必须通过页面加载器执行");
        }
        if (mode == RequestMode.OKHTTP || mode == RequestMode.OKHTTP_HTTP1) {
            return fetchHtml(noteUrl, userAgent, mode, tracer);
        }
        String currentUrl = noteUrl;
        // Only MANUAL_COOKIE gets a cookie store, created fresh for this call, so cookies set on
        // one redirect hop are replayed on the next but never outlive the fetch.
        CookieManager cookieManager = mode == RequestMode.MANUAL_COOKIE ? new CookieManager() : null;
        // Hops 0 through 5 allow six requests, so at most five redirects are followed; a redirect
        // answered on hop 5 drops out of the loop into TOO_MANY_REDIRECTS.
        for (int hop = 0; hop <= 5; hop++) {
            long hopStartedAt = System.nanoTime();
            HttpURLConnection connection = null;
            try {
                URL targetUrl = new URL(currentUrl);
                connection = (HttpURLConnection) targetUrl.openConnection();
                // Only AUTO_REDIRECT lets the connection follow redirects internally; the other
                // modes get each 3xx back so it can be traced and handled below.
                connection.setInstanceFollowRedirects(mode == RequestMode.AUTO_REDIRECT);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                for (Map.Entry<String, String> header : defaultHeaders(userAgent).entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Counts the Cookie values actually added, for the trace; it stays 0 when there is
                // no cookie store.
                int managedCookieCount = 0;
                if (cookieManager != null) {
                    Map<String, List<String>> cookieHeaders = cookieManager.get(targetUrl.toURI(),
                            connection.getRequestProperties());
                    for (Map.Entry<String, List<String>> cookieHeader : cookieHeaders.entrySet()) {
                        for (String cookieValue : cookieHeader.getValue()) {
                            // Empty values are skipped so no blank Cookie header is sent.
                            if (!cookieValue.isEmpty()) {
                                connection.addRequestProperty(cookieHeader.getKey(), cookieValue);
                                managedCookieCount++;
                            }
                        }
                    }
                }
                tracer.trace("native_http_start", "hop", hop,
                        "url", targetUrl,
                        "redirectVisibility", mode == RequestMode.AUTO_REDIRECT ? "final_only" : "each_hop",
                        "managedCookieHeaderCount", managedCookieCount);
                // Runs before getResponseCode, because request properties can no longer be read
                // once the connection is connected.
                logRequestConfig(connection, hop, tracer);
                // Sends the request and reads the status line; a connect or read timeout of 15
                // seconds surfaces here as an IOException.
                int statusCode = connection.getResponseCode();
                int setCookieHeaderCount = 0;
                // The header map also holds a null key for the status line, which equalsIgnoreCase
                // treats as no match.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        setCookieHeaderCount += header.getValue().size();
                    }
                }
                // Stores this hop's Set-Cookie values before any redirect is followed, so the next
                // hop's request can carry them.
                if (cookieManager != null) {
                    cookieManager.put(targetUrl.toURI(), connection.getHeaderFields());
                }
                tracer.trace("native_http_response", "hop", hop,
                        "status", statusCode,
                        "elapsedMs", (System.nanoTime() - hopStartedAt) / 1_000_000,
                        "responseUrl", connection.getURL(),
                        "contentType", connection.getContentType(),
                        "contentEncoding", connection.getContentEncoding(),
                        "hasSetCookie", setCookieHeaderCount > 0,
                        "setCookieCount", setCookieHeaderCount,
                        "managedCookieStoreCount",
                        cookieManager == null ? 0 : cookieManager.getCookieStore().getCookies().size());
                logResponseHeaders(connection, hop, tracer);

                if (statusCode >= 300 && statusCode < 400) {
                    // A 3xx that still arrives in AUTO_REDIRECT is one the connection declined to
                    // follow, such as a switch between http and https.
                    if (mode == RequestMode.AUTO_REDIRECT) {
                        throw new FetchException("REDIRECT_NOT_FOLLOWED", "系统未能完成小红书页面跳转");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) {
                        throw new FetchException("REDIRECT_LOCATION_MISSING", "重定向失败: Location 为空");
                    }
                    // Location is resolved against the current URL, so a relative value like
                    // /path/x keeps the current scheme and host.
                    currentUrl = new URL(targetUrl, location).toString();
                    tracer.trace("native_http_redirect", "hop", hop, "target", new URL(currentUrl));
                    // continue still runs the finally block, so this hop's connection is
                    // disconnected before the next one opens.
                    continue;
                }
                // Anything outside 200 to 299, 1xx included, is an error.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new FetchException("HTTP_ERROR", "请求失败: HTTP " + statusCode);
                }
                // Takes the charset parameter from Content-Type, falling back to UTF-8; for
                // "text/html; charset=GBK" the match gives GBK.
                String charset = "UTF-8";
                String contentType = connection.getContentType();
                if (contentType != null) {
                    Matcher m = Pattern.compile("charset=([^;]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
                    if (m.find()) {
                        charset = m.group(1).trim();
                    }
                }
                // Reads the entire body into memory in 8 KB chunks; getURL reflects any redirect
                // the connection followed itself.
                try (InputStream inputStream = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    String html = out.toString(charset);
                    tracer.trace("native_html_received", "hop", hop,
                            "finalUrl", connection.getURL(),
                            "charset", charset,
                            "htmlLength", html.length());
                    return new FetchResult(html, connection.getURL().toString());
                }
            } finally {
                // Runs on every exit: return, redirect continue, or thrown error.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only after six hops that all answered with a redirect.
        throw new FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
    }

    /**
     * Traces the headers this code configured, not what goes on the wire; an unset header reports
     * <not_explicitly_set>, as Accept-Encoding and Referer do here since defaultHeaders sets
     * neither. Exceptions are swallowed so logging cannot abort the fetch.
     */
    private static void logRequestConfig(HttpURLConnection connection, int hop, TraceListener tracer) {
        try {
            Map<String, String> configuredHeaders = new LinkedHashMap<String, String>();
            String[] headerNames = {
                    "User-Agent",
                    "Accept",
                    "Accept-Language",
                    "Connection",
                    "Upgrade-Insecure-Requests",
                    "Accept-Encoding",
                    "Referer",
            };
            // Names are lowercased for the trace; values are kept whole.
            for (String headerName : headerNames) {
                String value = connection.getRequestProperty(headerName);
                configuredHeaders.put(
                        headerName.toLowerCase(Locale.ROOT),
                        value == null ? "<not_explicitly_set>" : value);
            }
            tracer.trace("native_request_config", "hop", hop,
                    "transport", "HttpURLConnection",
                    "method", connection.getRequestMethod(),
                    "configuredHeaders", configuredHeaders,
                    "headerScope", "application_config_not_wire_capture",
                    "connectTimeoutMs", connection.getConnectTimeout(),
                    "readTimeoutMs", connection.getReadTimeout(),
                    "cacheEnabled", connection.getUseCaches(),
                    "cacheSetting", "system_default",
                    "protocolSetting", "system_default",
                    "cookieSetting", "see_requestMode_and_ambientCookieHandler",
                    "connectionClass", connection.getClass().getName());
        } catch (Exception ignored) {
        }
    }

    /**
     * Traces a fixed set of response headers, each cut to 160 characters, plus up to 16 Set-Cookie
     * names and the protocol from the status line; exceptions are swallowed as in
     * logRequestConfig.
     */
    private static void logResponseHeaders(HttpURLConnection connection, int hop, TraceListener tracer) {
        try {
            Map<String, String> selectedHeaders = new LinkedHashMap<String, String>();
            String[] headerNames = {
                    "content-type", "content-encoding", "content-length", "server",
                    "cache-control", "age", "vary", "via", "x-cache", "x-cache-status"
            };
            for (String headerName : headerNames) {
                String value = connection.getHeaderField(headerName);
                if (value != null) {
                    selectedHeaders.put(headerName, value.substring(0, Math.min(value.length(), 160)));
                }
            }
            List<String> setCookieNames = new ArrayList<String>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                for (String value : entry.getValue()) {
                    // Captures only the name before the first =, 1 to 64 letters, digits, _, . or
                    // -, so cookie values are never recorded.
                    Matcher matcher = Pattern.compile("^\\s*([A-Za-z0-9_.-]{1,64})=")
                            .matcher(value);
                    // Names past the sixteenth are matched but dropped.
                    if (matcher.find() && setCookieNames.size() < 16) {
                        setCookieNames.add(matcher.group(1));
                    }
                }
            }
            // Header field 0 is the status line, such as "HTTP/1.1 200 OK", from which the regex
            // keeps HTTP/1.1; a missing line reports unknown.
            String statusLine = connection.getHeaderField(0);
            Matcher protocolMatcher = Pattern.compile("^(HTTP/[^ ]+)")
                    .matcher(statusLine == null ? "" : statusLine);
            tracer.trace("native_response_headers", "hop", hop,
                    "responseHeaders", selectedHeaders,
                    "setCookieNames", setCookieNames,
                    "usingProxy", connection.usingProxy(),
                    "protocolReported", protocolMatcher.find() ? protocolMatcher.group(1) : "unknown",
                    "finalUrlKnown", true,
                    "responseUrl", connection.getURL());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first http or https URL in share text; the link ends at the first space or
     * non-ASCII character (share text runs straight on with "，复制本条信息…"). If none is found, the
     * text is URL-decoded once and searched again, so percent-encoded links are still found.
     */
    static String extractUrl(String text) throws FetchException, UnsupportedEncodingException {
        // Null or blank input fails at once with INVALID_URL.
        if (text == null || text.trim().isEmpty()) {
            throw new FetchException("INVALID_URL", "链接为空");
        }
        String shareText = text.trim();
        // [!-~] is every printable ASCII character except space, so a match stops at whitespace or
        // at the first full-width or other non-ASCII character.
        Pattern urlPattern = Pattern.compile("https?://[!-~]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = urlPattern.matcher(shareText);
        if (!matcher.find()) {
            try {
                // URLDecoder also turns + into a space, which then ends a link found in the
                // decoded text.
                shareText = URLDecoder.decode(shareText, "UTF-8");
            } catch (IllegalArgumentException e) {
                // A percent sign without two hex digits after it: the text is not encoded.
            }
            matcher = urlPattern.matcher(shareText);
            if (!matcher.find()) {
                throw new FetchException("INVALID_URL", "没有找到有效的 http/https 链接");
            }
        }
        String url = matcher.group(0);
        return url.replaceAll("[，。；;)）]+$", "");
    }

    /**
     * Insertion-ordered so headers are applied in a fixed order; both transports use this map, and
     * logRequestConfig reads these names back.
     */
    static Map<String, String> defaultHeaders(String userAgent) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("User-Agent", userAgent);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        headers.put("Connection", "keep-alive");
        headers.put("Upgrade-Insecure-Requests", "1");
        return headers;
    }

    /**
     * Throws LOGIN_REQUIRED when the host is one of the two listed domains or a subdomain of one,
     * and the lowercased path is /login or below it; /login/x matches while /loginx does not. A
     * string that is not a URL throws MalformedURLException.
     */
    static void checkLoginRedirect(String requestUrl) throws FetchException, MalformedURLException {
        URL url = new URL(requestUrl);
        String host = url.getHost().toLowerCase(Locale.ROOT);
        boolean xiaohongshu = host.equals("xiaohongshu.com") || host.endsWith(".xiaohongshu.com")
                || host.equals("xiaohongshu.cn") || host.endsWith(".xiaohongshu.cn");
        String path = url.getPath().toLowerCase(Locale.ROOT);
        if (xiaohongshu && (path.equals("/login") || path.startsWith("/login/"))) {
            throw new FetchException("LOGIN_REQUIRED", "小红书返回了登录页面，暂时无法读取这条笔记");
        }
    }

    static void checkPlaceholderImages(List<String> candidates) throws FetchException {
        final String placeholder = "https://picasso-static.xiaohongshu.com/fe-platform/"
                + "e6214e4fbfae2cf14d634d4296916e8a5eaefdf4.png";
        int candidateCount = 0;
        for (String candidate : candidates) {
            if (!candidate.startsWith("http://") && !candidate.startsWith("https://")) {
                continue;
            }
            candidateCount++;
            // Trimmed and cut at ? or #, so the placeholder with any query string still counts as
            // the placeholder.
            String normalized = candidate.trim().split("[?#]", 2)[0];
            if (!normalized.equals(placeholder)) {
                return;
            }
        }
        if (candidateCount > 0) {
            throw new FetchException(
                    "PLACEHOLDER_ONLY",
                    "小红书页面仅返回平台图片，未获取到笔记正文图片");
        }
        throw new FetchException("NO_IMAGES", "小红书页面未返回可导入的图片");
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, 64 characters on success; any
     * exception, such as null text, yields "unavailable".
     */
    static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            for (byte value : hash) {
                // Masking with 0xff formats each byte as an unsigned value, exactly two digits.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (Exception exception) {
            return "unavailable";
        }
    }

    /**
     * Cookie store for one import, kept in insertion order and capped at 128 entries; every method
     * that touches the map is synchronized or called only from one.
     */
    static final class ManagedCookieJar implements CookieJar {
        private final Map<String, Cookie> cookies = new LinkedHashMap<>();
        private final PageFetcher.TraceListener eventSink;

        ManagedCookieJar(PageFetcher.TraceListener eventSink) {
            this.eventSink = eventSink;
        }

        /**
         * Each public method calls this first, so expired cookies are never sent or counted.
         */
        private void evictExpired() {
            long now = System.currentTimeMillis();
            Iterator<Cookie> iterator = cookies.values().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().expiresAt() <= now)
                    iterator.remove();
            }
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
            evictExpired();
            for (Cookie cookie : responseCookies) {
                // The key joins the cookie's name, domain and path with newline separators, so a
                // cookie with the same key replaces the earlier one.
                String key = cookie.name() + "\n" + cookie.domain() + "\n" + cookie.path();
                // Removing first moves a replaced cookie to the end of the insertion order, and a
                // cookie that arrives already expired deletes the stored one with its key without
                // being stored itself.
                cookies.remove(key);
                if (cookie.expiresAt() > System.currentTimeMillis())
                    cookies.put(key, cookie);
            }
            // Evicts from the oldest insertion: with 129 entries, the one stored longest ago
            // without being replaced goes.
            while (cookies.size() > 128)
                cookies.remove(cookies.keySet().iterator().next());
            eventSink.trace("native_cookie_store", "responseUrl", url.url(),
                    "managedCookieStoreCount", cookies.size());
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            // Returned cookies are those Cookie.matches accepts for the request URL by domain,
            // path and secure rules.
            evictExpired();
            // Collected in insertion order; the stable sort below keeps that order among cookies
            // with paths of equal length.
            List<Cookie> matches = new ArrayList<>();
            for (Cookie cookie : cookies.values()) {
                if (cookie.matches(url))
                    matches.add(cookie);
            }
            // Cookies with longer paths come first.
            Collections.sort(matches, (left, right) ->
                    Integer.compare(right.path().length(), left.path().length()));
            return matches;
        }

        /**
         * Used in the interceptor's trace; evicts first so the count excludes expired cookies.
         */
        synchronized int cookieCount() {
            evictExpired();
            return cookies.size();
        }
    }

    /**
     * Base settings for every OkHttp fetch: 15-second connect and read timeouts, a 25-second limit
     * on the whole call including redirects and body reading, redirects followed by OkHttp, no
     * transparent retry after a connection failure, and no response cache.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25_000, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(false)
            .cache(null)
            .build();

    /**
     * Returns up to 16 names from a Cookie header, skipping parts with no = or with = first and
     * names outside 1 to 64 letters, digits, _, . or -; "a=1; =x; b c=2; sid=3" gives [a, sid],
     * and null gives an empty list.
     */
    private static List parseCookieNames(String cookieHeader) {
        List names = new ArrayList<>();
        if (cookieHeader == null) return names;
        for (String part : cookieHeader.split(";")) {
            int separator = part.indexOf('=');
            if (separator <= 0) continue;
            String name = part.substring(0, separator).trim();
            if (name.matches("[A-Za-z0-9_.-]{1,64}")) names.add(name);
            // Checked after each add, so the list never grows past 16.
            if (names.size() >= 16) break;
        }
        return names;
    }

    /**
     * OkHttp follows redirects itself, while the network interceptor traces each hop and throws
     * for a bad Location, a non-2xx final hop or too many hops. The final response is read into at
     * most 8 MiB and decoded. Interceptor failures arrive here as FetchException and pass through
     * unchanged; other IOExceptions become REQUEST_TIMEOUT or NETWORK_ERROR.
     */
    static PageFetcher.FetchResult fetchHtml(String noteUrl, String userAgent, PageFetcher.RequestMode requestMode, PageFetcher.TraceListener eventSink)
            throws PageFetcher.FetchException {
        // HttpUrl.parse gives null for anything that is not a well-formed http or https URL.
        HttpUrl initialUrl = HttpUrl.parse(noteUrl);
        if (initialUrl == null) {
            throw new PageFetcher.FetchException("INVALID_URL", "没有找到有效的 http/https 链接");
        }

        // A fresh jar per call keeps cookies from one import out of the next.
        ManagedCookieJar importCookies = new ManagedCookieJar(eventSink);
        // One-element array so the interceptor lambda can increment it; after the call it holds
        // the number of hops seen.
        final int[] hopCount = {0};
        // newBuilder shares the base client's connection pool and dispatcher, replacing only the
        // cookie jar and, for OKHTTP_HTTP1, the protocol list.
        OkHttpClient.Builder builder = client.newBuilder()
                .cookieJar(importCookies);
        if (requestMode == PageFetcher.RequestMode.OKHTTP_HTTP1) {
            builder.protocols(Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        }
        // Runs once per hop, so every redirect is counted and traced.
        builder.addNetworkInterceptor(chain -> {
                    // Hops are numbered from 0 and counted before sending, so a seventh pass
                    // through here, hop 6, fails before any network access.
                    int hop = hopCount[0]++;
                    if (hop > 5) {
                        throw new PageFetcher.FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
                    }
                    Request request = chain.request();
                    long startedAt = System.nanoTime();
                    // As a network interceptor it sees the request after OkHttp has added the
                    // jar's Cookie header and its own Accept-Encoding, so both are traced as sent.
                    eventSink.trace("native_http_start", "hop", hop,
                            "url", request.url().url(), "redirectVisibility", "each_hop",
                            "requestCookieNames", parseCookieNames(request.header("Cookie")),
                            "managedCookieStoreCount", importCookies.cookieCount(),
                            "acceptEncoding", request.header("Accept-Encoding"),
                            "headerScope", "okhttp_network_interceptor_not_wire_capture");
                    // Failures from proceed escape before the try, when there is no response to
                    // close.
                    Response response = chain.proceed(request);
                    // Any exception after proceed closes the response before rethrowing, so the
                    // connection is released even when a FetchException aborts the call.
                    try {
                        Map observedHeaders = new LinkedHashMap<>();
                        for (String headerName : new String[] {
                                "content-type", "content-encoding", "content-length",
                                "server", "cache-control", "age", "vary", "via",
                                "x-cache", "x-cache-status"
                        }) {
                            String value = response.header(headerName);
                            if (value != null) {
                                observedHeaders.put(headerName, value.substring(0,
                                        Math.min(160, value.length())));
                            }
                        }
                        List observedSetCookieNames = new ArrayList<>();
                        List<String> setCookieHeaders = response.headers("Set-Cookie");
                        for (String setCookie : setCookieHeaders) {
                            // Only the part before the first ; is parsed, so attributes such as
                            // Path never count; each header adds at most one name, capping the
                            // list at 16.
                            observedSetCookieNames.addAll(parseCookieNames(setCookie.split(";", 2)[0]));
                            if (observedSetCookieNames.size() >= 16) break;
                        }
                        // handshake is null for plain http, reported as none.
                        Handshake handshake = response.handshake();
                        eventSink.trace("native_http_response", "hop", hop, "status", response.code(),
                                "elapsedMs", (System.nanoTime() - startedAt) / 1_000_000L,
                                "responseUrl", request.url().url(), "protocolReported", response.protocol().toString(),
                                "tlsVersion", handshake == null ? "none" : handshake.tlsVersion().javaName(),
                                "cipherSuite", handshake == null ? "none" : handshake.cipherSuite().javaName(),
                                "hasSetCookie", !setCookieHeaders.isEmpty(),
                                "setCookieCount", setCookieHeaders.size());
                        eventSink.trace("native_response_headers", "hop", hop,
                                "responseHeaders", observedHeaders,
                                "setCookieNames", observedSetCookieNames,
                                "protocolReported", response.protocol().toString(),
                                "finalUrlKnown", true,
                                "responseUrl", request.url().url());
                        // Redirects are returned unchanged for OkHttp to follow; they are checked
                        // here only to trace the resolved target and to fail early on a bad
                        // Location.
                        if (response.isRedirect()) {
                            String location = response.header("Location");
                            if (location == null || location.isEmpty()) {
                                throw new PageFetcher.FetchException("REDIRECT_LOCATION_MISSING", "重定向失败: Location 为空");
                            }
                            // A relative Location resolves against this hop's URL; resolve gives
                            // null when the result is not a valid http or https URL.
                            HttpUrl redirectUrl = request.url().resolve(location);
                            if (redirectUrl == null) {
                                throw new PageFetcher.FetchException("REDIRECT_INVALID_URL", "重定向地址无效");
                            }
                            eventSink.trace("native_http_redirect", "hop", hop, "status", response.code(),
                                    "target", redirectUrl.url());
                            // Hop 5 is the sixth request, and following its redirect would need a
                            // seventh, so five followed redirects is the limit, as in fetch.
                            if (hop == 5) {
                                throw new PageFetcher.FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
                            }
                        } else if (!response.isSuccessful()) {
                            // Non-redirect, non-2xx hops fail here, inside the call.
                            throw new PageFetcher.FetchException("HTTP_ERROR", "请求失败: HTTP " + response.code());
                        }
                        return response;
                    } catch (Throwable error) {
                        response.close();
                        throw error;
                    }
                });
        OkHttpClient requestClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(initialUrl)
                .get();
        // The same default headers as fetch; header() replaces any existing value rather than
        // appending.
        Map<String, String> configuredHeaders = PageFetcher.defaultHeaders(userAgent);
        for (Map.Entry<String, String> entry : configuredHeaders.entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
        String effectiveProtocolSetting = requestMode == PageFetcher.RequestMode.OKHTTP_HTTP1
                ? "http/1.1_only"
                : "h2_http/1.1_negotiated";
        // Traced once before the call; the values mirror the base client settings and the body
        // limit below.
        eventSink.trace("native_request_config",
                "transport", "cocos_okhttp_3.12.14",
                "method", "GET",
                "configuredHeaders", configuredHeaders,
                "headerScope", "application_config_not_wire_capture",
                "protocolSetting", effectiveProtocolSetting,
                "cookieSetting", "per_import_cookie_jar",
                "cacheEnabled", false,
                "connectTimeoutMs", 15_000,
                "readTimeoutMs", 15_000,
                "callTimeoutMs", 25_000,
                "maxRedirects", 5,
                "maxHtmlBytes", 8 * 1024 * 1024,
                "retryOnConnectionFailure", false);
        // Interceptor failures and timeouts surface from execute as IOExceptions.
        Call call = requestClient.newCall(requestBuilder.build());
        // try-with-resources closes the response, and with it the body stream, on every path.
        try (Response response = call.execute()) {
            // A redirect still returned here is one OkHttp did not follow, and it is treated as a
            // failure.
            if (response.isRedirect()) {
                throw new PageFetcher.FetchException("REDIRECT_NOT_FOLLOWED", "未能完成小红书页面跳转");
            }
            if (!response.isSuccessful()) {
                throw new PageFetcher.FetchException("HTTP_ERROR", "请求失败: HTTP " + response.code());
            }

            // body() may be null; an empty but present body still passes and yields empty HTML.
            ResponseBody body = response.body();
            if (body == null) {
                throw new PageFetcher.FetchException("EMPTY_RESPONSE", "小红书返回了空页面");
            }

            // Uses the Content-Type charset parameter, defaulting to UTF-8 when the header or the
            // parameter is missing.
            Charset charset = body.contentType() == null ? StandardCharsets.UTF_8 : body.contentType().charset(StandardCharsets.UTF_8);
            String html;
            try (InputStream responseStream = body.byteStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = responseStream.read(buffer)) != -1) {
                    // Comparing against the remaining room caps the body at 8,388,608 bytes; at
                    // 8,388,000 bytes stored, a 700-byte read exceeds the 608 left and fails with
                    // HTML_TOO_LARGE.
                    if (read > 8388608 - bytes.size()) {
                        throw new PageFetcher.FetchException("HTML_TOO_LARGE", "小红书返回的页面过大");
                    }
                    bytes.write(buffer, 0, read);
                }
                // Decoding once after all bytes are in keeps a multi-byte character split across
                // reads intact.
                html = new String(bytes.toByteArray(), charset);
            }
            // hopCount[0] - 1 is the index of the last hop, the one that produced this body.
            eventSink.trace("native_html_received", "hop", hopCount[0] - 1,
                    "finalUrl", response.request().url().url(), "protocolReported", response.protocol().toString(),
                    "charset", charset.name(), "htmlLength", html.length());
            // The URL of the request behind the final response, so it reflects any redirects
            // followed.
            return new PageFetcher.FetchResult(html, response.request().url().toString());
        } catch (PageFetcher.FetchException error) {
            // Rethrown as is so codes raised in the interceptor or above are not turned into
            // NETWORK_ERROR by the next handler.
            throw error;
        } catch (IOException error) {
            // Socket timeouts are InterruptedIOException subtypes and the call timeout cancels the
            // call, so either counts as a timeout.
            boolean timedOut = error instanceof InterruptedIOException || call.isCanceled();
            eventSink.trace("native_transport_failure", "errorClass", error.getClass().getSimpleName(),
                    "causeClass", error.getCause() == null ? "none" : error.getCause().getClass().getSimpleName(),
                    "callCancelled", call.isCanceled(), "timedOut", timedOut);
            if (timedOut) {
                throw new PageFetcher.FetchException("REQUEST_TIMEOUT", "小红书页面请求超时");
            }
            throw new PageFetcher.FetchException("NETWORK_ERROR", "小红书页面网络请求失败");
        }
    }
}
