// Stand-in for the game's Vex (not available here): a summoned monster with a limited life.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private int limitedLifeTicks = -1;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    public void setLimitedLife(int ticks) {
        limitedLifeTicks = ticks;
    }

    /** A vex whose life has run out is gone. */
    @Override
    public void tick() {
        super.tick();
        if (limitedLifeTicks > 0 && --limitedLifeTicks == 0) discard();
    }
}
