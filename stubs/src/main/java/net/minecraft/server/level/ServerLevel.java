// Stand-in for the game's ServerLevel (not available here): a level run by the server. Added
// entities fire Fabric's ENTITY_LOAD; particles and sounds are not shown anywhere.
package net.minecraft.server.level;

import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return count;
    }

    /** Particles shown to one player only. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return true;
    }
}
