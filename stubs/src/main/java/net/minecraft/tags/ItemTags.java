// Stand-in for the game's ItemTags (the game isn't available here): item tag keys, each bound in
// BuiltInRegistries.ITEM to the vanilla items it holds (data packs may add more).
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private static final String[] TIERS = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};

    public static final TagKey<Item> SWORDS = tiered("swords", "sword");
    public static final TagKey<Item> AXES = tiered("axes", "axe");
    public static final TagKey<Item> PICKAXES = tiered("pickaxes", "pickaxe");
    public static final TagKey<Item> SHOVELS = tiered("shovels", "shovel");
    public static final TagKey<Item> HOES = tiered("hoes", "hoe");
    public static final TagKey<Item> SPEARS = tiered("spears", "spear");

    private ItemTags() {
    }

    /** The tag holding the tool of this kind in every material. */
    private static TagKey<Item> tiered(String name, String tool) {
        String[] entries = new String[TIERS.length];
        for (int i = 0; i < TIERS.length; i++) entries[i] = TIERS[i] + "_" + tool;
        return bind(name, entries);
    }

    private static TagKey<Item> bind(String name, String... entries) {
        TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        BuiltInRegistries.ITEM.addToTag(tag, entries);
        return tag;
    }
}
