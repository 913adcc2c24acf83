/*
 * Exercises the built-in bundle installer two ways: through AppActivity.prepareBuiltinBundle,
 * which answers with a JSON string, and directly through BuiltinBundleInstaller.prepare with an
 * asset opener that can serve an edited manifest. The first test follows one install: a fresh
 * install, reuse of an intact copy, a reinstall of a damaged one, and refusal once the package's
 * version code moves outside what the manifest accepts. The second test changes one manifest field
 * at a time and expects each check's own message.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;

import com.cocos.game.utils.BuiltinBundleInstaller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 7: the built-in bundle is installed from the app's assets, reused, and refused when its manifest says no. */
@RunWith(RobolectricTestRunner.class)
public class BuiltinBundleTest {
    private AppActivity activity;

    @Before
    public void start() {
        // A real activity supplies the assets, the files directory and the package info; the
        // static prepareBuiltinBundle call below is checked against this activity's files
        // directory.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void bundleIsInstalledOnceReusedAndRefusedOutsideItsAppVersions() throws Exception {
        JSONObject first = new JSONObject(AppActivity.prepareBuiltinBundle());
        assertTrue(first.getBoolean("success"));
        File remote = new File(first.getString("bundlePath"));
        // The directory name joins 1 with the answer's sha256, under filesDir/builtin-bundle. Both
        // sides are made canonical so that symlinks or relative steps cannot make equal paths
        // compare unequal.
        assertEquals(new File(activity.getFilesDir(), "builtin-bundle/1-" + first.getString("sha256") + "/remote").getCanonicalFile(), remote);
        assertTrue(new String(Files.readAllBytes(new File(remote, "cc.config.json").toPath()), StandardCharsets.UTF_8).contains("loadingScene"));

        // A second call keeps the installed copy; a damaged one is installed again.
        File mark = new File(remote, "mark");
        // mark is a file the bundle does not contain, so its survival or loss shows whether the
        // directory was kept or rebuilt.
        assertTrue(mark.createNewFile());
        assertEquals(first.toString(), AppActivity.prepareBuiltinBundle());
        assertTrue(mark.exists());
        Files.write(new File(remote, "index.js").toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        // Rewriting index.js makes the copy fail verification, so the answer is the same but mark
        // disappears, which shows the directory was installed again.
        assertEquals(first.toString(), AppActivity.prepareBuiltinBundle());
        assertFalse(mark.exists());

        // Raising the package's version code to 2 takes the app outside the manifest's accepted
        // range, so the answer becomes success false with the incompatibility message and no path.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        assertEquals("{\"success\":false,\"message\":\"内置 Bundle 清单或 App 版本不兼容\"}", AppActivity.prepareBuiltinBundle());
    }

    /** The installer's answer when the shipped manifest reads as EDITED. */
    private String prepareWith(java.util.function.UnaryOperator<String> edit) throws Exception {
        AssetManager assets = activity.getAssets();
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        try (InputStream in = assets.open("builtin-bundle/manifest.json")) {
            in.transferTo(manifest);
        }
        String edited = edit.apply(manifest.toString("UTF-8"));
        try {
            // Any path ending in manifest.json gets the edited text and every other path comes
            // from the real assets; the last argument is the version code the manifest is checked
            // against.
            return BuiltinBundleInstaller.prepare(path -> path.endsWith("manifest.json")
                ? new ByteArrayInputStream(edited.getBytes(StandardCharsets.UTF_8)) : assets.open(path), activity.getFilesDir(), 1).toString();
        } catch (Exception e) {
            // Refusals arrive as exceptions, so their messages are returned and compared as
            // strings, like a normal answer.
            return e.getMessage();
        }
    }

    @Test
    public void manifestChecksRefuseABundleThatDoesNotMatch() throws Exception {
        // The unedited manifest must pass, so each failure below can only come from its single
        // edit.
        assertTrue(prepareWith(m -> m).contains("\"success\":true"));
        assertEquals("内置 Bundle 清单或 App 版本不兼容", prepareWith(m -> m.replace("\"android\"", "\"ios\"")));
        assertEquals("内置 Bundle 清单或 App 版本不兼容", prepareWith(m -> m.replace("\"minAppVersionCode\": 1", "\"minAppVersionCode\": 2")));
        // A fractional bound fails a different check from an out-of-range bound and has its own
        // message.
        assertEquals("内置 Bundle App 版本必须为有效正整数", prepareWith(m -> m.replace("\"maxAppVersionCode\": 1", "\"maxAppVersionCode\": 1.5")));
        assertEquals("内置 Bundle 文件清单无效", prepareWith(m -> m.replace("remote/cc.config.json", "remote/config.json")));
        // A .. step that climbs out of remote/ is refused as a path escape.
        assertEquals("内置 Bundle 路径越界", prepareWith(m -> m.replace("remote/index.js", "remote/../index.js")));
        assertEquals("内置 Bundle 文件摘要无效", prepareWith(m -> m.replace("\"size\": 23", "\"size\": -1")));
        // A new bundle version is installed beside the old one from the zip, whose digest must match.
        assertEquals("内置 Bundle ZIP SHA-256 不匹配", prepareWith(m -> m.replace("\"bundleVersion\": 1", "\"bundleVersion\": 2")
            .replaceFirst("\"sha256\": \"[0-9a-f]", "\"sha256\": \"0")));
        // A manifest that is not parseable JSON yields the JSON parser's own message, which begins
        // "End of input".
        assertTrue(prepareWith(m -> "{").startsWith("End of input"));
    }
}
