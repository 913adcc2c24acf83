// Stand-in for the push-binding server behind https://push.example/pushMap/... (it can't be had
// here). It listens on loopback; a run or test points NetGo at it through the system property
// "pdisland.pushMapUrl". Each form post (param, systemParam) is checked and answered the way NetGo
// expects; failNext makes the next answers fail with HTTP 503.
package example.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushMapServer {
    public static final String PATH = "/pushMap/pdislandPush/bindPushMap";
    private static HttpServer server;
    private static int failures;
    private static final LinkedBlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    /** Starts the server (port 0 picks a free one) and returns the URL of the binding call. */
    public static synchronized String start(int port) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext(PATH, PushMapServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static synchronized void failNext(int count) {
        failures = count;
    }

    /** The next request received, as {"param":{...},"systemParam":{...}}, or null after the timeout. */
    public static String nextRequest(long timeoutMs) throws InterruptedException {
        return RECEIVED.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        String answer;
        try {
            JSONObject form = new JSONObject();
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), new JSONObject(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
                }
            }
            JSONObject param = form.optJSONObject("param");
            boolean valid = "POST".equals(exchange.getRequestMethod()) && param != null
                    && !param.optString("deviceToken").isEmpty() && param.optInt("androidType", -1) >= 0
                    && form.has("systemParam");
            boolean fail;
            synchronized (PushMapServer.class) {
                fail = failures > 0;
                if (fail) failures--;
            }
            System.out.println("[push-map] " + (fail ? "503 " : "") + "androidType=" + (param == null ? "" : param.opt("androidType"))
                    + " deviceToken=" + (param == null ? "" : param.optString("deviceToken"))
                    + " systemParam.deviceId=" + (form.has("systemParam") ? form.getJSONObject("systemParam").optString("deviceId") : ""));
            if (fail) {
                code = 503;
                answer = "{\"status\":{\"status_code\":503,\"status_reason\":\"unavailable\"}}";
            } else {
                RECEIVED.add(form.toString());
                answer = "{\"status\":{\"status_code\":" + (valid ? 0 : 1) + ",\"status_reason\":\"" + (valid ? "ok" : "bad request")
                        + "\"},\"result\":{\"isSuccess\":" + (valid ? 1 : 0) + "}}";
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"status\":{\"status_code\":1,\"status_reason\":\"malformed\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
