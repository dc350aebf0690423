// Stand-in for the game's Block (not available here): a block kind with one state, the time it
// takes to break and the light it gives.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final float destroyTime;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(float destroyTime, boolean solid, int lightEmission) {
        this.destroyTime = destroyTime;
        this.solid = solid;
        this.defaultState = new BlockState(this, lightEmission);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float defaultDestroyTime() {
        return destroyTime;
    }

    /** The item with the block's id, or air. */
    public Item asItem() {
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
    }

    public boolean isSolid() {
        return solid;
    }
}
