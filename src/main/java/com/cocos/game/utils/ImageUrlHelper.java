/*
 * Rewrites image URLs into one fixed JPEG form on fixed CDN hosts. toImageUrl pulls a folder and
 * id out of the path and rebuilds the URL with the query imageView2/2/w/0/format/jpg. normalizeUrl
 * applies that rewrite only to matching http(s) hosts, and otherwise only replaces a resizing
 * imageView2 query. Both first turn a protocol-relative "//" URL into https, and both return the
 * input unchanged when no rule applies.
 */
package com.cocos.game.utils;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class ImageUrlHelper {
    static String toImageUrl(String url) {
        if (url == null || url.length() == 0) return "";
        String withScheme = addScheme(url);
        // Takes the single-URL branch when there is no "3http" marker or the string already starts
        // with http; the rules below are tried in order and the first match wins.
        if (!Pattern.compile("3http").matcher(withScheme).find() || Pattern.compile("^http").matcher(withScheme).find()) {
            Matcher matcher = Pattern.compile("/oss-sg/([a-zA-Z0-9_]+)/([a-zA-Z0-9]+)!").matcher(withScheme);
            if (matcher.find()) {
                String group = matcher.group(1);
                // Folders that are 32 lowercase hex characters or all digits skip this rewrite and
                // fall through to the later rules.
                if (!isImageKey(group)) {
                    return "https://sns-img-hw.xhscdn.com/oss-sg/" + group + "/" + matcher.group(2) + "?imageView2/2/w/0/format/jpg";
                }
            }
            Matcher matcher2 = Pattern.compile("/([a-zA-Z0-9_]+)/([a-zA-Z0-9]+)!").matcher(withScheme);
            if (matcher2.find()) {
                String group2 = matcher2.group(1);
                if (!isImageKey(group2)) {
                    return "https://sns-img-hw.xhscdn.com/" + group2 + "/" + matcher2.group(2) + "?imageView2/2/w/0/format/jpg";
                }
            }
            Matcher matcher3 = Pattern.compile("(notes_pre_post|spectrum|notes_uhdr)/([a-zA-Z0-9]+)").matcher(withScheme);
            if (matcher3.find()) {
                return "https://sns-img-hw.xhscdn.com/" + matcher3.group(1) + "/" + matcher3.group(2) + "?imageView2/2/w/0/format/jpg";
            }
            Matcher matcher4 = Pattern.compile("/([a-zA-Z0-9]+)!").matcher(withScheme);
            // The last rule keeps only the id before "!"; with no "!" the URL comes back as is.
            return matcher4.find() ? "https://ci.xiaohongshu.com/" + matcher4.group(1) + "?imageView2/2/w/0/format/jpg" : withScheme;
        }
        // Several URLs joined with a "3" before each "http" are converted one by one.
        StringBuilder sb = new StringBuilder();
        // The lookahead split keeps the marker on each part, so each later part is turned from
        // "3http" back into "http" before the recursive call.
        for (String part : withScheme.split("(?=3http)")) {
            sb.append(toImageUrl(part.replaceFirst("^3http", "http")));
        }
        return sb.toString();
    }

    private static boolean isImageKey(String str) {
        return Pattern.compile("^[a-f0-9]{32}$").matcher(str).find() || Pattern.compile("^\\d+$").matcher(str).find();
    }

    private static String addScheme(String str) {
        if (str == null) return "";
        return str.startsWith("//") ? "https:" + str : str;
    }

    static String normalizeUrl(String url) {
        String withScheme = addScheme(url);
        try {
            URI uri = new URI(withScheme);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Only http or https URLs without user info on the listed hosts go further; a parse
            // failure is caught below and also returns the input.
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getRawUserInfo() != null) return withScheme;
            if (!(host.equals("xhscdn.com") || host.endsWith(".xhscdn.com") || host.equals("ci.xiaohongshu.com"))) return withScheme;
            String rawPath = uri.getRawPath();
            if (rawPath != null) {
                if (Pattern.compile("/(?:notes_pre_post|spectrum|notes_uhdr)/[A-Za-z0-9]+![A-Za-z0-9_-]+$").matcher(rawPath).find() || Pattern.compile("!(?:nd|nc|h5)_[A-Za-z0-9_]+$", Pattern.CASE_INSENSITIVE).matcher(rawPath).find()) {
                    // The query is dropped for this rewrite, and the result is used only if
                    // toImageUrl actually changed the URL.
                    String imageUrl = toImageUrl(uri.getScheme() + "://" + uri.getRawAuthority() + rawPath);
                    if (!imageUrl.equals(uri.getScheme() + "://" + uri.getRawAuthority() + rawPath)) return imageUrl;
                }
            }
            // The fragment is split off so the query rewrite never touches it and it is
            // appended back unchanged.
            int hashIndex = withScheme.indexOf('#');
            String withoutFragment = hashIndex < 0 ? withScheme : withScheme.substring(0, hashIndex);
            String fragment = hashIndex >= 0 ? withScheme.substring(hashIndex) : "";
            Matcher matcher = Pattern.compile("([?&])imageView2/[12](?:/[A-Za-z0-9_.%-]+)*(?=&|$)").matcher(withoutFragment);
            // Only a mode-1 value or a positive /w/ or /h/ size is replaced, keeping the ? or &
            // separator: "?imageView2/2/w/540" becomes "?imageView2/2/w/0/format/jpg", while
            // "?imageView2/2/w/0/format/webp" is kept.
            if (matcher.find() && Pattern.compile("^[?&]imageView2/1(?:/|$)|/[wh]/[1-9][0-9]*(?:/|$)").matcher(matcher.group()).find()) {
                withoutFragment = withoutFragment.substring(0, matcher.start()) + matcher.group(1) + "imageView2/2/w/0/format/jpg" + withoutFragment.substring(matcher.end());
            }
            return withoutFragment + fragment;
        } catch (Exception unused) {
            return withScheme;
        }
    }
}
