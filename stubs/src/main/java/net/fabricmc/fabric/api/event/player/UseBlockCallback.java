// Stand-in for Fabric API's UseBlockCallback (not available here).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** Fired when a player uses (right-clicks) a block; the first result other than PASS wins. */
@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = Event.create(listeners -> (player, level, hand, hitResult) -> {
        for (UseBlockCallback listener : listeners) {
            InteractionResult result = listener.interact(player, level, hand, hitResult);
            if (!InteractionResult.PASS.equals(result)) return result;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hitResult);
}
