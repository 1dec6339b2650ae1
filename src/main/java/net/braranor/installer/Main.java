/*
 * Shows the installer as a frameless 480 by 560 window whose WebView loads the bundled index.html;
 * after each successful load it puts the Bridge on the page as window.bridge and then calls the
 * page's start().
 */
package net.braranor.installer;

import javafx.application.Application;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import netscape.javascript.JSObject;

/**
 * The installer's frameless window: a WebView showing the page, which calls into {@link Bridge}.
 * The server's address is the system property {@code installer.server}.
 */
public class Main extends Application {

    /** Kept here: the page holds the bridge only weakly, and a collected bridge ignores every call. */
    private Bridge bridge;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        WebView view = new WebView();
        WebEngine engine = view.getEngine();
        // Without the property, the server is localhost on port 8080.
        bridge = new Bridge(engine, stage, System.getProperty("installer.server", "http://localhost:8080"));
        // Added before load() so the SUCCEEDED change cannot be missed; a reload injects the
        // bridge again and calls start() again.
        engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                ((JSObject) engine.executeScript("window")).setMember("bridge", bridge);
                engine.executeScript("start()");
            }
        });
        engine.load(Main.class.getResource("index.html").toExternalForm());
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(new Scene(view, 480, 560));
        stage.show();
    }
}
