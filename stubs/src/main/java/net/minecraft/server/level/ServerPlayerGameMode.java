// Stand-in for the game's ServerPlayerGameMode (not available here): a player's game mode, the
// breaking of blocks, which fires Fabric's after-break event, and using items. As with Fabric API,
// starting to break a block fires AttackBlockCallback, using an item UseItemCallback and using it on a
// block UseBlockCallback; the game's action follows only when they PASS. A block breaks at once in
// creative or when it breaks in no time, otherwise when the player stops breaking the block whose
// breaking a start began; using an item starts using it; the use on a block itself does nothing here.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType;
    /** The block whose breaking a start began, until it breaks; null when none. */
    private BlockPos destroyPos;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        type.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }

    /** Breaks the block (air is not broken) and tells the after-break listeners. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, null);
        return true;
    }

    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction,
            int maxY, int sequence) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            ServerLevel level = player.level();
            if (!InteractionResult.PASS.equals(AttackBlockCallback.EVENT.invoker()
                    .interact(player, level, InteractionHand.MAIN_HAND, pos, direction))) return;
            if (player.isCreative() || level.getBlockState(pos).getDestroySpeed(level, pos) == 0) destroyBlock(pos);
            else destroyPos = pos;
        } else if (pos.equals(destroyPos)) {
            destroyPos = null;
            destroyBlock(pos);
        }
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (!InteractionResult.PASS.equals(result)) return result;
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        player.startUsingItem(hand);
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult) {
        return UseBlockCallback.EVENT.invoker().interact(player, level, hand, hitResult);
    }
}
