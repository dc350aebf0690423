// Stand-in for the game's Items (the game isn't available here): vanilla items, registered by id in
// BuiltInRegistries.ITEM with their default components (stack size, durability, food, shield). Items
// of blocks are BlockItems. Food items are consumable; their nutrition is the host's business.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Consumable;

public final class Items {
    /**
     * The game makes air an AirItem; in this stub it is a plain BlockItem, like every other block
     * here.
     */
    public static final Item AIR = registerBlock("air");
    public static final Item CHEST = registerBlock("chest");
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
    /**
     * The game makes the torch a StandingAndWallBlockItem that can also place the wall torch; here
     * it is a plain BlockItem.
     */
    public static final Item TORCH = registerBlock("torch");
    public static final Item STICK = register("stick");
    public static final Item BONE = register("bone");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BOOK = register("book");
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1));
    public static final Item GOAT_HORN = register("goat_horn", new Item.Properties().stacksTo(1));
    public static final Item GOLDEN_HORSE_ARMOR = register("golden_horse_armor", new Item.Properties().stacksTo(1));
    /**
     * Tools here get only durability, which also makes them stack to one; the game's swords, axes,
     * pickaxes, shovels and hoes also carry attack damage and speed modifiers and a tool
     * component, and its axes, shovels and hoes are built by their own item classes.
     */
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
    /**
     * The game's chestplates also carry armour attribute modifiers and an equippable component for
     * the chest slot; here they have durability only.
     */
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().durability(240));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().durability(528));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item.Properties().durability(592));
    /**
     * The game builds the trident, mace and shield with their own item classes (TridentItem,
     * MaceItem, ShieldItem); this stub makes them plain Items with the components shown.
     */
    public static final Item TRIDENT = register("trident", new Item.Properties().durability(250));
    public static final Item MACE = register("mace", new Item.Properties().durability(500));
    public static final Item SHIELD = register("shield", new Item.Properties().durability(336)
            .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25f, 1.0f)));
    /**
     * The game's bread also carries a food component with its nutrition and saturation; this stub
     * gives it only the consumable component.
     */
    public static final Item BREAD = register("bread", new Item.Properties().component(DataComponents.CONSUMABLE, Consumable.defaultFood()));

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
        // The game also records each BlockItem in its block-to-item map when registering; this
        // stub only puts the item in the registry.
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item registerBlock(String name) {
        return registerBlock(name, new Item.Properties());
    }

    private static Item registerBlock(String name, Item.Properties properties) {
        return register(name, BlockItem::new, properties);
    }
}
