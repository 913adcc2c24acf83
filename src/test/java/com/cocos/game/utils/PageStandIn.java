/*
 * Starts one page server per JVM and reads back what the game is sent. start() copies the saved
 * pages to a temp folder and launches the server as a separate java process on a random loopback
 * address. It records the folder in a system property, so later calls, including those made
 * through page(), reuse it. capture() diverts System.out into the shared OUT buffer. answers()
 * then polls that buffer while idling the Robolectric main looper, so capture() must run first or
 * answers() finds nothing.
 */
package com.cocos.game.utils;

import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** Test side: the page stand-in on a loopback address (one per JVM) and the script the game receives. */
final class PageStandIn {
    /**
     * Holds everything printed since capture() or since answers() last returned, because answers()
     * resets it on success.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Guards against wrapping System.out twice; a second wrapper would write each line into OUT
     * twice.
     */
    private static boolean capturing;

    /** Serves a copy of stubs/pageserver/pages (tests add their own pages to it) and points its hosts here. */
    static synchronized Path start() throws Exception {
        // The property acts as the once-per-JVM flag, and it is set only after a server has
        // reported that it is serving.
        String started = System.getProperty("test.pages.root");
        if (started != null) return Paths.get(started);
        Path root = Files.createTempDirectory("pages");
        Path saved = Paths.get("stubs/pageserver/pages");
        try (Stream<Path> files = Files.walk(saved)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(saved.relativize(file).toString());
                // Files.walk lists a directory before its contents, so each parent exists before a
                // file is copied into it.
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        String keys = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "keystore.p12").getPath();
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            // Its own JVM: the sandbox's security providers would break the server's TLS.
            String address = "127.0." + (1 + random.nextInt(250)) + "." + (2 + random.nextInt(250));
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dpageserver.stdin=true",
                    "-cp", "target/classes", "pageserver.PageServer", root.toString(), keys, address,
                    System.getProperty("jdk.net.hosts.file")).redirectErrorStream(true).start();
            // The first line of the child's merged output decides success; it is null if the child
            // exits without printing.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            if (line != null && line.startsWith("serving")) {
                // The server stays up for the rest of the test run and is destroyed when this JVM
                // exits.
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                break;
            }
            // Gives six attempts (0 to 5), then fails with the last line read.
            if (attempt == 5) throw new IllegalStateException("page server: " + line);
        }
        System.setProperty("test.pages.root", root.toString());
        return root;
    }

    /**
     * Writes or overwrites root/hostAndPath as UTF-8, starting the server first if needed.
     */
    static void page(String hostAndPath, String content) throws Exception {
        Path file = start().resolve(hostAndPath);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts capturing what the engine stand-in prints (the script the game receives stays off the log). */
    static synchronized void capture() {
        if (capturing) return;
        capturing = true;
        PrintStream original = System.out;
        System.setOut(new PrintStream(OUT, true) {
            @Override
            public void println(String line) {
                super.println(line);
                // Every line reaches OUT through super, while only non-[evalString] lines are
                // echoed to the console; other print methods are not overridden, so they reach OUT
                // only.
                if (!line.startsWith("[evalString]")) original.println(line);
            }
        });
    }

    /** The JSON texts passed to globalThis[callbackId], waiting (with the main looper run) until count arrived. */
    static List<JSONObject> answers(String callbackId, int count) throws Exception {
        String marker = "root[\"" + callbackId + "\"]";
        List<JSONObject> found = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper tasks so posted callbacks print before the buffer is
            // scanned.
            shadowOf(Looper.getMainLooper()).idle();
            // The whole buffer is rescanned on each pass, so results from earlier passes are
            // dropped.
            found.clear();
            for (String line : OUT.toString("UTF-8").split("\n")) {
                if (!line.startsWith("[evalString]") || !line.contains(marker)) continue;
                // Skips the 9 characters of "callback(". The first JSON value after it is a quoted
                // string holding JSON text, so callback("{\"a\":1}") yields {"a":1}.
                String argument = line.substring(line.lastIndexOf("callback(") + 9);
                found.add(new JSONObject((String) new JSONTokener(argument).nextValue()));
            }
            if (found.size() >= count) {
                // Returns once at least count answers exist, possibly more, and clears all
                // captured output, including lines meant for other callbacks.
                OUT.reset();
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    static JSONObject answer(String callbackId) throws Exception {
        return answers(callbackId, 1).get(0);
    }
}
