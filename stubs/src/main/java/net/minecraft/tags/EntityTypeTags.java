// Stand-in for the game's EntityTypeTags (the game isn't available here): entity type tag keys, each
// bound in BuiltInRegistries.ENTITY_TYPE to the vanilla entity type ids it holds.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> SKELETONS = bind("skeletons", "skeleton", "stray", "wither_skeleton",
            "skeleton_horse", "bogged");
    public static final TagKey<EntityType<?>> ZOMBIES = bind("zombies", "zombie_horse", "zombie", "zombie_villager",
            "zombified_piglin", "zoglin", "drowned", "husk");
    public static final TagKey<EntityType<?>> UNDEAD = bind("undead", "#minecraft:skeletons", "#minecraft:zombies",
            "wither", "phantom");

    private EntityTypeTags() {
    }

    private static TagKey<EntityType<?>> bind(String name, String... entries) {
        TagKey<EntityType<?>> tag = TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        BuiltInRegistries.ENTITY_TYPE.addToTag(tag, entries);
        return tag;
    }
}
