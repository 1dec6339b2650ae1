/*
 * Exposes methods the embedded web page calls for moving the window, login, remembered
 * credentials, folder choice and mod download. Login stores the session cookie and download token
 * in fields that install later reads, so install depends on an earlier successful login.
 * chooseModsDir sets the folder install uses, and install falls back to the default when none was
 * chosen. Network work runs on a worker thread through runAsync. Results come back on the JavaFX
 * thread as calls to window functions by name, each guarded so that a missing function is skipped.
 */
package net.braranor.installer;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * The Java object the page's JavaScript calls into.
 * Async methods report back by invoking globally-named JS functions (e.g., window.onLoginResult(...)).
 */
public class Bridge {

    private final WebEngine engine;
    private final Stage stage;
    private final ApiClient api;

    /**
     * Offset from the window's top-left corner to the pointer, set by startDrag and read by drag.
     */
    private double dragX, dragY;
    /**
     * Null until login succeeds; install passes downloadToken to downloadJar.
     */
    private String sessionCookie;
    private String downloadToken;
    private final AuthStore authStore = new AuthStore();
    /**
     * Null means the default folder from MinecraftPaths.
     */
    private Path minecraftDir;

    public Bridge(WebEngine engine, Stage stage, String baseUrl) {
        this.engine = engine;
        this.stage = stage;
        this.api = new ApiClient(baseUrl);
    }

    // ---------- Auth persistence ----------

    /** Returns saved credentials as a JSON-stringified object, or null if none exist. */
    public String getSavedCredentials() {
        // Read from disk on every call; gives null both when nothing is saved and when the file
        // can't be read.
        AuthStore.Credentials credentials = authStore.load();
        if (credentials == null) return null;
        return new JSONObject()
            .put("username", credentials.username)
            .put("password", credentials.password)
            .toString();
    }

    // ---------- Window controls ----------

    public void minimize() {
        Platform.runLater(() -> stage.setIconified(true));
    }

    public void close() {
        Platform.exit();
    }

    /** Called on mousedown over the custom title bar so it stands in for a real OS title bar. */
    public void startDrag(double screenX, double screenY) {
        // E.g. a pointer at screen x 500 over a window at x 420 gives dragX 80. Dragging to 600
        // then puts the window at 520, so the grab point stays under the pointer.
        dragX = screenX - stage.getX();
        dragY = screenY - stage.getY();
    }

    /** Sent repeatedly while the title bar is dragged. */
    public void drag(double screenX, double screenY) {
        stage.setX(screenX - dragX);
        stage.setY(screenY - dragY);
    }

    // ---------- Login ----------

    /** Logs in, fetches /me to confirm a real session, and reports back to the page. */
    public void login(String username, String password) {
        // Order matters: the fields are set before whoAmI, and credentials are saved only after
        // every network call has succeeded, so a failed login never overwrites the saved pair.
        runAsync(() -> {
            var result = api.login(username, password);
            sessionCookie = result.sessionCookie;
            downloadToken = result.downloadToken;
            var me = api.whoAmI(sessionCookie);
            // Save credentials for next time
            authStore.save(username, password);
            // me is null when /api/me answers 401, and it reaches the page as onLoginResult(null).
            return me;
        }, me -> callWithJson("onLoginResult", me), err -> callWithString("onLoginError", err.getMessage()));
    }

    // ---------- Install ----------

    /** Reports the default Minecraft folder, so the page can show it and let the user browse. */
    public String defaultModsDir() {
        return MinecraftPaths.defaultMinecraftDir().toString();
    }

    /** Lets the user pick a folder via a native dialog. The chosen .minecraft folder is stored. */
    public void chooseModsDir() {
        var chooser = new DirectoryChooser();
        chooser.setTitle("Choose your Minecraft folder");
        File dir = chooser.showDialog(stage);
        if (dir != null) {
            // Store the .minecraft folder, not the mods folder
            minecraftDir = dir.toPath();
            callWithString("onModsDirChosen", dir.getAbsolutePath());
        }
    }

    /** Downloads the chosen JAR into the mods folder, reporting progress as it goes. */
    public void install(String filename) {
        runAsync(() -> {
            // Place the JAR in the mods folder
            Path modsDir = MinecraftPaths.modsDir(minecraftDir).normalize();
            Path dest = modsDir.resolve(filename).normalize();
            if (!dest.startsWith(modsDir) || dest.equals(modsDir)) {
                throw new ApiClient.ApiException("Invalid file name: " + filename);
            }
            // Progress arrives on the worker thread, so each update is posted to the JavaFX thread
            // before the engine is touched; both numbers are inlined as JS literals.
            return api.downloadJar(downloadToken, filename, dest,
                (received, total) -> Platform.runLater(
                    () -> engine.executeScript("window.onProgress && window.onProgress(" + received + "," + total + ")")
                )
            );
        }, path -> callWithString("onInstallDone", path.toString()),
           err -> callWithString("onInstallError", err.getMessage()));
    }

    // ---------- Async helper ----------

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /** Runs {@code task} on a worker thread and delivers the outcome back on the JavaFX thread. */
    private <T> void runAsync(ThrowingSupplier<T> task, Consumer<T> onSuccess,
                              Consumer<Exception> onError) {
        // Each call starts its own named thread.
        new Thread(() -> {
            try {
                T result = task.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (Exception e) {
                // Checked and unchecked exceptions alike are passed to onError on the JavaFX
                // thread.
                Platform.runLater(() -> onError.accept(e));
            }
        }, "seoul-installer-worker").start();
    }

    private void callWithJson(String jsFn, JSONObject data) {
        // JSON object text is a valid JS literal, so it is spliced into the script as is; a null
        // object becomes JS null.
        String arg = (data == null) ? "null" : data.toString();
        engine.executeScript("window." + jsFn + " && window." + jsFn + "(" + arg + ")");
    }

    private void callWithString(String jsFn, String value) {
        // quote turns the value into a JSON string literal, so quotes or backslashes in messages
        // and paths stay inside the string.
        engine.executeScript("window." + jsFn + " && window." + jsFn + "(" + JSONObject.quote(value) + ")");
    }
}
