// Stand-in for the game's Items (the game isn't available here): vanilla items, registered by id in
// BuiltInRegistries.ITEM with their default components (stack size, durability, food, shield). Items
// of blocks are BlockItems. Food items are consumable; their nutrition is the host's business.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect;

public final class Items {
    public static final Item AIR = registerBlock("air");
    public static final Item STONE = registerBlock("stone");
    public static final Item COBBLESTONE = registerBlock("cobblestone");
    public static final Item DIRT = registerBlock("dirt");
    public static final Item GRASS_BLOCK = registerBlock("grass_block");
    public static final Item SAND = registerBlock("sand");
    public static final Item GRAVEL = registerBlock("gravel");
    public static final Item OAK_LOG = registerBlock("oak_log");
    public static final Item OAK_PLANKS = registerBlock("oak_planks");
    public static final Item GLASS = registerBlock("glass");
    public static final Item TORCH = registerBlock("torch");
    public static final Item CHEST = registerBlock("chest");
    public static final Item CRAFTING_TABLE = registerBlock("crafting_table");
    public static final Item FURNACE = registerBlock("furnace");
    public static final Item ANVIL = registerBlock("anvil");
    public static final Item ENCHANTING_TABLE = registerBlock("enchanting_table");
    public static final Item BOOKSHELF = registerBlock("bookshelf");
    public static final Item OBSIDIAN = registerBlock("obsidian");
    public static final Item TNT = registerBlock("tnt");
    public static final Item WHITE_WOOL = registerBlock("white_wool");
    public static final Item DIAMOND_BLOCK = registerBlock("diamond_block");
    public static final Item EMERALD_BLOCK = registerBlock("emerald_block");
    public static final Item NETHERITE_BLOCK = registerBlock("netherite_block");
    public static final Item GOLD_BLOCK = registerBlock("gold_block");
    public static final Item IRON_BLOCK = registerBlock("iron_block");
    public static final Item ANCIENT_DEBRIS = registerBlock("ancient_debris");
    public static final Item DIAMOND_ORE = registerBlock("diamond_ore");
    public static final Item DEEPSLATE_DIAMOND_ORE = registerBlock("deepslate_diamond_ore");
    public static final Item EMERALD_ORE = registerBlock("emerald_ore");
    public static final Item DEEPSLATE_EMERALD_ORE = registerBlock("deepslate_emerald_ore");
    public static final Item IRON_ORE = registerBlock("iron_ore");
    public static final Item GOLD_ORE = registerBlock("gold_ore");
    public static final Item COAL_ORE = registerBlock("coal_ore");
    public static final Item COPPER_ORE = registerBlock("copper_ore");
    public static final Item BEACON = registerBlock("beacon");
    public static final Item SPAWNER = registerBlock("spawner");
    public static final Item BEDROCK = registerBlock("bedrock");
    public static final Item COMMAND_BLOCK = registerBlock("command_block");
    public static final Item CHAIN_COMMAND_BLOCK = registerBlock("chain_command_block");
    public static final Item REPEATING_COMMAND_BLOCK = registerBlock("repeating_command_block");
    public static final Item STRUCTURE_BLOCK = registerBlock("structure_block");
    public static final Item JIGSAW = registerBlock("jigsaw");
    public static final Item BARRIER = registerBlock("barrier");
    public static final Item END_PORTAL_FRAME = registerBlock("end_portal_frame");
    public static final Item REINFORCED_DEEPSLATE = registerBlock("reinforced_deepslate");
    public static final Item DRAGON_EGG = registerBlock("dragon_egg", new Item.Properties().stacksTo(1));
    public static final Item CONDUIT = registerBlock("conduit");
    public static final Item HEAVY_CORE = registerBlock("heavy_core");
    public static final Item TRIAL_SPAWNER = registerBlock("trial_spawner");
    public static final Item VAULT = registerBlock("vault");
    public static final Item LAPIS_BLOCK = registerBlock("lapis_block");
    public static final Item RAW_GOLD_BLOCK = registerBlock("raw_gold_block");
    public static final Item RAW_IRON_BLOCK = registerBlock("raw_iron_block");
    public static final Item RAW_COPPER_BLOCK = registerBlock("raw_copper_block");
    public static final Item SHULKER_BOX = registerBlock("shulker_box", new Item.Properties().stacksTo(1));
    public static final Item LIGHT = registerBlock("light");
    public static final Item STICK = register("stick");
    public static final Item BONE = register("bone");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BOOK = register("book");
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item PAPER = register("paper");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item NETHERITE_INGOT = register("netherite_ingot");
    public static final Item COAL = register("coal");
    public static final Item REDSTONE = register("redstone");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item STRING = register("string");
    public static final Item FEATHER = register("feather");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item LEATHER = register("leather");
    public static final Item FLINT = register("flint");
    public static final Item ARROW = register("arrow");
    public static final Item SPECTRAL_ARROW = register("spectral_arrow");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item BOWL = register("bowl");
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item SPIDER_EYE = register("spider_eye");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item WHEAT = register("wheat");
    public static final Item SUGAR = register("sugar");
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item FIREWORK_ROCKET = register("firework_rocket");
    public static final Item FIRE_CHARGE = register("fire_charge");
    public static final Item WIND_CHARGE = register("wind_charge");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1));
    public static final Item GOAT_HORN = register("goat_horn", new Item.Properties().stacksTo(1));
    public static final Item GOLDEN_HORSE_ARMOR = register("golden_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_HORSE_ARMOR = register("diamond_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item LEATHER_HORSE_ARMOR = register("leather_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item.Properties().durability(59));
    public static final Item WOODEN_AXE = register("wooden_axe", new Item.Properties().durability(59));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item.Properties().durability(59));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new Item.Properties().durability(59));
    public static final Item WOODEN_HOE = register("wooden_hoe", new Item.Properties().durability(59));
    public static final Item WOODEN_SPEAR = register("wooden_spear", new Item.Properties().durability(59));
    public static final Item STONE_SWORD = register("stone_sword", new Item.Properties().durability(131));
    public static final Item STONE_AXE = register("stone_axe", new Item.Properties().durability(131));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item.Properties().durability(131));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item.Properties().durability(131));
    public static final Item STONE_HOE = register("stone_hoe", new Item.Properties().durability(131));
    public static final Item STONE_SPEAR = register("stone_spear", new Item.Properties().durability(131));
    public static final Item COPPER_SWORD = register("copper_sword", new Item.Properties().durability(190));
    public static final Item COPPER_AXE = register("copper_axe", new Item.Properties().durability(190));
    public static final Item COPPER_PICKAXE = register("copper_pickaxe", new Item.Properties().durability(190));
    public static final Item COPPER_SHOVEL = register("copper_shovel", new Item.Properties().durability(190));
    public static final Item COPPER_HOE = register("copper_hoe", new Item.Properties().durability(190));
    public static final Item COPPER_SPEAR = register("copper_spear", new Item.Properties().durability(190));
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().durability(250));
    public static final Item IRON_AXE = register("iron_axe", new Item.Properties().durability(250));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().durability(250));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item.Properties().durability(250));
    public static final Item IRON_HOE = register("iron_hoe", new Item.Properties().durability(250));
    public static final Item IRON_SPEAR = register("iron_spear", new Item.Properties().durability(250));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item.Properties().durability(32));
    public static final Item GOLDEN_AXE = register("golden_axe", new Item.Properties().durability(32));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Item.Properties().durability(32));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new Item.Properties().durability(32));
    public static final Item GOLDEN_HOE = register("golden_hoe", new Item.Properties().durability(32));
    public static final Item GOLDEN_SPEAR = register("golden_spear", new Item.Properties().durability(32));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item.Properties().durability(1561));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SPEAR = register("diamond_spear", new Item.Properties().durability(1561));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item.Properties().durability(2031));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item.Properties().durability(2031));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item.Properties().durability(2031));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new Item.Properties().durability(2031));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new Item.Properties().durability(2031));
    public static final Item NETHERITE_SPEAR = register("netherite_spear", new Item.Properties().durability(2031));
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item.Properties().durability(55));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item.Properties().durability(80));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Item.Properties().durability(75));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new Item.Properties().durability(165));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new Item.Properties().durability(240));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new Item.Properties().durability(225));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new Item.Properties().durability(195));
    public static final Item COPPER_HELMET = register("copper_helmet", new Item.Properties().durability(121));
    public static final Item COPPER_CHESTPLATE = register("copper_chestplate", new Item.Properties().durability(176));
    public static final Item COPPER_LEGGINGS = register("copper_leggings", new Item.Properties().durability(165));
    public static final Item COPPER_BOOTS = register("copper_boots", new Item.Properties().durability(143));
    public static final Item IRON_HELMET = register("iron_helmet", new Item.Properties().durability(165));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().durability(240));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item.Properties().durability(225));
    public static final Item IRON_BOOTS = register("iron_boots", new Item.Properties().durability(195));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Item.Properties().durability(77));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Item.Properties().durability(112));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new Item.Properties().durability(105));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new Item.Properties().durability(91));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item.Properties().durability(363));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().durability(528));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new Item.Properties().durability(495));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item.Properties().durability(429));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item.Properties().durability(407));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item.Properties().durability(592));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Item.Properties().durability(555));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new Item.Properties().durability(481));
    public static final Item TURTLE_HELMET = register("turtle_helmet", new Item.Properties().durability(275));
    public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432));
    public static final Item BOW = register("bow", new Item.Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item TRIDENT = register("trident", new Item.Properties().durability(250));
    public static final Item MACE = register("mace", new Item.Properties().durability(500));
    public static final Item FISHING_ROD = register("fishing_rod", new Item.Properties().durability(64));
    public static final Item SHEARS = register("shears", new Item.Properties().durability(238));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item SHIELD = register("shield", new Item.Properties().durability(336)
            .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25f, 1.0f)));
    public static final Item APPLE = register("apple", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item BREAD = register("bread", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item CARROT = register("carrot", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item BAKED_POTATO = register("baked_potato", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item COOKIE = register("cookie", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().component(DataComponents.CONSUMABLE,
            new Consumable(Consumable.DEFAULT_CONSUME_SECONDS, List.of(new ApplyStatusEffectsConsumeEffect(List.of(
                    new MobEffectInstance(MobEffects.REGENERATION, 100, 1),
                    new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0)), 1.0f)))));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties().stacksTo(1).component(DataComponents.CONSUMABLE,
            new Consumable(1.6f, List.of(ClearAllStatusEffectsConsumeEffect.INSTANCE))));

    private Items() {
    }

    private static Item register(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    private static Item register(String name, Item.Properties properties) {
        return register(name, Item::new, properties);
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item registerBlock(String name) {
        return registerBlock(name, new Item.Properties());
    }

    private static Item registerBlock(String name, Item.Properties properties) {
        return register(name, BlockItem::new, properties);
    }
}
