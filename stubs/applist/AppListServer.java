// Stands in for the app-list server that the "more apps" list (util.AdAppsLoader through
// util.ApiClient) is fetched from, which can't be had here. It serves GET /app_list as
// {"success":1,"app_list":[...]} with the entries of app_list.json beside this file ("${base}" in
// them becomes this server's address), and GET /icons/<name> from the icons folder beside it.
package applist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppListServer {

    /** Serves the data in stubs/applist, the working directory being the project root. */
    public static HttpServer start(int port) throws IOException {
        return start(new File("stubs/applist"), port);
    }

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(final File dataDir, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app_list", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                String apps = new String(Files.readAllBytes(new File(dataDir, "app_list.json").toPath()),
                        StandardCharsets.UTF_8).replace("${base}", base);
                send(exchange, 200, "application/json",
                        ("{\"success\":1,\"app_list\":" + apps + "}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icons/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only a plain file name inside icons/ is served.
                File icon = new File(new File(dataDir, "icons"), new File(exchange.getRequestURI().getPath()).getName());
                if (icon.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App list at http://127.0.0.1:" + server.getAddress().getPort() + "/app_list");
    }
}
