package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1:
 * POST /api.php is the licence server that yz.local posts its forms to. apk_qr answers the app's
 * info from a data file (its lines joined with <|>); login, trial, unbind and heartbeat are always
 * refused, as a licence server's stand-in must.
 * GET /<file> serves a file from a folder, such as the online dialog's JSON config for MxDialog.
 */
public class StubServer {
    private final HttpServer server;
    private final Path appInfo;
    private final Path docs;

    public StubServer(Path appInfo, Path docs) throws IOException {
        this.appInfo = appInfo;
        this.docs = docs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to end with "/", as local's host. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/api.php")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, api(form(body)));
            return;
        }
        Path file = docs.resolve(path.substring(1)).normalize();
        if (exchange.getRequestMethod().equals("GET") && file.startsWith(docs) && Files.isRegularFile(file)) {
            reply(exchange, 200, Files.readString(file));
        } else {
            reply(exchange, 404, "Not Found");
        }
    }

    private String api(Map<String, String> form) throws IOException {
        switch (form.getOrDefault("name", "")) {
            case "apk_qr":
                List<String> fields = Files.readAllLines(appInfo, StandardCharsets.UTF_8);
                return String.join("<|>", fields);
            case "apk_login":
                return "卡号不存在或已失效";
            case "apk_sy":
                return "试用已结束";
            case "apk_jb":
                return "解绑失败：卡号未绑定本设备";
            case "apk_z":
                return "-1";
            default:
                return "未知请求";
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
