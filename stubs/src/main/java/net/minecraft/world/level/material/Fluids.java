// Stand-in for the game's Fluids (not available here), registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game, no flowing water or lava is registered.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    private Fluids() {
    }

    private static Fluid register(String id) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(id), new Fluid());
    }
}
