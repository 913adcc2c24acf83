// Stand-in for the share-page web servers (Douyin, Xiaohongshu), which can't be had here: an HTTPS
// server on port 443 of a loopback address that serves a folder of saved pages, one subfolder per
// host name (pages/<host>/<path>; a folder's page is its index.html). A saved page that starts
// with "HTTP/1.1 " carries its own status line and headers before a blank line (redirects, cookies);
// the header "Delay-Ms" holds the answer back that long and is not sent. A request that carries a
// Cookie header gets "<page>@cookie" where that file exists. Anything else missing is a 404.
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PageServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Usage: PageServer PAGES_DIR KEYSTORE.p12 [ADDRESS [HOSTS_FILE]]; the hosts file points the folder's host names at ADDRESS. */
    public static void main(String[] args) throws Exception {
        String address = args.length > 2 ? args[2] : "127.0.0.1";
        start(new File(args[0]), new File(args[1]), address);
        if (args.length > 3) writeHosts(new File(args[0]), address, new File(args[3]));
        System.out.println("serving " + args[0] + " on https://" + address + ":443");
        if (Boolean.getBoolean("pageserver.stdin")) {
            // Started by a test: stop when the test JVM goes away and its pipe closes.
            while (System.in.read() >= 0) continue;
            System.exit(0);
        }
    }

    private static HttpsServer start(File pages, File keystore, String address) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = pages.toPath().toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try {
                serve(root, exchange);
            } catch (Exception e) {
                System.out.println("[pageserver] " + e);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "PageServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static void writeHosts(File pages, String address, File hosts) throws Exception {
        StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : pages.list()) lines.append(address).append(' ').append(host).append('\n');
        Files.write(hosts.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(Path root, HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
        if (Files.isDirectory(file)) file = file.resolve("index.html");
        Path withCookie = Paths.get(file + "@cookie");
        if (exchange.getRequestHeaders().containsKey("Cookie") && Files.isRegularFile(withCookie)) file = withCookie;
        int status = 200;
        String body = "not found";
        if (host.isEmpty() || !file.startsWith(root.resolve(host)) || !Files.isRegularFile(file)) {
            status = 404;
        } else {
            body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        }
        if (body.startsWith("HTTP/1.1 ")) {
            int end = body.indexOf("\n\n");
            String[] head = body.substring(0, end < 0 ? body.length() : end).split("\n");
            body = end < 0 ? "" : body.substring(end + 2);
            status = Integer.parseInt(head[0].split(" ")[1]);
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                String name = head[i].substring(0, colon).trim();
                String value = head[i].substring(colon + 1).trim();
                if ("Delay-Ms".equalsIgnoreCase(name)) Thread.sleep(Long.parseLong(value));
                else exchange.getResponseHeaders().add(name, value);
            }
        }
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }
}
