// Stand-in for the game's CommandBuildContext (not available here): the registries commands may look up.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public interface CommandBuildContext {
    RegistryAccess registryAccess();

    static CommandBuildContext simple(RegistryAccess registryAccess) {
        return () -> registryAccess;
    }
}
