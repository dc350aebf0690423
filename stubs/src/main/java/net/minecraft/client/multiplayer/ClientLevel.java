// Stand-in for the game's ClientLevel (not available here): the client's copy of the world it is
// connected to; it has no server of its own and takes its registries from the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;

    /** Host: a client world using the registries the server sent (the integrated server's own). */
    public ClientLevel(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** A client level runs no server. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
