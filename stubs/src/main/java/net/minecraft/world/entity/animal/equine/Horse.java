// Stand-in for the game's Horse (not available here): a mount that can be tamed by a player.
package net.minecraft.world.entity.animal.equine;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Horse extends Mob {
    private boolean tamed;
    private UUID owner;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner == null ? null : owner.getUUID();
    }
}
