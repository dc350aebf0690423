// Stand-in for the game's Projectile (not available here): an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private UUID owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner == null ? null : owner.getUUID();
    }

    /** The owner while it is in this level. */
    public Entity getOwner() {
        return owner != null && level() instanceof ServerLevel sl ? sl.getEntity(owner) : null;
    }
}
