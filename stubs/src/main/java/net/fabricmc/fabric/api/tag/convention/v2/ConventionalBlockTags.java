// Stand-in for Fabric API's ConventionalBlockTags (not available here): the shared "c" block tags.
package net.fabricmc.fabric.api.tag.convention.v2;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ConventionalBlockTags {
    private ConventionalBlockTags() {
    }

    public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"));

    static {
        BuiltInRegistries.BLOCK.addToTag(ORES, "iron_ore", "coal_ore");
    }
}
