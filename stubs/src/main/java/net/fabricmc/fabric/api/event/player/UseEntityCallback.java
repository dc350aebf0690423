// Stand-in for Fabric API's UseEntityCallback (not available here).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Fired when a player uses (right-clicks) an entity; the first result other than PASS wins. */
@FunctionalInterface
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = Event.create(listeners -> (player, level, hand, entity, hitResult) -> {
        for (UseEntityCallback listener : listeners) {
            InteractionResult result = listener.interact(player, level, hand, entity, hitResult);
            if (!InteractionResult.PASS.equals(result)) return result;
        }
        return InteractionResult.PASS;
    });

    /** hitResult (the game passes its EntityHitResult; HitResult is the stand-in's nearest type) may be null. */
    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, HitResult hitResult);
}
