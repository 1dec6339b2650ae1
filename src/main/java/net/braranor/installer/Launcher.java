/*
 * Delegates straight to Main.main with the same arguments.
 */
package net.braranor.installer;

/**
 * Launcher class to start Seoul Client Installer.
 */
public class Launcher {

    public static void main(String[] args) {
        Main.main(args);
    }
}
