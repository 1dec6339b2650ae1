/*
 * A stand-in for the client's server, for tries and tests, not the real one: it signs accounts in,
 * hands out download tokens and serves the JAR files of one folder. Sessions and tokens live in
 * memory only, so a restart revokes them.
 * Usage: StandInServer <port> <folder of JARs> <name:password>...
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public class StandInServer {

    private final Path jarDir;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Session id, and download token, to account name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private StandInServer(Path jarDir) {
        this.jarDir = jarDir.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Stand-in server listening on port " + args[0]);
    }

    /** Starts the server on {@code port} of this machine (0 for a free one); each account is "name:password". */
    public static HttpServer start(int port, Path jarDir, String... accounts) throws IOException {
        StandInServer stub = new StandInServer(jarDir);
        for (String account : accounts) {
            int colon = account.indexOf(':');
            stub.passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/login", stub::login);
        server.createContext("/api/token", stub::token);
        server.createContext("/api/me", stub::me);
        server.createContext("/download/", stub::download);
        server.start();
        return server;
    }

    private void login(HttpExchange ex) throws IOException {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = body.optString("username");
        if (!body.optString("password").equals(passwords.get(name))) {
            send(ex, 401, new JSONObject().put("error", "Wrong username or password."));
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, name);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        send(ex, 200, new JSONObject().put("username", name));
    }

    private void token(HttpExchange ex) throws IOException {
        String name = account(ex);
        if (name == null) return;
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        send(ex, 200, new JSONObject().put("token", token));
    }

    private void me(HttpExchange ex) throws IOException {
        String name = account(ex);
        if (name == null) return;
        try (Stream<Path> files = Files.list(jarDir)) {
            send(ex, 200, new JSONObject().put("username", name).put("files", files
                    .map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".jar")).sorted().toList()));
        }
    }

    private void download(HttpExchange ex) throws IOException {
        String authorization = String.valueOf(ex.getRequestHeaders().getFirst("authorization"));
        if (!tokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
            send(ex, 401, new JSONObject().put("error", "Not signed in."));
            return;
        }
        // The installer form-encodes the name
        String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/download/".length()), StandardCharsets.UTF_8);
        Path file = jarDir.resolve(name).normalize();
        if (!jarDir.equals(file.getParent()) || !Files.isRegularFile(file)) {
            send(ex, 404, new JSONObject().put("error", "No such file."));
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** The account of the request's session cookie; for an unknown session, answers 401 and returns null. */
    private String account(HttpExchange ex) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("cookie"));
        String name = sessions.get(cookie.replaceFirst("^session=", ""));
        if (name == null) send(ex, 401, new JSONObject().put("error", "Not signed in."));
        return name;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
