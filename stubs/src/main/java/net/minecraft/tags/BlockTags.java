// Stand-in for the game's BlockTags (the game isn't available here): block tag keys, each bound in
// BuiltInRegistries.BLOCK to the vanilla block ids it holds.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    public static final TagKey<Block> SHULKER_BOXES = shulkerBoxes();

    private BlockTags() {
    }

    private static TagKey<Block> shulkerBoxes() {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("shulker_boxes"));
        BuiltInRegistries.BLOCK.addToTag(tag, "shulker_box");
        for (String color : COLORS) BuiltInRegistries.BLOCK.addToTag(tag, color + "_shulker_box");
        return tag;
    }
}
