package com.cocos.game.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Captures the script the app evaluates (the engine stand-in prints it) and reads the calls back as JSON. */
final class ScriptOutput {
    /**
     * Every line the app prints while this object is open lands here; nothing is echoed to the
     * console until close().
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream saved = System.out;

    ScriptOutput() {
        // Auto-flush makes each println reach the buffer at once, so calls() sees it on the next
        // read.
        System.setOut(new PrintStream(out, true));
    }

    void close() {
        System.setOut(saved);
    }

    /** The JSON of every call of function so far: the object argument, or a result's JSON text. */
    List<JSONObject> calls(String function) throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            int at = line.indexOf("r." + function + "(");
            if (at < 0) continue;
            // The offset 3 skips "r.", the name's trailing "(" and the dot before it; for "f" the
            // arguments begin 4 characters after the match. A line without ");})();" makes
            // substring throw.
            String args = line.substring(at + function.length() + 3, line.lastIndexOf(");})();"));
            // A non-object argument is taken from its first ,"{ onward as a JSON string literal;
            // wrapping it as {"v":...} lets the parser unescape it before the inner JSON is
            // parsed.
            calls.add(args.startsWith("{") ? new JSONObject(args)
                    : new JSONObject(new JSONObject("{\"v\":" + args.substring(args.indexOf(",\"{") + 1) + "}").getString("v")));
        }
        return calls;
    }

    /** Runs the main looper until function is called with key = value, for at most 60 s. */
    JSONObject await(String function, String key, String value) throws Exception {
        // 6000 rounds of 10 ms sleep give the 60 s bound, not counting the time idle() itself
        // takes.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject call : calls(function)) {
                // calls() rereads the whole buffer each round, so a matching call printed before
                // this wait began also ends it.
                if (value.equals(call.optString(key))) return call;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + function + " for " + value + ":\n" + out);
    }
}
