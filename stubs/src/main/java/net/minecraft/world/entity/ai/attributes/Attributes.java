// Stand-in for the game's Attributes (not available here): the attributes the code names, with
// their default values and ranges, registered in BuiltInRegistries.ATTRIBUTE. A living entity has all
// of them, or those registered for its type with FabricDefaultAttributeRegistry.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only some of the game's attributes are registered here, so the others it has are absent.
 */
public final class Attributes {
    private static final List<Holder<Attribute>> ALL = new ArrayList<>();

    public static final Holder<Attribute> ARMOR = register("armor", 0, 0, 30);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0, 0, 5);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", 1, 0, 1024);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", 3, 0, 64);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42, 0, 32);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_EFFICIENCY = register("movement_efficiency", 0, 0, 1);
    /**
     * The default is 0.1 here, unlike the game's movement speed default of 0.7.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.1, 0, 1024);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", 3, -1024, 1024);
    public static final Holder<Attribute> SCALE = register("scale", 1, 0.0625, 16);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0, 10);

    private Attributes() {
    }

    /**
     * The game's Attributes has no such list; here it holds every attribute in declaration order.
     */
    public static List<Holder<Attribute>> all() {
        return ALL;
    }

    private static Holder<Attribute> register(String id, double defaultValue, double min, double max) {
        Holder<Attribute> holder = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, Identifier.withDefaultNamespace(id),
                new Attribute("attribute.name." + id, defaultValue, min, max));
        ALL.add(holder);
        return holder;
    }
}
