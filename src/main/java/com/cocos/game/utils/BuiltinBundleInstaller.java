/*
 * Installs a "remote" game bundle shipped as assets into a directory under root named by version
 * and digest, doing the work only when that directory does not already match the manifest. prepare
 * validates builtin-bundle/manifest.json against the app version. If files differ, it copies
 * remote.zip to a .part file, checks its digest, extracts listed entries into a .staging
 * directory, verifies them and renames staging into place. Paths pass through validatePath and
 * child, and copy caps every read.
 */
package com.cocos.game.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class BuiltinBundleInstaller {
    /**
     * Supplies streams by asset path; prepare opens "builtin-bundle/manifest.json" and
     * "builtin-bundle/remote.zip" through it.
     */
    public interface Assets { InputStream open(String path) throws IOException; }
    private static final String PREFIX = "builtin-bundle/";
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes, applied to each file, to the summed sizes and to the
     * copied ZIP.
     */
    private static final long MAX_BYTES = 256L * 1024L * 1024L;

    private BuiltinBundleInstaller() {}

    public static synchronized JSONObject prepare(Assets assets, File root, int appVersion) throws Exception {
        JSONObject manifest;
        try (InputStream in = assets.open(PREFIX + "manifest.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, 4L * 1024L * 1024L);
            manifest = new JSONObject(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        }
        long bundleVersion = manifest.getLong("bundleVersion");
        String sha256 = manifest.getString("sha256");
        long minVersion = appVersionField(manifest, "minAppVersionCode");
        // Without maxAppVersionCode, the upper bound is 9,007,199,254,740,991, the same cap used
        // for bundleVersion and in appVersionField.
        long maxVersion = manifest.has("maxAppVersionCode") ? appVersionField(manifest, "maxAppVersionCode") : 9_007_199_254_740_991L;
        // Any mismatch throws; e.g. minAppVersionCode 10 with no max accepts appVersion 10 and
        // above but rejects 9.
        if (manifest.getInt("schemaVersion") != 1 || !"android".equals(manifest.getString("platform")) || !"production".equals(manifest.getString("environment")) || !"remote".equals(manifest.getString("bundleName")) || bundleVersion <= 0L || bundleVersion > 9_007_199_254_740_991L || !sha256.matches("[a-f0-9]{64}") || minVersion <= 0L || maxVersion < minVersion || appVersion < minVersion || appVersion > maxVersion) throw new IOException("内置 Bundle 清单或 App 版本不兼容");
        JSONObject files = manifest.getJSONObject("files");
        // "remote/cc.config.json" must be listed because validateConfig reads it after install.
        if (files.length() < 2 || files.length() > 20_000 || !files.has("remote/cc.config.json")) throw new IOException("内置 Bundle 文件清单无效");
        Iterator<String> keys = files.keys();
        long total = 0L;
        while (keys.hasNext()) {
            String path = keys.next();
            validatePath(path);
            JSONObject entry = files.getJSONObject(path);
            long size = entry.getLong("size");
            if (size < 0L || size > MAX_BYTES || !entry.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("内置 Bundle 文件摘要无效");
            // Each size is already capped, so the running total cannot overflow; e.g. two 200 MiB
            // files pass individually but their 400 MiB total throws.
            total += size;
            if (total > MAX_BYTES) throw new IOException("内置 Bundle 超过大小上限");
        }
        File parent = new File(root, "builtin-bundle"); mkdir(parent);
        // Because the name is "<version>-<sha256>", a changed manifest gets a fresh directory and
        // an unchanged one is reused.
        File finalDir = new File(parent, bundleVersion + "-" + sha256);
        File staging = new File(parent, bundleVersion + "-" + sha256 + ".staging");
        File zip = new File(parent, sha256 + ".zip.part");
        if (!verify(finalDir, files)) {
            // Any existing staging directory is removed so extraction starts empty.
            delete(staging); mkdir(staging);
            try {
                try (InputStream in = assets.open(PREFIX + "remote.zip"); OutputStream out = new BufferedOutputStream(new FileOutputStream(zip))) {
                    copy(in, out, MAX_BYTES);
                }
                // This digest covers the whole ZIP, separate from the per-file digests that verify
                // checks.
                if (!sha256.equals(hash(zip))) throw new IOException("内置 Bundle ZIP SHA-256 不匹配");
                extract(zip, staging, files);
                if (!verify(staging, files)) throw new IOException("内置 Bundle 解压校验失败");
                validateConfig(staging);
                // An outdated finalDir is removed first so renameTo has no existing target.
                delete(finalDir);
                if (!staging.renameTo(finalDir)) throw new IOException("内置 Bundle 目录启用失败");
            } finally {
                delete(staging);
                if (zip.exists() && !zip.delete()) zip.deleteOnExit();
            }
        }
        // Runs on every call, including when an existing directory was reused.
        validateConfig(finalDir);
        return new JSONObject()
                .put("success", true)
                .put("bundleName", "remote")
                .put("bundleVersion", bundleVersion)
                .put("sha256", sha256)
                .put("bundlePath", new File(finalDir, "remote").getCanonicalPath());
    }

    private static void extract(File zip, File dir, JSONObject files) throws Exception {
        Set<String> seen = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                String name = e.getName();
                if (name.startsWith("__MACOSX/") || name.equals("__MACOSX/")) continue;
                if (e.isDirectory()) {
                    if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                    // A bare "remote" directory entry is allowed even though validatePath needs a
                    // "remote/" prefix; directory entries are never created, because each file
                    // creates its own parents.
                    if (!name.equals("remote")) validatePath(name);
                    continue;
                }
                validatePath(name);
                // Each file must be listed and appear once; seen.add returns false on a duplicate.
                if (!files.has(name) || !seen.add(name)) throw new IOException("ZIP 含未登记或重复文件");
                File out = child(dir, name); mkdir(out.getParentFile());
                // Copy is limited to the declared size, so an oversized entry fails here;
                // undersized ones fail later in verify.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) { copy(in, os, files.getJSONObject(name).getLong("size")); }
            }
        }
        // Each listed path is added at most once, so equal counts mean no listed file is missing.
        if (seen.size() != files.length()) throw new IOException("ZIP 文件不完整");
    }

    private static boolean verify(File dir, JSONObject files) throws Exception {
        if (!dir.isDirectory()) return false;
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String path = keys.next(); File file = child(dir, path); JSONObject entry = files.getJSONObject(path);
            // Failures return false instead of throwing, so prepare treats the directory as not
            // installed.
            if (!file.isFile() || file.length() != entry.getLong("size") || !hash(file).equals(entry.getString("sha256"))) return false;
        }
        return true;
    }

    private static void validateConfig(File dir) throws Exception {
        File cfg = child(dir, "remote/cc.config.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(cfg)) { copy(in, out, 4L * 1024L * 1024L); }
        JSONObject json = new JSONObject(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        if (!"remote".equals(json.getString("name")) || json.optJSONArray("deps") == null || json.getJSONArray("deps").length() != 0) throw new IOException("内置 Bundle 名称或依赖无效");
        boolean loading = false; Iterator<String> k = json.getJSONObject("scenes").keys();
        while (k.hasNext()) if (k.next().endsWith("/loadingScene.scene")) loading = true;
        if (!loading) throw new IOException("内置 Bundle 缺少 loadingScene");
        // With hasPreloadScript set, index.jsc must exist when encrypted is true, and index.js
        // otherwise.
        if (json.optBoolean("hasPreloadScript") && !child(dir, json.optBoolean("encrypted") ? "remote/index.jsc" : "remote/index.js").isFile()) throw new IOException("内置 Bundle 缺少入口脚本");
    }

    private static File child(File dir, String rel) throws IOException {
        File out = new File(dir, rel);
        String base = dir.getCanonicalPath(), path = out.getCanonicalPath();
        // The canonical path must lie strictly inside dir; e.g. "remote/../../x" resolves outside
        // and throws.
        if (!path.startsWith(base + File.separator)) throw new IOException("内置 Bundle 路径越界");
        return out;
    }
    private static void validatePath(String path) throws IOException {
        if (!path.startsWith("remote/") || path.contains("\\") || path.contains("\0")) throw new IOException("内置 Bundle 路径非法");
        // The -1 limit keeps trailing empty segments, so "remote/" and "remote//a" fail, as do "."
        // and "..".
        for (String part : path.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("内置 Bundle 路径越界");
    }
    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] b = new byte[65536]; long total = 0L;
        // With limit 100, a 150-byte stream throws on the read that passes 100; chunks read before
        // it are already written.
        for (int n; (n = in.read(b)) != -1;) { total += n; if (total > limit) throw new IOException("内置 Bundle 文件超过声明大小"); out.write(b, 0, n); }
    }
    private static long appVersionField(JSONObject manifest, String name) throws Exception {
        Object value = manifest.get(name);
        if (!(value instanceof Number)) throw new IOException("内置 Bundle App 版本必须为正整数");
        Number number = (Number) value;
        // Accepts only finite whole numbers within the bound; 12.5 and 0 fail, while 12.0 returns
        // 12.
        double asDouble = number.doubleValue();
        if (Double.isNaN(asDouble) || Double.isInfinite(asDouble)
                || asDouble != Math.floor(asDouble) || asDouble <= 0d
                || asDouble > 9_007_199_254_740_991d) {
            throw new IOException("内置 Bundle App 版本必须为有效正整数");
        }
        return number.longValue();
    }
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1;) {
                digest.update(b, 0, n);
            }
        }

        StringBuilder out = new StringBuilder();
        for (byte v : digest.digest()) {
            // Two lowercase hex digits per byte match the lowercase pattern required of manifest
            // digests.
            out.append(String.format("%02x", v & 0xFF));
        }
        return out.toString();
    }
    private static void mkdir(File dir) throws IOException { if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("内置 Bundle 目录创建失败"); }
    /**
     * Children are deleted before their directory; a missing file is a no-op and any failed delete
     * throws.
     */
    private static void delete(File file) throws IOException { if (file.exists()) { File[] kids = file.listFiles(); if (kids != null) for (File kid : kids) delete(kid); if (!file.delete()) throw new IOException("内置 Bundle 临时文件清理失败"); } }
}
