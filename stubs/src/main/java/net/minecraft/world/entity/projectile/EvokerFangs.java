// Stand-in for the game's EvokerFangs (not available here): fangs that an owner summons.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    /**
     * This stub ignores warmupDelay, which the game's fangs wait out before biting.
     */
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(net.minecraft.world.entity.EntityTypes.EVOKER_FANGS, level);
        setPos(x, y, z);
        setYRot(yRot);
        this.owner = owner;
    }
}
