// Stand-in for the game's BuiltInRegistries (the game isn't available here): the registries fixed
// at start. Each is filled by its content class (Items, MobEffects, ...) when first looked up, so
// ids resolve without anyone touching those classes first.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * Only eleven registries exist here, each filled from its content class on first lookup; the game
 * fills all its built-in registries during startup.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Item> ITEM = create(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty", "net.minecraft.world.level.material.Fluids");
    /**
     * With no content class, MENU stays empty unless entries are registered directly; the game
     * registers its menu types at start.
     */
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null, null);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig",
            "net.minecraft.world.entity.EntityTypes");
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null,
            "net.minecraft.world.effect.MobEffects");
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null,
            "net.minecraft.world.entity.ai.attributes.Attributes");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null,
            "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE,
            null, "net.minecraft.core.component.DataComponents");
    public static final Registry<StatType<?>> STAT_TYPE = create(Registries.STAT_TYPE, null, "net.minecraft.stats.Stats");
    public static final Registry<Identifier> CUSTOM_STAT = create(Registries.CUSTOM_STAT, null, "net.minecraft.stats.Stats");

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultId, String content) {
        Registry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId),
                content);
        ALL.put(key, registry);
        return registry;
    }

    /** The built-in registry with this key. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<T>> key) {
        return Optional.ofNullable((Registry<T>) ALL.get(key));
    }
}
