/* Stand-in for FML's FMLPaths: the game directory, set by the host. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    public static void loadAbsolutePaths(final Path root) {
        gameDir = root.toAbsolutePath();
    }

    public Path get() {
        return gameDir;
    }
}
