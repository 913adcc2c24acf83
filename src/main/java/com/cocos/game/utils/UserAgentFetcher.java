/*
 * Caches the WebView's default user-agent string in one shared instance, computing it on the first
 * call that finds no usable cached value.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The WebView's default user agent, read once.
 */
public final class UserAgentFetcher {
    private static final UserAgentFetcher INSTANCE = new UserAgentFetcher();
    private String userAgent;

    public static UserAgentFetcher getInstance() {
        return INSTANCE;
    }

    public synchronized String getUserAgent(Context context) {
        // An empty value is not treated as cached, so if both lookups give "" every later call
        // repeats them.
        if (userAgent == null || userAgent.isEmpty()) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                // Falls back to the JVM's http.agent property, or "" when that is unset.
                userAgent = System.getProperty("http.agent", "");
            }
        }
        return userAgent;
    }
}
