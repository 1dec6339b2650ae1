/*
 * Derives the game folder path from APPDATA or the home directory, and derives its mods subfolder
 * from that.
 */
package net.braranor.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Locates the user's Minecraft folder, defaulting to the standard official launcher location.
 */
public class MinecraftPaths {

    /** The default Minecraft folder: %APPDATA%/.minecraft, or ~/AppData/Roaming/.minecraft if APPDATA is unset. */
    public static Path defaultMinecraftDir() {
        String home = System.getProperty("user.home");
        String appData = System.getenv("APPDATA");
        // E.g. APPDATA set to C:\Users\x\AppData\Roaming yields that path plus .minecraft. The
        // fallback follows the Windows layout on every system.
        return Paths.get(appData != null ? appData : home + "/AppData/Roaming", ".minecraft");
    }

    /**
     * The mods folder inside {@code minecraftDir}, or inside the default Minecraft folder
     * when {@code minecraftDir} is null. The folder is created if missing.
     */
    public static Path modsDir(Path minecraftDir) throws IOException {
        Path dir = (minecraftDir != null ? minecraftDir : defaultMinecraftDir()).resolve("mods");
        // createDirectories does nothing when the folder exists and also builds missing parents,
        // so a chosen folder without mods gains one.
        Files.createDirectories(dir);
        return dir;
    }
}
