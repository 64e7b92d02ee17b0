/*
 * Stand-in for the content servers (cdn1.studio.example, m.studio.example): a static file server.
 * It serves the files under the folder that the system property stubs.content names, stubs/data by
 * default, at their paths; 404 for what that folder lacks.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class ContentServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File root = new File(System.getProperty("stubs.content", "stubs/data"));
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            Stubs.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Stubs.send(exchange, 200, type == null ? "application/octet-stream" : type,
                Files.readAllBytes(file.toPath()));
    }
}
