// Stand-in for Fabric API's PlayerBlockBreakEvents (not available here).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {
    }

    /**
     * Fired after a player has broken a block; state is the block as it was. blockEntity is the game's
     * BlockEntity of the block, or null (the stand-ins have no BlockEntity type, so it is typed Object).
     */
    public static final Event<After> AFTER = Event.create(listeners -> (level, player, pos, state, blockEntity) -> {
        for (After listener : listeners) listener.afterBlockBreak(level, player, pos, state, blockEntity);
    });

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, Object blockEntity);
    }
}
