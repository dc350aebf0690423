// Stand-in for Fabric API's FabricDefaultAttributeRegistry (not available here): the default
// attributes of mods' living entity types, which a new living entity of that type starts with.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    /** A second registration for the type replaces the first. */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        SUPPLIERS.put(type, builder.build());
    }

    /** Host (LivingEntity): the type's registered attributes, or null when none were registered. */
    public static AttributeSupplier get(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
