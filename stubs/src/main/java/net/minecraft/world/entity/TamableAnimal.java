// Stand-in for the game's TamableAnimal (not available here): a mob that can have an owner and sit.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob {
    private UUID owner;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return owner != null;
    }

    public void tame(Player player) {
        owner = player.getUUID();
    }

    /** The owner while it is in this level. */
    public LivingEntity getOwner() {
        return owner != null && level() instanceof ServerLevel sl && sl.getEntity(owner) instanceof LivingEntity l ? l : null;
    }

    public void setOrderedToSit(boolean sit) {
        orderedToSit = sit;
    }
}
