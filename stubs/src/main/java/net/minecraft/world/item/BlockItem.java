// Stand-in for the game's BlockItem (the game isn't available here): the item that places a block.
// Made without a block, it finds the block of the same id in BuiltInRegistries.BLOCK when asked.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    BlockItem(Properties properties) {
        this(null, properties);
    }

    public Block getBlock() {
        if (block == null) block = BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.ITEM.getKey(this));
        return block;
    }

    @Override
    String descriptionPrefix() {
        return "block";
    }
}
