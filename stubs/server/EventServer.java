// Stand-in for the app's event server (event.example: /devapi/<code>/<call>/, api.example: /devapi/Data/...),
// which cannot be reached here. All it answers comes from the data folder:
//   <data>/<code>/event.json, version.json, <name>.json (module or data file), password, push.txt (written)
//   <data>/Data/<code>/Assets/... (files; "files" lists them), <data>/Data/<code>/Abstracts/...
// Run: java -Djdk.net.hosts.file=stubs/hosts stubs/server/EventServer.java <dataFolder> [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EventServer {
    private static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }

    public static HttpServer start(File dataDir, int port) throws IOException {
        Path data = dataDir.getCanonicalFile().toPath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/devapi/", ex -> {
            try {
                answer(ex, data, ex.getRequestURI().getPath().substring(8));
            } catch (Exception e) {
                send(ex, 500, e.toString().getBytes(), TEXT);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, Path data, String path) throws IOException {
        String[] p = path.split("/");
        Path dir = data.resolve(p[0]).normalize();
        if (p[0].equals("Data")) {
            file(ex, data.resolve("Data"), path.substring(5));
            return;
        }
        if (!dir.startsWith(data) || !Files.isDirectory(dir)) {
            send(ex, 404, new byte[0], null);
            return;
        }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] a = (kv + "=").split("=");
            q.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), URLDecoder.decode(a.length > 1 ? a[1] : "", StandardCharsets.UTF_8));
        }
        String call = p.length > 1 ? p[1] : "";
        if (call.equals("files")) {
            Path assets = data.resolve("Data/" + p[0] + "/Assets");
            String list = "";
            if (Files.isDirectory(assets)) try (Stream<Path> s = Files.walk(assets)) {
                list = s.filter(Files::isRegularFile).sorted()
                        .map(f -> "{\"url\":\"" + assets.relativize(f).toString().replace("\"", "\\\"") + "\"}")
                        .collect(Collectors.joining(","));
            }
            send(ex, 200, ("{\"files\":[" + list + "]}").getBytes(StandardCharsets.UTF_8), JSON);
        } else if (call.equals("authorize")) {
            Path pass = dir.resolve("password");
            boolean ok = Files.isRegularFile(pass) && Files.readString(pass).trim().equals(q.get("pass"));
            send(ex, 200, String.valueOf(ok).getBytes(), TEXT);
        } else if (call.equals("push")) {
            synchronized (EventServer.class) {
                Files.writeString(dir.resolve("push.txt"), q.get("token") + "\t" + q.get("channel") + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(ex, 200, "true".getBytes(), TEXT);
        } else {
            file(ex, dir, (call.isEmpty() ? "event" : call) + ".json");
        }
    }

    // a file below root, never outside it
    private static void file(HttpExchange ex, Path root, String rel) throws IOException {
        Path f = root.resolve(rel).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f))
            send(ex, 404, new byte[0], null);
        else
            send(ex, 200, Files.readAllBytes(f), rel.endsWith(".json") ? JSON : URLConnection.guessContentTypeFromName(rel));
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
