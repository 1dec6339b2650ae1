/*
 * Keeps one username and password pair as JSON in a dot-file in the user's home directory. save
 * replaces the file, load reads it back or gives null on any failure, and clear deletes it.
 */
package net.braranor.installer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;

/**
 * Persists the user's credentials between app launches so they don't have to log in every time.
 * Stored in plain text in the user's home folder, in a file that only the user may read
 * where the file system has POSIX permissions.
 */
public class AuthStore {

    /**
     * Resolved once from user.home at construction.
     */
    private final Path authFile;

    public AuthStore() {
        String home = System.getProperty("user.home");
        this.authFile = Paths.get(home, ".seoul-auth");
    }

    /** Saves the username and password to disk. */
    public void save(String username, String password) throws Exception {
        JSONObject json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        // On file systems without a POSIX view, such as Windows, the file keeps default
        // permissions.
        if (authFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // Created anew, so that a file saved earlier with wider permissions is replaced too
            Files.deleteIfExists(authFile);
            Files.createFile(authFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        // Written pretty-printed with a 4-space indent. writeString truncates an existing file, so
        // save always replaces and never appends.
        Files.writeString(authFile, json.toString(4), StandardCharsets.UTF_8);
    }

    /** Loads saved credentials, or returns null if none exist or they can't be read. */
    public Credentials load() {
        try {
            // A missing file is the normal first-run case.
            if (!Files.exists(authFile)) return null;
            String contents = Files.readString(authFile, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(contents);
            String username = json.getString("username");
            String password = json.getString("password");
            return new Credentials(username, password);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes any saved credentials. */
    public void clear() {
        // Failures are swallowed, so callers never have to handle deletion errors.
        try { Files.deleteIfExists(authFile); } catch (Exception ignored) {}
    }

    /**
     * Plain holder for the pair that load returns.
     */
    public static class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
