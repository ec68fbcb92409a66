// Stand-in for the college's service (the service/ and mobile-update/ parts of the production and
// the test server), which can't be had here. Run it as
//     java stubs/server/CollegeService.java <port> <data folder>
// It listens on 127.0.0.1 only and answers from the files of its data folder:
//     users.txt                    a line a user: username password roles
//     mobile-update/version.json   the web app's version, {"version": N}
//     mobile-update/android/       the web app, zipped on request as android.zip
//     webCache/<name>/             a web cache, zipped on request; its version in its version.json
// Device registrations are kept in memory; each change is printed on one line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CollegeService {

    /**
     * Captures only "key": "string" pairs, with backslash escapes kept in group 2; numbers,
     * booleans and nested values are skipped, so {"username":"john","platform":"android"} gives
     * two entries.
     */
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Allows letters, digits, underscores and hyphens only, so a name such as "../users" cannot
     * step out of the webCache folder.
     */
    private static final Pattern NAME = Pattern.compile("[\\w-]+");

    /**
     * Set once in main before the server starts; handlers read it from pool threads.
     */
    private static Path data;
    /**
     * Maps token to username; handlers run at once on the cached thread pool, hence a concurrent
     * map.
     */
    private static final Map<String, String> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[1]);
        // A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CollegeService::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0] + ", data " + data.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = query(exchange).getOrDefault("name", "");
            // An empty or disallowed name resolves to webCache/-, so the webCache routes can only
            // reach folders whose names pass NAME.
            Path cache = data.resolve("webCache").resolve(NAME.matcher(name).matches() ? name : "-");
            // Paths are matched exactly; a trailing slash or extra segment falls through to 404.
            switch (path) {
                case "/service/login/basicAuth": login(exchange); break;
                case "/service/device/register": register(exchange); break;
                case "/service/device/unregister": unregister(exchange); break;
                case "/mobile-update/version.json": sendFile(exchange, data.resolve("mobile-update/version.json")); break;
                case "/mobile-update/android.zip": sendZip(exchange, data.resolve("mobile-update/android")); break;
                case "/service/webCache/getCurrentVersion": sendFile(exchange, cache.resolve("version.json")); break;
                case "/service/webCache/download": sendZip(exchange, cache); break;
                default: send(exchange, 404, "not found");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, "error");
        } finally {
            // Closing in finally ends the exchange on every path, including after errors.
            exchange.close();
        }
    }

    private static void login(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            // A limit of 2 keeps colons in the password: "john:a:b" gives user "john" and password
            // "a:b"; text without a colon gives one part and never matches.
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (String line : Files.readAllLines(data.resolve("users.txt"))) {
                // Only lines with exactly three whitespace-separated fields can match, so blank
                // lines are passed over and a password containing spaces can never log in; the
                // first matching line wins.
                String[] user = line.trim().split("\\s+");
                if (user.length == 3 && credentials.length == 2 && user[0].equals(credentials[0]) && user[1].equals(credentials[1])) {
                    // The roles field goes into the JSON as it stands in users.txt.
                    send(exchange, 200, "{\"roles\": \"" + user[2] + "\"}");
                    return;
                }
            }
        }
        send(exchange, 401, "unauthorized");
    }

    private static void register(HttpExchange exchange) throws IOException {
        Map<String, String> body = body(exchange);
        if (!body.containsKey("username") || !body.containsKey("token")) {
            send(exchange, 400, "username and token wanted");
            return;
        }
        // Registering a token again replaces its username; platform is optional and prints as null
        // when missing.
        devices.put(body.get("token"), body.get("username"));
        System.out.println("registered " + body.get("token") + " for " + body.get("username") + " on " + body.get("platform"));
        send(exchange, 200, "{}");
    }

    private static void unregister(HttpExchange exchange) throws IOException {
        Map<String, String> body = body(exchange);
        if (!body.containsKey("token")) {
            send(exchange, 400, "token wanted");
            return;
        }
        // An unknown token removes nothing and prints no username, but is still answered with 200.
        String username = devices.remove(body.get("token"));
        System.out.println("unregistered " + body.get("token") + (username != null ? " of " + username : ""));
        send(exchange, 200, "{}");
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static void sendZip(HttpExchange exchange, Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            send(exchange, 404, "not found");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Sorting keeps the order of zip entries the same from one request to the next.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                // Entry names are relative to the folder with forward slashes, so
                // webCache/library/index.html becomes "index.html"; the whole zip is built in
                // memory first, so its length is known before the headers go out.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        send(exchange, 200, bytes.toByteArray());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // A request with no query gives an empty map.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            // A key without "=" maps to an empty string; a repeated key keeps its last value.
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static Map<String, String> body(HttpExchange exchange) throws IOException {
        Map<String, String> body = new HashMap<>();
        Matcher matcher = JSON_STRING.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            body.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return body;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        // For an empty body the length passed is 0, which HttpServer takes as a chunked body of
        // unknown length, so an empty file still goes out, as an empty chunked response.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
