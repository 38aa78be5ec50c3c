// Stand-in for NeoForge's FMLPaths: folders under the server's working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    /** The server's working directory, set by the stand-in server before it loads a mod. */
    public static Path gameDir = Path.of("");

    public Path get() {
        return gameDir.toAbsolutePath().resolve("config");
    }
}
