// Stand-in for Fabric Loader's API: the game dir is the system property fabric.gameDir, else run/.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Path.of(System.getProperty("fabric.gameDir", "run"));
    }

    Path getGameDir();
}
