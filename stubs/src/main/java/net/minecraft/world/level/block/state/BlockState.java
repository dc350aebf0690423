// Stand-in for the game's BlockState (not available here): a block in the world, the fluid it holds
// (water holds water) and the light it gives.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class BlockState {
    private final Block block;
    private final int lightEmission;

    public BlockState(Block block, int lightEmission) {
        this.block = block;
        this.lightEmission = lightEmission;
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

    /**
     * In this stub only air counts as replaceable, while in the game other replaceable blocks,
     * such as water, also return true.
     */
    public boolean canBeReplaced() {
        return isAir();
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public FluidState getFluidState() {
        return (block == Blocks.WATER ? Fluids.WATER : Fluids.EMPTY).defaultFluidState();
    }
}
