// Stand-in for the game's EntityTypes (not available here): the entity types the code names,
// registered in BuiltInRegistries.ENTITY_TYPE. Kinds without a class of their own here are plain
// mobs, or plain monsters for the hostile ones.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<Marker> MARKER = register("marker", Marker::new, 0f, 0f);
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs", EvokerFangs::new, 0.5f, 0.8f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6f, 1.95f);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6f, 0.85f);
    public static final EntityType<Horse> HORSE = register("horse", Horse::new, 1.3965f, 1.6f);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, 1.4f, 2.7f);
    public static final EntityType<Vex> VEX = register("vex", Vex::new, 0.4f, 0.8f);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5f, 0.5f);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5f, 0.5f);
    public static final EntityType<Mob> ALLAY = register("allay", (t, l) -> new Mob(t, l) {}, 0.35f, 0.6f);
    public static final EntityType<Monster> BLAZE = register("blaze", (t, l) -> new Monster(t, l) {}, 0.6f, 1.8f);
    /**
     * Drowned, husk and zombified piglin are plain monsters here, so an instanceof Zombie test
     * fails for them, while in the game all three are zombies.
     */
    public static final EntityType<Monster> DROWNED = register("drowned", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Monster> ENDERMAN = register("enderman", (t, l) -> new Monster(t, l) {}, 0.6f, 2.9f);
    public static final EntityType<Monster> EVOKER = register("evoker", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Mob> FOX = register("fox", (t, l) -> new Mob(t, l) {}, 0.6f, 0.7f);
    /**
     * The ghast, the hoglin, the magma cube and the shulker are Monster here, but in the game none
     * of them extends Monster, so instanceof Monster checks on them answer differently.
     */
    public static final EntityType<Monster> GHAST = register("ghast", (t, l) -> new Monster(t, l) {}, 4f, 4f);
    public static final EntityType<Mob> GOAT = register("goat", (t, l) -> new Mob(t, l) {}, 0.9f, 1.3f);
    public static final EntityType<Monster> HOGLIN = register("hoglin", (t, l) -> new Monster(t, l) {}, 1.3965f, 1.4f);
    public static final EntityType<Monster> HUSK = register("husk", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Monster> ILLUSIONER = register("illusioner", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Monster> MAGMA_CUBE = register("magma_cube", (t, l) -> new Monster(t, l) {}, 0.52f, 0.52f);
    public static final EntityType<Mob> PANDA = register("panda", (t, l) -> new Mob(t, l) {}, 1.3f, 1.25f);
    public static final EntityType<Monster> PIGLIN = register("piglin", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Monster> PIGLIN_BRUTE = register("piglin_brute", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Mob> POLAR_BEAR = register("polar_bear", (t, l) -> new Mob(t, l) {}, 1.4f, 1.4f);
    public static final EntityType<Monster> RAVAGER = register("ravager", (t, l) -> new Monster(t, l) {}, 1.95f, 2.2f);
    public static final EntityType<Monster> SHULKER = register("shulker", (t, l) -> new Monster(t, l) {}, 1f, 1f);
    public static final EntityType<Monster> SPIDER = register("spider", (t, l) -> new Monster(t, l) {}, 1.4f, 0.9f);
    public static final EntityType<Mob> STRIDER = register("strider", (t, l) -> new Mob(t, l) {}, 0.9f, 1.7f);
    public static final EntityType<Mob> WANDERING_TRADER = register("wandering_trader", (t, l) -> new Mob(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Monster> WARDEN = register("warden", (t, l) -> new Monster(t, l) {}, 0.9f, 2.9f);
    public static final EntityType<Monster> WITCH = register("witch", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    public static final EntityType<Monster> WITHER = register("wither", (t, l) -> new Monster(t, l) {}, 0.9f, 3.5f);
    public static final EntityType<Monster> WITHER_SKELETON = register("wither_skeleton", (t, l) -> new Monster(t, l) {}, 0.7f, 2.4f);
    public static final EntityType<Monster> ZOGLIN = register("zoglin", (t, l) -> new Monster(t, l) {}, 1.3965f, 1.4f);
    public static final EntityType<Monster> ZOMBIFIED_PIGLIN = register("zombified_piglin", (t, l) -> new Monster(t, l) {}, 0.6f, 1.95f);
    /**
     * Pigs are plain Mob here, like the fox, goat, panda, polar bear and strider above, while in
     * the game all of these are animals.
     */
    public static final EntityType<Mob> PIG = register("pig", (t, l) -> new Mob(t, l) {}, 0.9f, 0.9f);

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.EntityFactory<T> factory, float width,
            float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(id),
                new EntityType<>(factory, id, width, height));
    }
}
