/*
 * Checks share links against two listed hosts, extracts the numeric note id, and finds and
 * validates a note inside a parsed JSON tree. findNoteObject walks the tree breadth-first,
 * reparsing string values as JSON, and uses validateImages, which relies on the depth-first URL
 * search in findImageUrl. Both searches queue through addCandidate, which caps each queue at 10000
 * entries.
 */
package com.cocos.game.utils;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

abstract class NoteParser {

    /**
     * Null and JSON null are never queued, and once a queue holds 10000 items further candidates
     * are silently dropped.
     */
    private static void addCandidate(ArrayDeque<Object> candidates, Object candidate) {
        if (candidate == null || candidate == JSONObject.NULL || candidates.size() >= 10000) return;
        candidates.addLast(candidate);
    }

    /**
     * Null, over 16384 characters, whitespace, a backslash or an unparsable URI gives false;
     * otherwise it needs https, no user info, the default or 443 port, and a host on a listed
     * domain or one of its subdomains.
     */
    static boolean isDouyinUrl(String value) {
        try {
            if (value == null || value.length() > 16384 || value.matches(".*[\\s\\\\].*")) return false;
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && host != null
                    && host.toLowerCase(Locale.US).matches(
                    "(?:[a-z0-9-]+\\.)*(?:douyin|iesdouyin)\\.com");
        } catch (Exception ignored) { return false; }
    }

    static boolean hasValidImages(JSONObject note) {
        return validateImages(note).isEmpty();
    }

    /**
     * The path check is case-insensitive: /login, /passport/login or below gives LOGIN_REQUIRED;
     * /captcha, /verify, /verification or below gives VERIFICATION_REQUIRED; /loginx or a parse
     * failure gives the empty string.
     */
    static String classifyBlockReason(String value) {
        try {
            String path = new URI(value).getPath();
            if (path.matches("(?i)^/(?:passport/)?login(?:/.*)?$")) return "LOGIN_REQUIRED";
            if (path.matches("(?i)^/(?:captcha|verify|verification)(?:/.*)?$"))
                return "VERIFICATION_REQUIRED";
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * For example a path of /share/video/123/?a=1 gives 123, while /video/123abc gives the empty
     * string, since the digits must end at /, ?, # or the end of the string.
     */
    static String extractNoteId(String value) {
        if (!isDouyinUrl(value)) return "";
        Matcher matcher = Pattern.compile(
                        "^https://[^/]+/(?:share/)?(?:note|video|slides)/(\\d+)/?(?:[?#]|$)",
                        Pattern.CASE_INSENSITIVE)
                .matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String findImageUrl(JSONObject image) {
        ArrayDeque<Object> candidates = new ArrayDeque<Object>();
        String[] urlKeys = {
                "original", "originalImage", "original_image", "originImage", "origin_image",
                "originalUrl", "original_url", "urlList", "url_list",
                "downloadUrlList", "download_url_list", "displayImage", "display_image", "url"
        };
        for (String key : urlKeys) addCandidate(candidates, image.opt(key));
        // Depth-first search over at most 200 candidates: a field's nested URLs go ahead of the
        // fields after it. Keys are listed by preference, so original-image fields win over
        // display URLs.
        for (int i = 0; i < 200 && !candidates.isEmpty(); i++) {
            Object current = candidates.removeFirst();
            // Only https: or scheme-relative // strings with a host qualify, so an http: URL is
            // passed over.
            if (current instanceof String && ((String) current)
                    .matches("(?i)^(?:https:)?//[^\\s/?#@]+/[^\\s]*")) {
                return (String) current;
            }
            // Nested objects are searched only through these four URL keys; children are pushed to
            // the front in reverse so they are tried in their own order before remaining siblings.
            ArrayDeque<Object> children = new ArrayDeque<Object>();
            if (current instanceof JSONObject) {
                String[] keys = {"urlList", "url_list", "urls", "url"};
                for (String key : keys) addCandidate(children, ((JSONObject) current).opt(key));
            } else if (current instanceof JSONArray) {
                JSONArray array = (JSONArray) current;
                for (int j = 0; j < array.length(); j++) addCandidate(children, array.opt(j));
            }
            while (!children.isEmpty()) candidates.addFirst(children.removeLast());
        }
        return "";
    }

    /**
     * Returns the code of the first failing check, or the empty string when the list is valid.
     */
    static String validateImages(JSONObject note) {
        JSONArray images = note.optJSONArray("images");
        if (images == null || images.length() == 0) return "images_empty";
        if (images.length() > 200) return "images_limit";
        // Without either count key the list length is used; for example 3 images with imageCount 4
        // gives image_count_mismatch.
        int imageCount = note.optInt("imageCount", note.optInt("image_count", images.length()));
        if (imageCount != images.length()) return "image_count_mismatch";
        Set<String> identities = new HashSet<String>();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image == null) return "image_invalid";
            String url = findImageUrl(image);
            if (url.isEmpty()) return "image_url_missing";
            // Without uri, imageId or image_id, the URL minus query and fragment is used, so
            // a.jpg?x=1 and a.jpg?x=2 count as duplicates.
            String identity = image.optString("uri", image.optString("imageId",
                    image.optString("image_id", url.split("[?#]", 2)[0])));
            if (!identities.add(identity)) return "images_duplicate";
        }
        return "";
    }

    /** 广度遍历 JSON 节点查找 id 匹配的笔记对象；优先返回图片有效者，否则返回备选对象（非纯视频优先）。*/
    static JSONObject findNoteObject(Object root, String noteId) {
        if (noteId.isEmpty() || root == null) return null;
        JSONObject fallback = null;
        ArrayDeque<Object> nodes = new ArrayDeque<Object>();
        nodes.add(root);
        // Visits at most 10000 nodes; strings are parsed as JSON so embedded documents are
        // searched too, and strings that fail to parse are skipped.
        for (int visited = 0; !nodes.isEmpty() && visited < 10000; visited++) {
            Object current = nodes.removeFirst();
            if (current instanceof String) {
                try { current = new JSONTokener((String) current).nextValue(); }
                catch (Exception ignored) { continue; }
            }
            if (current instanceof JSONObject) {
                JSONObject object = (JSONObject) current;
                String id = object.optString("aweme_id", object.optString("awemeId",
                        object.optString("id", "")));
                // The id comes from aweme_id, then awemeId, then id.
                if (noteId.equals(id) && (object.optJSONArray("images") != null
                        || object.optJSONObject("video") != null)) {
                    if (hasValidImages(object)) return object;
                    // A later match replaces the fallback only when the fallback is video-only and
                    // the new one is not.
                    if (fallback == null || isVideoOnly(fallback) && !isVideoOnly(object)) {
                        fallback = object;
                    }
                }
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) addCandidate(nodes, object.opt(keys.next()));
            } else if (current instanceof JSONArray) {
                JSONArray array = (JSONArray) current;
                for (int index = 0; index < array.length(); index++) {
                    addCandidate(nodes, array.opt(index));
                }
            }
        }
        return fallback;
    }

    static boolean isVideoOnly(JSONObject note) {
        JSONArray images = note.optJSONArray("images");
        return (images == null || images.length() == 0) && note.optJSONObject("video") != null;
    }
}
