// Stand-in for the game's ParticleTypes (the game isn't available here): the vanilla particle kinds,
// registered in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType CHERRY_LEAVES = simple("cherry_leaves");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIMSON_SPORE = simple("crimson_spore");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType SCULK_SOUL = simple("sculk_soul");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
    public static final SimpleParticleType SQUID_INK = simple("squid_ink");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    /**
     * The particle kinds here carry no codecs, so their options can't be read or written; the
     * game's particle types define codecs for them.
     */
    public static final ParticleType<PowerParticleOption> DRAGON_BREATH = register("dragon_breath",
            new ParticleType<PowerParticleOption>(false) {
            });

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        return register(name, new SimpleParticleType(false));
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
