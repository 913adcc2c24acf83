/*
 * Tests DouyinGet's asynchronous note parsing from URL to reply. Each test starts a parse for a
 * URL and callback id, then reads the JSON reply that PageStandIn returns for that id. PageStandIn
 * is started and set to capture once for the class, and single tests give it extra pages with
 * PageStandIn.page, as a path and the raw body to answer with. The checks cover successful replies
 * (final URL, work id, image count, the render_data string and data_source), error codes for bad
 * links and redirects, cancellation by callback id, the order in which embedded page scripts are
 * preferred, and NoteParser's static lookup and validation helpers, called directly.
 */
package com.cocos.game.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DouyinGetTest {
    /**
     * Note URL prefix; tests append a numeric work id to it.
     */
    private static final String NOTE = "https://www.douyin.com/note/";

    @BeforeClass
    public static void pages() throws Exception {
        // Run once for the class before any test, so every parse below goes through PageStandIn.
        PageStandIn.start();
        PageStandIn.capture();
    }

    /**
     * Starts the parse, then returns the reply read back under the same callback id.
     */
    private static JSONObject parse(String url, String callbackId) throws Exception {
        DouyinGet.get_douyin_data_from_url_async(url, callbackId);
        return PageStandIn.answer(callbackId);
    }

    @Test
    public void shareLinksGiveTheNoteData() throws Exception {
        // The link sits inside share text among other words, an address-like token and a date-like
        // pair; the parse must pick out the link, reach the note page and report the work id found
        // there.
        JSONObject first = parse("3.14 复制打开抖音，看看【海边】 https://v.douyin.com/iAbCdEf/ a@b.cn 01/02", "dyOne");
        assertTrue(first.getBoolean("success"));
        // The final URL is the note page the link led to, with its query string kept.
        assertEquals(NOTE + "7301000000000000001?previous_page=app_code_link", first.getString("final_url"));
        assertEquals("7301000000000000001", first.getString("matchedWorkId"));
        // Three images are expected, and render_data is itself a JSON string, whose third image
        // has the uri checked here.
        assertEquals(3, first.getInt("expectedImageCount"));
        assertEquals("tos-img/a3", new JSONObject(first.getString("render_data")).getJSONArray("images")
                .getJSONObject(2).getString("uri"));
        JSONObject second = parse(NOTE + "7301000000000000002", "dyTwo");
        // A direct note URL is answered from the window router data, and data_source names that
        // source.
        assertEquals("android_http_WINDOW_ROUTER_DATA", second.getString("data_source"));
        assertEquals(2, second.getInt("expectedImageCount"));
        assertEquals("7301000000000000002", new JSONObject(second.getString("render_data")).getString("aweme_id"));
    }

    @Test
    public void pagesWithoutDataFallBackToTheSharePageAndThenTheSession() throws Exception {
        // For these ids the reply succeeds with the share page for the same id as its final URL,
        // not the note page asked for.
        JSONObject shared = parse(NOTE + "7301000000000000003", "dyShare");
        assertTrue(shared.getBoolean("success"));
        assertEquals("https://www.iesdouyin.com/share/note/7301000000000000003/", shared.getString("final_url"));
        JSONObject session = parse(NOTE + "7301000000000000004", "dySession");
        assertTrue(session.getBoolean("success"));
        // The second id is also answered with its share page URL, and with one image.
        assertEquals(1, session.getInt("expectedImageCount"));
        assertEquals("https://www.iesdouyin.com/share/note/7301000000000000004/", session.getString("final_url"));
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        // Each bad input maps to one code: a host outside the accepted set or plain http gives
        // INVALID_URL, a video path gives UNSUPPORTED_MEDIA, and the remaining links give
        // WORK_MISMATCH, TOO_MANY_REDIRECTS or WORK_UNAVAILABLE.
        assertEquals("INVALID_URL", parse("https://www.example.com/note/7301000000000000001", "dyBad").getString("errorCode"));
        assertEquals("INVALID_URL", parse("http://www.douyin.com/note/7301000000000000001", "dyPlain").getString("errorCode"));
        assertEquals("UNSUPPORTED_MEDIA", parse("https://www.douyin.com/video/7301000000000000005", "dyVideo").getString("errorCode"));
        assertEquals("WORK_MISMATCH", parse(NOTE + "7301000000000000006", "dyOther").getString("errorCode"));
        assertEquals("TOO_MANY_REDIRECTS", parse("https://v.douyin.com/iLoop/", "dyLoop").getString("errorCode"));
        assertEquals("WORK_UNAVAILABLE", parse(NOTE + "7301000000000000099", "dyGone").getString("errorCode"));
        // The raw answer is a status line, a Location header and a blank line; a short link that
        // redirects off the accepted hosts gives INVALID_REDIRECT.
        PageStandIn.page("v.douyin.com/iAway", "HTTP/1.1 302 Found\nLocation: https://www.example.com/note/1\n\n");
        assertEquals("INVALID_REDIRECT", parse("https://v.douyin.com/iAway", "dyAway").getString("errorCode"));
    }

    @Test
    public void cancelStopsASlowPage() throws Exception {
        DouyinGet.get_douyin_data_from_url_async(NOTE + "7301000000000000007", "dySlow");
        // Cancelled right after the start; a reply still arrives under the same id, with CANCELLED
        // and without render_data.
        DouyinGet.cancel_douyin_parse("dySlow");
        JSONObject cancelled = PageStandIn.answer("dySlow");
        assertEquals("CANCELLED", cancelled.getString("errorCode"));
        assertFalse(cancelled.has("render_data"));
        // Two parses run under one callback id and both answer, in either order, so the successful
        // reply is told apart by its success flag.
        DouyinGet.get_douyin_data_from_url_async(NOTE + "7301000000000000007", "dyAgain");
        DouyinGet.get_douyin_data_from_url_async(NOTE + "7301000000000000002", "dyAgain");
        List<JSONObject> both = PageStandIn.answers("dyAgain", 2);
        JSONObject replaced = both.get(0).getBoolean("success") ? both.get(1) : both.get(0);
        JSONObject kept = both.get(0).getBoolean("success") ? both.get(0) : both.get(1);
        // The earlier request, for the 007 page, is cancelled, and the later one is kept, shown by
        // its work id.
        assertEquals("CANCELLED", replaced.getString("errorCode"));
        assertEquals("7301000000000000002", kept.getString("matchedWorkId"));
    }

    /**
     * Builds a JSON script tag; the id is passed with its own quotes, so single-quoted and
     * double-quoted ids can both be tried.
     */
    private static String script(String id, String payload) {
        return "<script id=" + id + " type=\"application/json\">" + payload + "</script>\n";
    }

    /**
     * Builds a note under item with the given id and image entries u0, u1 and so on, each with a
     * uri and one HTTPS image URL; note("1", 2) has two entries.
     */
    private static String note(String id, int images) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < images; i++) {
            list.append(i == 0 ? "" : ",").append("{\"uri\":\"u").append(i)
                    .append("\",\"url_list\":[\"https://p3.douyinpic.com/u").append(i).append(".jpeg\"]}");
        }
        return "{\"item\":{\"aweme_id\":\"" + id + "\",\"images\":[" + list + "]}}";
    }

    @Test
    public void pageDataIsDecodedAndTakenInPriorityOrder() throws Exception {
        String id = "7302000000000000001";
        // Three scripts hold the same note with 1, 2 and 3 images; the URL-encoded RENDER_DATA one
        // must win, so its value is URL-decoded before parsing and the count is 3.
        PageStandIn.page("www.douyin.com/note/" + id, script("'SIGI_STATE'", note(id, 1))
                + script("\"__NEXT_DATA__\"", note(id, 2)) + script("\"RENDER_DATA\"",
                java.net.URLEncoder.encode(note(id, 3), "UTF-8")));
        JSONObject render = parse(NOTE + id, "dyRender");
        assertEquals("android_http_RENDER_DATA", render.getString("data_source"));
        assertEquals(3, render.getInt("expectedImageCount"));
        id = "7302000000000000002";
        // __NEXT_DATA__ is escaped with &quot;, __ROUTER_DATA__ is a JSON script, and
        // window._ROUTER_DATA is an inline assignment ending in a semicolon; the inline one, with
        // 4 images, wins.
        PageStandIn.page("www.douyin.com/note/" + id, script("\"__NEXT_DATA__\"", note(id, 2).replace("\"", "&quot;"))
                + script("\"__ROUTER_DATA__\"", note(id, 3)) + "<script>window._ROUTER_DATA = " + note(id, 4) + ";</script>");
        JSONObject router = parse(NOTE + id, "dyRouter");
        assertEquals("android_http_WINDOW_ROUTER_DATA", router.getString("data_source"));
        assertEquals(4, router.getInt("expectedImageCount"));
        id = "7302000000000000003";
        // With SIGI_STATE holding no note, the reply comes from __NEXT_DATA__, so its &quot;
        // entities are decoded before parsing; data_source is the script name after android_http_.
        PageStandIn.page("www.douyin.com/note/" + id, script("\"__NEXT_DATA__\"", note(id, 2).replace("\"", "&quot;"))
                + script("\"SIGI_STATE\"", "{\"other\":1}"));
        JSONObject entities = parse(NOTE + id, "dyEntities");
        assertEquals("android_http___NEXT_DATA__", entities.getString("data_source"));
        assertEquals(2, entities.getInt("expectedImageCount"));
    }

    @Test
    public void noteLookupAndImageChecks() throws Exception {
        // The root mixes a note with id 2, a video-only object with id 1, and a string field
        // holding the id 1 note as JSON text; the lookup parses that string and returns the image
        // note, not the video-only object that shares its id.
        JSONObject valid = new JSONObject(note("1", 2)).getJSONObject("item");
        JSONObject videoOnly = new JSONObject("{\"awemeId\":\"1\",\"video\":{}}");
        JSONArray root = new JSONArray().put(new JSONObject(note("2", 1))).put(videoOnly)
                .put(new JSONObject().put("embedded", new JSONObject().put("x", valid).toString()));
        assertEquals(valid.toString(), NoteParser.findNoteObject(root, "1").toString());
        // An empty id finds nothing.
        assertNull(NoteParser.findNoteObject(root, ""));
        JSONObject noUrls = new JSONObject("{\"id\":\"3\",\"images\":[{\"uri\":\"a\",\"url_list\":[\"ftp://x/y\"]}]}");
        // put changes videoOnly in place, so its id is now 3; with no usable image URL for id 3 a
        // result is still returned, and validateImages then names the problem.
        JSONObject fallback = NoteParser.findNoteObject(new JSONArray().put(videoOnly.put("awemeId", "3")).put(noUrls), "3");
        assertNotNull(fallback);
        assertEquals("image_url_missing", NoteParser.validateImages(fallback));
        // validateImages returns a reason code, or an empty string when the images pass; no
        // images, a declared imageCount of 3 against two images, and the same image twice each
        // give their own code.
        assertEquals("images_empty", NoteParser.validateImages(new JSONObject("{\"images\":[]}")));
        assertEquals("image_count_mismatch", NoteParser.validateImages(new JSONObject(valid.toString()).put("imageCount", 3)));
        JSONArray twice = new JSONArray().put(valid.getJSONArray("images").get(0)).put(valid.getJSONArray("images").get(0));
        assertEquals("images_duplicate", NoteParser.validateImages(new JSONObject().put("images", twice)));
        // A displayImage urlList holding a protocol-relative URL passes.
        assertEquals("", NoteParser.validateImages(new JSONObject("{\"images\":[{\"displayImage\":{\"urlList\":[\"//p3.douyinpic.com/a\"]}}]}")));
        // Nested originals come before the display URL: two originals behind one display URL are two images.
        assertEquals("", NoteParser.validateImages(new JSONObject("{images:[{original:{url_list:['https://p3.douyinpic.com/o1']},"
                + "url:'https://p3.douyinpic.com/d'},{original:{url_list:['https://p3.douyinpic.com/o2']},url:'https://p3.douyinpic.com/d'}]}")));
        // Host matching is exact: a host that only ends with the same name is refused, and so is
        // one with an explicit port.
        assertFalse(NoteParser.isDouyinUrl("https://evildouyin.com/note/1"));
        assertFalse(NoteParser.isDouyinUrl("https://www.douyin.com:8443/note/1"));
        // The id is taken from a share slides path, with the trailing slash and query left out.
        assertEquals("7", NoteParser.extractNoteId("https://www.iesdouyin.com/share/slides/7/?x=1"));
    }
}
