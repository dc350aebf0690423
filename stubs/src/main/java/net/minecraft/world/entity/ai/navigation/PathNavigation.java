// Stand-in for the game's PathNavigation (not available here): no pathfinding, it only keeps the
// last destination it was given.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        destination = new Vec3(x, y, z);
        return true;
    }
}
