// Stand-in for the game's FluidTags (not available here).
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

/**
 * Binds each tag only to the still fluid; vanilla's tags add the flowing one.
 */
public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water", "water");
    public static final TagKey<Fluid> LAVA = create("lava", "lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String id, String... members) {
        TagKey<Fluid> tag = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(id));
        BuiltInRegistries.FLUID.addToTag(tag, members);
        return tag;
    }
}
