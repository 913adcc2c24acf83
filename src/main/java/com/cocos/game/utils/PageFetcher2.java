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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

abstract class PageFetcher2 {
    /**
     * A per-import cookie store capped at 128 entries. When full, the oldest inserted cookies are
     * dropped first.
     */
    static final class ManagedCookieJar implements CookieJar {
        private final Map<String, Cookie> cookies = new LinkedHashMap<>();
        private final PageFetcher.TraceListener eventSink;

        ManagedCookieJar(PageFetcher.TraceListener eventSink) {
            this.eventSink = eventSink;
        }

        private void evictExpired() {
            long now = System.currentTimeMillis();
            Iterator iterator = cookies.values().iterator();
            while (iterator.hasNext()) {
                if (((Cookie) iterator.next()).expiresAt() <= now)
                    iterator.remove();
            }
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List list) {
            evictExpired();
            for (Cookie cookie : (List<Cookie>) list) {
                // The key joins the cookie's name, domain and path with newline separators, so a
                // cookie with the same key replaces the earlier one.
                String key = cookie.name() + "\n" + cookie.domain() + "\n" + cookie.path();
                // The old entry is removed before the put so a replacement moves to the end of
                // insertion order. An already expired cookie just deletes it.
                cookies.remove(key);
                if (cookie.expiresAt() > System.currentTimeMillis())
                    cookies.put(key, cookie);
            }
            while (cookies.size() > 128)
                cookies.remove(cookies.keySet().iterator().next());
            eventSink.trace("native_cookie_store", "responseUrl", url.url(),
                    "managedCookieStoreCount", cookies.size());
        }

        @Override
        public synchronized List loadForRequest(HttpUrl url) {
            evictExpired();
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

        synchronized int cookieCount() {
            evictExpired();
            return cookies.size();
        }
    }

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
     * At most 16 names are returned, and only those matching a plain token pattern up to 64
     * characters, so trace output stays bounded.
     */
    private static List parseCookieNames(String cookieHeader) {
        List names = new ArrayList<>();
        if (cookieHeader == null) return names;
        for (String part : cookieHeader.split(";")) {
            int separator = part.indexOf('=');
            if (separator <= 0) continue;
            String name = part.substring(0, separator).trim();
            if (name.matches("[A-Za-z0-9_.-]{1,64}")) names.add(name);
            if (names.size() >= 16) break;
        }
        return names;
    }

    static PageFetcher.FetchResult fetchHtml(String linkText, String headerMaterial, PageFetcher.RequestMode requestMode, PageFetcher.TraceListener eventSink)
            throws PageFetcher.FetchException {
        HttpUrl initialUrl = HttpUrl.parse(linkText);
        if (initialUrl == null) {
            throw new PageFetcher.FetchException("INVALID_URL", "没有找到有效的 http/https 链接");
        }

        ManagedCookieJar importCookies = new ManagedCookieJar(eventSink);
        // An array is used so the interceptor lambda can change the count. It is shared across
        // every hop of this one call.
        final int[] redirectCount = {0};
        OkHttpClient.Builder builder = client.newBuilder()
                .cookieJar(importCookies);
        if (requestMode == PageFetcher.RequestMode.OKHTTP_HTTP1) {
            builder.protocols(Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        }
        // Runs once per hop, so every redirect is counted and traced.
        builder.addNetworkInterceptor(chain -> {
                    // Hops are numbered from zero. Hop 5 throws after reading a redirect, and hop
                    // 6 or later throws before sending, so at most five redirects are followed.
                    int hop = redirectCount[0]++;
                    if (hop > 5) {
                        throw new PageFetcher.FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
                    }
                    Request request = chain.request();
                    long startedAt = System.nanoTime();
                    eventSink.trace("native_http_start", "hop", hop,
                            "url", request.url().url(), "redirectVisibility", "each_hop",
                            "requestCookieNames", parseCookieNames(request.header("Cookie")),
                            "managedCookieStoreCount", importCookies.cookieCount(),
                            "acceptEncoding", request.header("Accept-Encoding"),
                            "headerScope", "okhttp_network_interceptor_not_wire_capture");
                    Response response = chain.proceed(request);
                    // Any exception here closes the response before it is rethrown, so a failed
                    // hop does not hold its connection.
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
                            // Only the name=value part before the first semicolon is parsed, so
                            // attributes are never reported as names.
                            observedSetCookieNames.addAll(parseCookieNames(setCookie.split(";", 2)[0]));
                            if (observedSetCookieNames.size() >= 16) break;
                        }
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
                        if (response.isRedirect()) {
                            String location = response.header("Location");
                            if (location == null || location.isEmpty()) {
                                throw new PageFetcher.FetchException("REDIRECT_LOCATION_MISSING", "重定向失败: Location 为空");
                            }
                            HttpUrl redirectUrl = request.url().resolve(location);
                            if (redirectUrl == null) {
                                throw new PageFetcher.FetchException("REDIRECT_INVALID_URL", "重定向地址无效");
                            }
                            eventSink.trace("native_http_redirect", "hop", hop, "status", response.code(),
                                    "target", redirectUrl.url());
                            if (hop == 5) {
                                throw new PageFetcher.FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
                            }
                        } else if (!response.isSuccessful()) {
                            throw new PageFetcher.FetchException("HTTP_ERROR", "请求失败: HTTP " + response.code());
                        }
                        return response;
                    } catch (Throwable error) {
                        response.close();
                        throw error;
                    }
                });
        // This derived client shares the base client's settings but uses its own cookie jar,
        // interceptor and protocol list, so imports do not share cookies.
        OkHttpClient requestClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(initialUrl)
                .get();
        Map<String, String> configuredHeaders = PageFetcher.defaultHeaders(headerMaterial);
        for (Map.Entry<String, String> entry : configuredHeaders.entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
        String effectiveProtocolSetting = requestMode == PageFetcher.RequestMode.OKHTTP_HTTP1
                ? "http/1.1_only"
                : "h2_http/1.1_negotiated";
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
        Call call = requestClient.newCall(requestBuilder.build());
        try (Response response = call.execute()) {
            // A redirect that reaches here was not followed, so it is reported instead of being
            // read as the page.
            if (response.isRedirect()) {
                throw new PageFetcher.FetchException("REDIRECT_NOT_FOLLOWED", "未能完成小红书页面跳转");
            }
            if (!response.isSuccessful()) {
                throw new PageFetcher.FetchException("HTTP_ERROR", "请求失败: HTTP " + response.code());
            }

            ResponseBody body = response.body();
            if (body == null) {
                throw new PageFetcher.FetchException("EMPTY_RESPONSE", "小红书返回了空页面");
            }

            // UTF-8 is used when the body declares no charset or an unusable one.
            Charset charset = body.contentType() == null ? StandardCharsets.UTF_8 : body.contentType().charset(StandardCharsets.UTF_8);
            String html;
            try (InputStream responseStream = body.byteStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = responseStream.read(buffer)) != -1) {
                    // The check runs before writing, so the buffer never grows past 8 MiB. The
                    // subtraction form cannot overflow.
                    if (read > 8388608 - bytes.size()) {
                        throw new PageFetcher.FetchException("HTML_TOO_LARGE", "小红书返回的页面过大");
                    }
                    bytes.write(buffer, 0, read);
                }
                html = new String(bytes.toByteArray(), charset);
            }
            // The counter was incremented once per hop, so the final hop's index is one less than
            // the count.
            eventSink.trace("native_html_received", "hop", redirectCount[0] - 1,
                    "finalUrl", response.request().url().url(), "protocolReported", response.protocol().toString(),
                    "charset", charset.name(), "htmlLength", html.length());
            return new PageFetcher.FetchResult(html, response.request().url().toString());
        } catch (PageFetcher.FetchException error) {
            // Failures already classified are rethrown unchanged so the IOException handler below
            // does not rewrap them.
            throw error;
        } catch (IOException error) {
            // A cancelled call is treated as a timeout too, since the call timeout ends the call
            // that way.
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
