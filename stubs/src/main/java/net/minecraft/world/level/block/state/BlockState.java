// Stand-in for the game's BlockState (not available here): a block in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public float getDestroySpeed(Level level, BlockPos pos) {
        return block.defaultDestroyTime();
    }

    public boolean isSolidRender() {
        return block.isSolid();
    }

    public boolean canBeReplaced() {
        return isAir();
    }

    /** No light engine here: blocks give no light. */
    public int getLightEmission() {
        return 0;
    }
}
