/*
 * Wraps one HttpClient around a server base URL for a three-step flow. login posts JSON
 * credentials, keeps the name=value part of the returned session cookie, and immediately trades
 * that cookie for a download token at /api/token. whoAmI checks a session cookie against /api/me,
 * and downloadJar sends the token as a bearer header and streams the file to disk. Non-200 replies
 * become ApiException, using the server's JSON error field when safeJson can parse one. Every call
 * blocks its thread, which is why Bridge runs them on a worker thread.
 */
package net.braranor.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Talks to the Seoul Client server (login, token exchange and jar download) over
 * HTTP(S) using Java's built-in HttpClient.
 */
public class ApiClient {

    /**
     * Immutable pair returned by login: the cookie to send on later session calls, and the token
     * that downloadJar needs as its bearer credential.
     */
    public static class LoginResult {
        public final String sessionCookie;
        public final String downloadToken;

        public LoginResult(String sessionCookie, String downloadToken) {
            this.sessionCookie = sessionCookie;
            this.downloadToken = downloadToken;
        }
    }

    /**
     * Unchecked, so it can pass out of lambdas; Bridge forwards its message to the page.
     */
    public static class ApiException extends RuntimeException {
        public ApiException(String message) { super(message); }
    }

    /** Invoked repeatedly while a download is in progress. {@code total} may be -1 if unknown. */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(long received, long total);
    }

    /**
     * One client shared by every request made through this instance.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Prefix for every endpoint, joined by plain string concatenation, e.g. base plus
     * "/api/login".
     */
    private final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public LoginResult login(String username, String password) throws IOException, InterruptedException {
        JSONObject body = new JSONObject().put("username", username).put("password", password);
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/api/login"))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // The body is read as a string before the status check, so the error field can be pulled
        // from it on failure.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        JSONObject parsed = safeJson(res.body());
        // Only exactly 200 counts as success. A 401 with body {"error":"Bad password"} throws with
        // that text, and a 500 with no JSON throws "Login failed (500)".
        if (res.statusCode() != 200) {
            throw new ApiException(parsed.optString("error", "Login failed (" + res.statusCode() + ")"));
        }
        // Only the first Set-Cookie header is used, and a 200 reply without one is treated as a
        // failure.
        String setCookie = res.headers().firstValue("set-cookie")
                .orElseThrow(() -> new ApiException("Login succeeded but no session was issued."));
        // Keep only the name=value part of the cookie, dropping its attributes
        String cookie = setCookie.split(";")[0];

        // Login is not complete until the token exchange also succeeds, so a failure there
        // surfaces from login itself.
        String downloadToken = exchangeForDownloadToken(cookie);
        return new LoginResult(cookie, downloadToken);
    }

    private String exchangeForDownloadToken(String cookie) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/api/token"))
                .header("cookie", cookie)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        JSONObject parsed = safeJson(res.body());
        if (res.statusCode() != 200) {
            throw new ApiException(parsed.optString("error", "Could not get a download token (" + res.statusCode() + ")"));
        }
        // getString throws a JSONException, not an ApiException, if a 200 reply lacks a string
        // token field.
        return parsed.getString("token");
    }

    /** Returns null if the server rejects the session (401). */
    public JSONObject whoAmI(String sessionCookie) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/api/me"))
                .header("cookie", sessionCookie)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // 401 is the one status that maps to null instead of an exception; other non-200 statuses
        // throw without reading the body.
        if (res.statusCode() == 401) return null;
        if (res.statusCode() != 200) {
            throw new ApiException("Could not verify account (" + res.statusCode() + ")");
        }
        return safeJson(res.body());
    }

    public Path downloadJar(String token, String filename, Path destPath, ProgressListener listener)
            throws IOException, InterruptedException {
        // The filename is form-encoded as a single path segment, so "my mod.jar" becomes
        // "my+mod.jar" and a slash becomes %2F.
        String encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/download/" + encoded))
                .header("authorization", "Bearer " + token)
                .GET()
                .build();
        // Opening the body as a stream keeps large files out of memory.
        HttpResponse<InputStream> res = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // On an error reply the unread stream is closed before throwing.
        if (res.statusCode() != 200) res.body().close();
        if (res.statusCode() == 401) throw new ApiException("Not signed in -- your token may have been revoked.");
        if (res.statusCode() != 200) throw new ApiException("Download failed (" + res.statusCode() + ")");

        // -1 when the server sends no Content-Length; the listener receives it unchanged.
        long total = res.headers().firstValueAsLong("content-length").orElse(-1);
        // Needs a destPath with a parent directory; missing parents are created.
        Files.createDirectories(destPath.getParent());
        // An existing file at destPath is truncated and overwritten. Both streams close even if
        // reading or the listener throws, which can leave a partial file.
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(destPath)) {
            byte[] buf = new byte[8192];
            long received = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                received += n;
                // Runs on the calling thread after every chunk with the running byte count, e.g.
                // 8192, then 16384, and so on up to total.
                if (listener != null) listener.onProgress(received, total);
            }
        }
        return destPath;
    }

    private JSONObject safeJson(String body) {
        // Null, blank and non-JSON bodies all yield an empty object, so callers fall back to their
        // optString defaults instead of hitting a parse exception.
        try { return new JSONObject(body == null || body.isBlank() ? "{}" : body); }
        catch (Exception e) { return new JSONObject(); }
    }
}
