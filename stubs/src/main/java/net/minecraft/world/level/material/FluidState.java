// Stand-in for the game's FluidState (not available here): the fluid in a block space.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) {
        this.type = type;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }
}
