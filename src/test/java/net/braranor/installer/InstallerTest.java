/*
 * Runs end-to-end tests that open the real installer window on the JavaFX thread, drive its page
 * through JavaScript, and check both the page text and the files written under a temporary home
 * folder. One server with two JARs and one account serves all tests, and user.home and
 * installer.server are set before any window opens. Every page access goes through onFx, which
 * queues work on the FX thread and waits for it, while await polls because sign-in and downloads
 * finish later.
 */
package net.braranor.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/** Drives the installer's real window and page against the stand-in server, with a temporary home folder. */
class InstallerTest {

    /**
     * Holds 100,000 seeded random bytes, so the install can be checked byte for byte and against a
     * known progress total.
     */
    static final byte[] MOD = new byte[100_000];
    static Path home;
    static HttpServer server;
    Stage stage;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        home = Files.createTempDirectory("home");
        // Must precede any read of user.home; the saved credentials file then lands in this
        // folder, which the AuthStore test lists.
        System.setProperty("user.home", home.toString());
        Path jars = Files.createTempDirectory("jars");
        new Random(7).nextBytes(MOD);
        Files.write(jars.resolve("alpha.jar"), MOD);
        // A second JAR, so the file list is expected to hold two entries.
        Files.write(jars.resolve("beta.jar"), new byte[] {1, 2, 3});
        // Port 0 takes a free port, which is then read back for installer.server.
        server = StandInServer.start(0, jars, "alice:secret");
        System.setProperty("installer.server", "http://localhost:" + server.getAddress().getPort());
        // Platform.startup may run only once per JVM, hence here; without setImplicitExit(false),
        // closing a test's window could end the toolkit and break later tests.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void forgetCredentials() {
        // Each test starts signed out, since some tests leave credentials saved.
        new AuthStore().clear();
    }

    @AfterEach
    void closeWindow() throws Exception {
        // The stage must be closed on the FX thread; it is null when the test never called open().
        if (stage != null) onFx(() -> { stage.close(); return null; });
    }

    @Test
    void wrongPasswordShowsServerErrorAndSavesNothing() throws Exception {
        WebEngine page = open();
        signIn(page, "wrong");
        assertEquals("Wrong username or password.", awaitText(page, "error"));
        assertNull(new AuthStore().load());
    }

    @Test
    void signInShowsAccountAndInstallsJarIntoModsFolder() throws Exception {
        WebEngine page = open();
        assertEquals(MinecraftPaths.defaultMinecraftDir().toString(), run(page, "$('folder').textContent"));
        signIn(page, "secret");
        // The list only fills after sign-in succeeds and the server's two JARs are fetched.
        await(page, "$('files').options.length == 2");
        assertEquals("alice", run(page, "$('account').textContent"));
        assertEquals("secret", new AuthStore().load().password);

        run(page, "$('files').value = 'alpha.jar'; $('installButton').click()");
        Path installed = MinecraftPaths.modsDir(null).resolve("alpha.jar");
        assertEquals("Installed to " + installed, awaitText(page, "done"));
        // The progress value must reach the full 100,000 bytes.
        assertEquals(true, run(page, "$('progress').value == " + MOD.length));
        assertArrayEquals(MOD, Files.readAllBytes(installed));
    }

    @Test
    void nextStartSignsInWithSavedCredentials() throws Exception {
        new AuthStore().save("alice", "secret");
        // Nothing is typed, so the page must sign in from the saved pair alone.
        await(open(), "$('account').textContent == 'alice'");
    }

    @Test
    void draggingTitleBarMovesWindow() throws Exception {
        WebEngine page = open();
        double x = onFx(stage::getX), y = onFx(stage::getY);
        // A drag of 30 right and 40 down; move and up events go to document, not the title bar.
        run(page, "$('title').dispatchEvent(new MouseEvent('mousedown', {screenX: 100, screenY: 100}));"
                + "document.dispatchEvent(new MouseEvent('mousemove', {screenX: 130, screenY: 140}));"
                + "document.dispatchEvent(new MouseEvent('mouseup'))");
        // Offsets are whole numbers, so exact double equality holds.
        assertEquals(x + 30, onFx(stage::getX));
        assertEquals(y + 40, onFx(stage::getY));
    }

    @Test
    void installRejectsNameLeavingModsFolder() throws Exception {
        WebEngine page = open();
        // Calls the bridge directly, skipping the page's list, so the Java side alone must refuse
        // the climbing name.
        run(page, "bridge.install('../x.jar')");
        assertEquals("Invalid file name: ../x.jar", awaitText(page, "error"));
        assertFalse(Files.exists(MinecraftPaths.defaultMinecraftDir().resolve("x.jar")));
    }

    @Test
    void apiClientReportsServerRefusals() throws Exception {
        ApiClient api = new ApiClient(System.getProperty("installer.server"));
        Path dest = home.resolve("downloads/alpha.jar");
        // An unknown token is refused before any file lookup.
        Exception e = assertThrows(ApiClient.ApiException.class, () -> api.downloadJar("unknown", "alpha.jar", dest, null));
        assertTrue(e.getMessage().startsWith("Not signed in"));
        String token = api.login("alice", "secret").downloadToken;
        // With a valid token the request reaches the lookup, so a missing file gives 404 and
        // nothing is left at dest.
        e = assertThrows(ApiClient.ApiException.class, () -> api.downloadJar(token, "missing.jar", dest, null));
        assertEquals("Download failed (404)", e.getMessage());
        assertFalse(Files.exists(dest));
        assertNull(api.whoAmI("session=unknown"));
    }

    @Test
    void authStoreIgnoresUnreadableFileKeepsItPrivateAndClears() throws Exception {
        AuthStore store = new AuthStore();
        store.save("alice", "secret");
        Path saved;
        // The first regular file in the temporary home is taken as the saved credentials.
        try (var files = Files.list(home)) {
            saved = files.filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        Files.writeString(saved, "not json");
        // Needs a POSIX file system; elsewhere these permission calls throw
        // UnsupportedOperationException.
        Files.setPosixFilePermissions(saved, PosixFilePermissions.fromString("rw-r--r--"));
        assertNull(store.load());
        store.save("alice", "secret");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(saved)));
        store.clear();
        assertFalse(Files.exists(saved));
    }

    /** Opens the installer's window as the program does, once its page has started. */
    WebEngine open() throws Exception {
        WebEngine page = onFx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return ((WebView) stage.getScene().getRoot()).getEngine();
        });
        // window.bridge appears only after the load succeeds, so the page is usable once this
        // returns.
        await(page, "window.bridge");
        return page;
    }

    void signIn(WebEngine page, String password) throws Exception {
        // The password is placed inside single quotes as it stands, so it holds no quote or
        // backslash.
        run(page, "$('username').value = 'alice'; $('password').value = '" + password + "'; $('signIn').click()");
    }

    static Object run(WebEngine page, String script) throws Exception {
        return onFx(() -> page.executeScript(script));
    }

    /** Waits until {@code script} is true on the page. */
    static void await(WebEngine page, String script) throws Exception {
        // Polls every 100 ms up to 100 times, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            // The double negation turns any truthy value into a boolean, so non-empty text or an
            // object counts.
            if (Boolean.TRUE.equals(run(page, "!!(" + script + ")"))) return;
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + script);
    }

    /** Waits until the element {@code id} shows a text, and returns it. */
    static Object awaitText(WebEngine page, String id) throws Exception {
        // Empty textContent is falsy, so this waits until the element shows any text.
        await(page, "$('" + id + "').textContent");
        return run(page, "$('" + id + "').textContent");
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // get rethrows a failure wrapped in ExecutionException and gives up with TimeoutException
        // after ten seconds.
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
