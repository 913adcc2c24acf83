package com.cocos.game.utils;

import g6.a0_2;
import g6.b0_2;
import g6.e_2;
import g6.l_2;
import g6.m_2;
import g6.q_2;
import g6.s_2;
import g6.v_2;
import g6.y_2;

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
    static final class ManagedCookieJar implements m_2 {
        private final Map<String, l_2> cookies = new LinkedHashMap<>();
        private final PageFetcher.TraceListener eventSink;

        ManagedCookieJar(PageFetcher.TraceListener eventSink) {
            this.eventSink = eventSink;
        }

        private void evictExpired() {
            long now = System.currentTimeMillis();
            Iterator iterator = cookies.values().iterator();
            while (iterator.hasNext()) {
                if (((l_2) iterator.next()).d() <= now)
                    iterator.remove();
            }
        }

        @Override
        public synchronized void a(s_2 url, List list) {
            evictExpired();
            for (l_2 cookie : (List<l_2>) list) {
                // The key joins the cookie's f(), b() and m() values with newline separators, so a
                // cookie with the same key replaces the earlier one.
                String key = cookie.f() + "\n" + cookie.b() + "\n" + cookie.m();
                // The old entry is removed before the put so a replacement moves to the end of
                // insertion order. An already expired cookie just deletes it.
                cookies.remove(key);
                if (cookie.d() > System.currentTimeMillis())
                    cookies.put(key, cookie);
            }
            while (cookies.size() > 128)
                cookies.remove(cookies.keySet().iterator().next());
            eventSink.trace("native_cookie_store", "responseUrl", url.D(),
                    "managedCookieStoreCount", cookies.size());
        }

        @Override
        public synchronized List b(s_2 url) {
            evictExpired();
            List<l_2> matches = new ArrayList<>();
            for (l_2 cookie : cookies.values()) {
                if (cookie.e(url))
                    matches.add(cookie);
            }
            // Cookies with longer m() values come first.
            Collections.sort(matches, (left, right) ->
                    Integer.compare(right.m().length(), left.m().length()));
            return matches;
        }

        synchronized int cookieCount() {
            evictExpired();
            return cookies.size();
        }
    }

    private static final v_2 client = new v_2.b_2()
            .f(15, TimeUnit.SECONDS)
            .n(15, TimeUnit.SECONDS)
            .e(25_000, TimeUnit.MILLISECONDS)
            .j(true)
            .k(true)
            .o(false)
            .d(null)
            .c();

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
        s_2 initialUrl = s_2.q(linkText);
        if (initialUrl == null) {
            throw new PageFetcher.FetchException("INVALID_URL", "没有找到有效的 http/https 链接");
        }

        ManagedCookieJar importCookies = new ManagedCookieJar(eventSink);
        // An array is used so the interceptor lambda can change the count. It is shared across
        // every hop of this one call.
        final int[] redirectCount = {0};
        v_2.b_2 builder = client.s()
                .g(importCookies);
        if (requestMode == PageFetcher.RequestMode.OKHTTP_HTTP1) {
            builder.m(Collections.singletonList(g6.w_2.HTTP_1_1));
        }
        // Runs once per hop, so every redirect is counted and traced.
        builder.b(chain -> {
                    // Hops are numbered from zero. Hop 5 throws after reading a redirect, and hop
                    // 6 or later throws before sending, so at most five redirects are followed.
                    int hop = redirectCount[0]++;
                    if (hop > 5) {
                        throw new PageFetcher.FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
                    }
                    y_2 request = chain.c();
                    long startedAt = System.nanoTime();
                    eventSink.trace("native_http_start", "hop", hop,
                            "url", request.h().D(), "redirectVisibility", "each_hop",
                            "requestCookieNames", parseCookieNames(request.c("Cookie")),
                            "managedCookieStoreCount", importCookies.cookieCount(),
                            "acceptEncoding", request.c("Accept-Encoding"),
                            "headerScope", "okhttp_network_interceptor_not_wire_capture");
                    a0_2 response = chain.b(request);
                    // Any exception here closes the response before it is rethrown, so a failed
                    // hop does not hold its connection.
                    try {
                        Map observedHeaders = new LinkedHashMap<>();
                        for (String headerName : new String[] {
                                "content-type", "content-encoding", "content-length",
                                "server", "cache-control", "age", "vary", "via",
                                "x-cache", "x-cache-status"
                        }) {
                            String value = response.h(headerName);
                            if (value != null) {
                                observedHeaders.put(headerName, value.substring(0,
                                        Math.min(160, value.length())));
                            }
                        }
                        List observedSetCookieNames = new ArrayList<>();
                        List<String> setCookieHeaders = response.k("Set-Cookie");
                        for (String setCookie : setCookieHeaders) {
                            // Only the name=value part before the first semicolon is parsed, so
                            // attributes are never reported as names.
                            observedSetCookieNames.addAll(parseCookieNames(setCookie.split(";", 2)[0]));
                            if (observedSetCookieNames.size() >= 16) break;
                        }
                        q_2 handshake = response.f();
                        eventSink.trace("native_http_response", "hop", hop, "status", response.e(),
                                "elapsedMs", (System.nanoTime() - startedAt) / 1_000_000L,
                                "responseUrl", request.h().D(), "protocolReported", response.t().toString(),
                                "tlsVersion", handshake == null ? "none" : handshake.d().c(),
                                "cipherSuite", handshake == null ? "none" : handshake.a().d(),
                                "hasSetCookie", !setCookieHeaders.isEmpty(),
                                "setCookieCount", setCookieHeaders.size());
                        eventSink.trace("native_response_headers", "hop", hop,
                                "responseHeaders", observedHeaders,
                                "setCookieNames", observedSetCookieNames,
                                "protocolReported", response.t().toString(),
                                "finalUrlKnown", true,
                                "responseUrl", request.h().D());
                        if (response.n()) {
                            String location = response.h("Location");
                            if (location == null || location.isEmpty()) {
                                throw new PageFetcher.FetchException("REDIRECT_LOCATION_MISSING", "重定向失败: Location 为空");
                            }
                            s_2 redirectUrl = request.h().A(location);
                            if (redirectUrl == null) {
                                throw new PageFetcher.FetchException("REDIRECT_INVALID_URL", "重定向地址无效");
                            }
                            eventSink.trace("native_http_redirect", "hop", hop, "status", response.e(),
                                    "target", redirectUrl.D());
                            if (hop == 5) {
                                throw new PageFetcher.FetchException("TOO_MANY_REDIRECTS", "重定向次数过多");
                            }
                        } else if (!response.p()) {
                            throw new PageFetcher.FetchException("HTTP_ERROR", "请求失败: HTTP " + response.e());
                        }
                        return response;
                    } catch (Throwable error) {
                        response.close();
                        throw error;
                    }
                });
        // This derived client shares the base client's settings but uses its own cookie jar,
        // interceptor and protocol list, so imports do not share cookies.
        v_2 requestClient = builder.c();
        y_2.a_2 requestBuilder = new y_2.a_2()
                .h(initialUrl)
                .c();
        Map<String, String> configuredHeaders = PageFetcher.defaultHeaders(headerMaterial);
        for (Map.Entry<String, String> entry : configuredHeaders.entrySet()) {
            requestBuilder.d(entry.getKey(), entry.getValue());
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
        e_2 call = requestClient.t(requestBuilder.b());
        try (a0_2 response = call.execute()) {
            // A redirect that reaches here was not followed, so it is reported instead of being
            // read as the page.
            if (response.n()) {
                throw new PageFetcher.FetchException("REDIRECT_NOT_FOLLOWED", "未能完成小红书页面跳转");
            }
            if (!response.p()) {
                throw new PageFetcher.FetchException("HTTP_ERROR", "请求失败: HTTP " + response.e());
            }

            b0_2 body = response.a();
            if (body == null) {
                throw new PageFetcher.FetchException("EMPTY_RESPONSE", "小红书返回了空页面");
            }

            // UTF-8 is used when the body declares no charset or an unusable one.
            Charset charset = body.e() == null ? StandardCharsets.UTF_8 : body.e().a(StandardCharsets.UTF_8);
            String html;
            try (InputStream responseStream = body.a();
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
                    "finalUrl", response.w().h().D(), "protocolReported", response.t().toString(),
                    "charset", charset.name(), "htmlLength", html.length());
            return new PageFetcher.FetchResult(html, response.w().h().toString());
        } catch (PageFetcher.FetchException error) {
            // Failures already classified are rethrown unchanged so the IOException handler below
            // does not rewrap them.
            throw error;
        } catch (IOException error) {
            // A cancelled call is treated as a timeout too, since the call timeout ends the call
            // that way.
            boolean timedOut = error instanceof InterruptedIOException || call.T();
            eventSink.trace("native_transport_failure", "errorClass", error.getClass().getSimpleName(),
                    "causeClass", error.getCause() == null ? "none" : error.getCause().getClass().getSimpleName(),
                    "callCancelled", call.T(), "timedOut", timedOut);
            if (timedOut) {
                throw new PageFetcher.FetchException("REQUEST_TIMEOUT", "小红书页面请求超时");
            }
            throw new PageFetcher.FetchException("NETWORK_ERROR", "小红书页面网络请求失败");
        }
    }
}
