// Stand-in for the game's Blocks (not available here): the block kinds the code names, a few ores
// for the ore tag, water and the torch (light 14), registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", 0, false, 0);
    public static final Block STONE = register("stone", 1.5f, true, 0);
    public static final Block SCULK = register("sculk", 0.2f, true, 0);
    public static final Block IRON_ORE = register("iron_ore", 3, true, 0);
    public static final Block COAL_ORE = register("coal_ore", 3, true, 0);
    public static final Block WATER = register("water", 100, false, 0);
    public static final Block TORCH = register("torch", 0, false, 14);

    private Blocks() {
    }

    private static Block register(String id, float destroyTime, boolean solid, int lightEmission) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id),
                new Block(destroyTime, solid, lightEmission));
    }
}
