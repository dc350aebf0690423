// Stand-in for Fabric Loader's FabricLoader (not available here): the mods found on the class path.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);

    Collection<ModContainer> getAllMods();

    /** One object per entrypoint listed under key in the mods' fabric.mod.json files, in class-path order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    Path getGameDir();

    Path getConfigDir();
}
