/*
 * Decides, for each entity, whether the local player senses it, using only the last HUD array from
 * the server and squared distance to the player. The rules run in a fixed order, and the first one
 * whose conditions hold returns. An entity that is off the ground skips the first two rules and
 * reaches the invisibility check.
 */
package dev.ixmelix.client;

import dev.ixmelix.ClassData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Client-side checks of which entities this player senses, driven by the HUD payload. */
public final class RaceClient {
    private RaceClient() {}

    /** Whether this player senses the entity: the mob sense shows grounded creatures within
     *  12 blocks; the sculk and ward pact subclasses show grounded ones within 6 blocks; the
     *  invisibility sense shows invisible ones within 6 blocks. */
    public static boolean senses(Entity entity) {
        if (!StatusHud.haveHud
                || !(entity instanceof LivingEntity) || !entity.isAlive()) return false;
        var mc = Minecraft.getInstance();
        var me = mc.player;
        if (me == null || entity == me) return false;
        int[] h = StatusHud.hud;
        if (h[34] == 1 && h[37] > 0 && entity.onGround()) {
            // The distance is squared to avoid a square root: 144 is 12 squared, and 36 below is 6
            // squared.
            return entity.distanceToSqr(me) <= 144.0D;
        }
        boolean warder = (h[1] == 7
                    && h[33] == ClassData.subId(7, "ward_pact"))
                || (h[1] == 12
                    && h[33] == ClassData.subId(12, "sculk"));
        if (warder && entity.onGround()) {
            return entity.distanceToSqr(me) <= 36.0D;
        }
        // This rule is checked last, so for a warder it only decides entities that are off the
        // ground.
        if (h[34] == 2) {
            if (!entity.isInvisible()) return false;
            return entity.distanceToSqr(me) <= 36.0D;
        }
        return false;
    }
}
