// Stand-in for the game's DamageTypes (the game isn't available here): the vanilla damage type keys,
// and bootstrap, which registers them (with their message ids) and the vanilla damage type tags.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;

public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> CAMPFIRE = key("campfire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> CRAMMING = key("cramming");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> STARVE = key("starve");
    public static final ResourceKey<DamageType> CACTUS = key("cactus");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> ENDER_PEARL = key("ender_pearl");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    public static final ResourceKey<DamageType> DRY_OUT = key("dry_out");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    public static final ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    public static final ResourceKey<DamageType> STING = key("sting");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> SPEAR = key("spear");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> TRIDENT = key("trident");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> SPIT = key("spit");
    public static final ResourceKey<DamageType> FIREWORKS = key("fireworks");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball");
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    public static final ResourceKey<DamageType> WITHER_SKULL = key("wither_skull");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> MACE_SMASH = key("mace_smash");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }

    /** Registers the vanilla damage types and binds the vanilla damage type tags. */
    public static void bootstrap(Registry<DamageType> registry) {
        // Each type here keeps only its message id and exhaustion, while the game's types also set
        // damage scaling, effects and a death message type, so nothing here gives on_fire its
        // burning effect, drown its drowning effect, freeze its freezing effect or fall its
        // fall-variant death messages.
        reg(registry, IN_FIRE, "inFire", 0.1f);
        reg(registry, CAMPFIRE, "inFire", 0.1f);
        reg(registry, LIGHTNING_BOLT, "lightningBolt", 0.1f);
        reg(registry, ON_FIRE, "onFire", 0.0f);
        reg(registry, LAVA, "lava", 0.1f);
        reg(registry, HOT_FLOOR, "hotFloor", 0.1f);
        reg(registry, IN_WALL, "inWall", 0.0f);
        reg(registry, CRAMMING, "cramming", 0.0f);
        reg(registry, DROWN, "drown", 0.0f);
        reg(registry, STARVE, "starve", 0.0f);
        reg(registry, CACTUS, "cactus", 0.1f);
        reg(registry, FALL, "fall", 0.0f);
        reg(registry, ENDER_PEARL, "fall", 0.0f);
        reg(registry, FLY_INTO_WALL, "flyIntoWall", 0.0f);
        reg(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0f);
        reg(registry, GENERIC, "generic", 0.0f);
        reg(registry, MAGIC, "magic", 0.0f);
        reg(registry, WITHER, "wither", 0.0f);
        reg(registry, DRAGON_BREATH, "dragonBreath", 0.0f);
        reg(registry, DRY_OUT, "dryout", 0.1f);
        reg(registry, SWEET_BERRY_BUSH, "sweetBerryBush", 0.1f);
        reg(registry, FREEZE, "freeze", 0.0f);
        reg(registry, STALAGMITE, "stalagmite", 0.0f);
        reg(registry, FALLING_BLOCK, "fallingBlock", 0.1f);
        reg(registry, FALLING_ANVIL, "anvil", 0.1f);
        reg(registry, FALLING_STALACTITE, "fallingStalactite", 0.1f);
        reg(registry, STING, "sting", 0.1f);
        reg(registry, MOB_ATTACK, "mob", 0.1f);
        reg(registry, MOB_ATTACK_NO_AGGRO, "mob", 0.1f);
        reg(registry, PLAYER_ATTACK, "player", 0.1f);
        reg(registry, SPEAR, "spear", 0.1f);
        reg(registry, ARROW, "arrow", 0.1f);
        reg(registry, TRIDENT, "trident", 0.1f);
        reg(registry, MOB_PROJECTILE, "mob", 0.1f);
        reg(registry, SPIT, "mob", 0.1f);
        reg(registry, FIREWORKS, "fireworks", 0.1f);
        reg(registry, FIREBALL, "fireball", 0.1f);
        reg(registry, UNATTRIBUTED_FIREBALL, "onFire", 0.1f);
        reg(registry, WITHER_SKULL, "witherSkull", 0.1f);
        reg(registry, THROWN, "thrown", 0.1f);
        reg(registry, INDIRECT_MAGIC, "indirectMagic", 0.0f);
        reg(registry, THORNS, "thorns", 0.1f);
        reg(registry, EXPLOSION, "explosion", 0.1f);
        reg(registry, PLAYER_EXPLOSION, "explosion.player", 0.1f);
        reg(registry, SONIC_BOOM, "sonic_boom", 0.0f);
        reg(registry, BAD_RESPAWN_POINT, "badRespawnPoint", 0.1f);
        reg(registry, OUTSIDE_BORDER, "outsideBorder", 0.0f);
        reg(registry, GENERIC_KILL, "genericKill", 0.0f);
        reg(registry, MACE_SMASH, "mace_smash", 0.1f);

        // In the game these tag members come from data pack tag files, not from bootstrap.
        registry.addToTag(DamageTypeTags.IS_FIRE, "in_fire", "campfire", "on_fire", "lava", "hot_floor",
                "unattributed_fireball", "fireball");
        registry.addToTag(DamageTypeTags.IS_FALL, "fall", "ender_pearl", "stalagmite");
        registry.addToTag(DamageTypeTags.IS_EXPLOSION, "fireworks", "explosion", "player_explosion",
                "bad_respawn_point");
        registry.addToTag(DamageTypeTags.IS_FREEZING, "freeze");
        registry.addToTag(DamageTypeTags.IS_LIGHTNING, "lightning_bolt");
        registry.addToTag(DamageTypeTags.IS_PROJECTILE, "arrow", "trident", "mob_projectile", "unattributed_fireball",
                "fireball", "wither_skull", "thrown");
        registry.addToTag(DamageTypeTags.WITCH_RESISTANT_TO, "magic", "indirect_magic", "sonic_boom", "thorns");
        registry.addToTag(DamageTypeTags.BYPASSES_INVULNERABILITY, "out_of_world", "generic_kill");
        registry.addToTag(DamageTypeTags.BYPASSES_ARMOR, "on_fire", "in_wall", "cramming", "drown", "fly_into_wall",
                "generic", "wither", "dragon_breath", "starve", "fall", "ender_pearl", "freeze", "stalagmite", "magic",
                "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border");
    }

    /**
     * The game's bootstrap registers through a BootstrapContext, while here each type goes
     * straight into the given registry.
     */
    private static void reg(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        Registry.registerForHolder(registry, key, new DamageType(msgId, exhaustion));
    }
}
