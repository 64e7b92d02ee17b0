/*
 * Stand-in servers for the app's internet, started once per JVM by the tests and the start command:
 * plain HTTP on 80 and HTTPS on 443 of this machine, which stubs/hosts names for every server the app
 * talks to. The HTTPS key is the keystore that the build makes with keytool, which the JVM also trusts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts, once per JVM, an HTTP server on loopback port 80 and an HTTPS server on 443 keyed from
 * the trust store's keystore. Each routes the captcha, login and game sign-in paths to their
 * handlers and all other paths to the file server. The static helpers parse query strings, form
 * bodies and stubs/accounts.txt, and write responses for those handlers.
 */
public final class Stubs {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        String keystore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        SigninService signin = new SigninService();
        GameServer game = new GameServer();
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", new ContentServer());
            server.createContext("/GetValidataImgBySize", signin::captcha);
            server.createContext("/LoginXml", signin::login);
            server.createContext("/qqsm/QQSMApp/SAuth/Sauth", game);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        started = true;
    }

    /** The accounts of stubs/accounts.txt by login name: password, userID, userEmail, nickName. */
    static Map<String, String[]> accounts() throws IOException {
        Map<String, String[]> accounts = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] cells = line.trim().split("\\s+");
            // Skips lines that start with # or lack exactly five cells; a repeated login name
            // keeps its last line.
            if (!line.startsWith("#") && cells.length == 5) {
                accounts.put(cells[0], new String[] {cells[1], cells[2], cells[3], cells[4]});
            }
        }
        return accounts;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return fields(exchange.getRequestURI().getRawQuery());
    }

    /** The fields of a request's url-encoded form body, where the app sends its passwords. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        return fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> fields(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Stubs() {
    }
}
