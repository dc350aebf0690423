/*
 * Defines the fixed set of character backgrounds as integer ids, with parallel lookup tables for
 * display names, feats, flavor text, trait descriptions and the Magic Initiate spell lists. A
 * player's choice is packed into a single int: the low four bits hold the background id and the
 * next four hold an option, which only the Enchanter uses to pick a spell list. The helpers at the
 * bottom pack, unpack, check and name those values.
 */
package dev.ixmelix;

public final class Background {
	private Background() {}

	/**
	 * Id 0 means no background chosen; it is never valid, so a stored value of 0 reads as
	 * unchosen.
	 */
	public static final int NONE = 0;
	public static final int NIGHT_WATCH = 1;
	public static final int SMITHY = 2;
	public static final int BREWER = 3;
	public static final int ANGLER = 4;
	public static final int ENCHANTER = 5;
	public static final int MINSTREL = 6;
	public static final int RAID_SURVIVOR = 7;
	public static final int TRADER = 8;
	public static final int BRAWLER = 9;
	public static final int MINER = 10;
	/**
	 * One past the highest id; it is the exclusive upper bound in valid and matches the length of
	 * NAME, FEAT, FLAVOR and TRAITS.
	 */
	public static final int COUNT = 11;

	/**
	 * Every id except NONE, in id order.
	 */
	public static final int[] PICKABLE = { NIGHT_WATCH, SMITHY, BREWER, ANGLER, ENCHANTER, MINSTREL, RAID_SURVIVOR, TRADER, BRAWLER, MINER };

	/**
	 * Indexed by background id, so slot 0 is an empty placeholder for NONE; the same holds for
	 * FEAT, FLAVOR and TRAITS.
	 */
	public static final String[] NAME = { "", "Night Watch", "Smithy Apprentice", "Brewer's Assistant",
		"Lucky Angler", "Enchanter's Apprentice", "Note Block Minstrel",
		"Raid Survivor", "Wandering Trader", "Tavern Brawler", "Deepslate Miner" };

	public static final String[] FEAT = { "", "Alert", "Crafter", "Healer", "Lucky",
		"Magic Initiate", "Musician", "Savage Attacker", "Skilled", "Tavern Brawler", "Tough" };

	public static final String[] FLAVOR = { "",
		"You walked the village walls through every moonless night.",
		"You worked the anvil and grindstone of a village forge.",
		"You mixed potions in a witch-hut-turned-apothecary.",
		"You fished the rivers and oceans and always came home with treasure.",
		"You swept up lapis dust in an enchanting library.",
		"You played note blocks and goat horns in village squares.",
		"Your village survived a pillager raid because you fought back.",
		"You crossed the world with a pair of llamas and learned a bit of everything.",
		"You settled arguments in the inn the old-fashioned way.",
		"You hauled ore up from the deep dark for years." };

	/**
	 * Each inner array holds one or more description lines for that background; the NONE slot is
	 * empty.
	 */
	public static final String[][] TRAITS = {
		{ },
		{ "Alert: a hostile creature that starts chasing you within 16 blocks glows for 3 s, and the shock of it gives you a burst of speed." },
		{ "Crafter: villagers sell you tools, armor and weapons 20% cheaper.",
		  "Fast Crafting: anvil repairs and combines cost 1 level less." },
		{ "Healer: a Healer's Kit (paper, string and a honey bottle) heals the player you use it on, or you, 1d6 + 4 + half your level.",
		  "Healing Rerolls: 1s on your healing dice count as 2." },
		{ "Lucky: proficiency-bonus luck points per long rest; each turns a failed save into a second roll.",
		  "Angler's Fortune: Luck I always (better fishing and loot)." },
		{ "Magic Initiate: two cantrips and a 1st-level spell from the Cleric, Druid or Wizard list (pick one list), always prepared;",
		  "the spell is free once per long rest. Works for any class: a non-caster gets an Arcane Focus to cast them." },
		{ "Musician: after a long rest, you and players within 30 ft gain Heroic Inspiration (a failed save rolls again).",
		  "Encouraging Song: playing a goat horn gives players within 30 ft Heroic Inspiration, once per short rest." },
		{ "Savage Attacker: once per round, a melee hit rolls its damage twice and keeps the higher (+25%)." },
		{ "Skilled: +10% to all the XP you earn." },
		{ "Tavern Brawler: your unarmed hits deal 1d4 + STR (1s reroll) and shove the target back.",
		  "Improvised Weapons: sticks, bones and tools hit like a 1d4 + STR weapon too." },
		{ "Tough: +1 heart, and 1 more at levels 4, 8, 12, 16 and 20 (+2 max HP per level, as in the rules)." }
	};

	/**
	 * Indexed by the Enchanter option 1 to 3, with slot 0 unused, matching the option range
	 * accepted by valid.
	 */
	public static final String[] MI_LIST = { "", "Cleric", "Druid", "Wizard" };
	/**
	 * Each list has two cantrips followed by a 1st-level spell at position 2, which
	 * Backgrounds.magicInitiate marks as free.
	 */
	public static final String[][] MI_SPELLS = {
		{},
		{ "sacred_flame", "toll_the_dead", "bless" },
		{ "produce_flame", "thorn_whip", "goodberry" },
		{ "fire_bolt", "ray_of_frost", "magic_missile" }
	};

	public static int id(int encoded) { return encoded & 0xF; }
	public static int option(int encoded) { return (encoded >> 4) & 0xF; }
	/**
	 * Both parts are masked to four bits, so an option above 15 wraps. Example: encode(ENCHANTER,
	 * 3) is 5 | (3 << 4) = 53, and id(53) gives 5 while option(53) gives 3.
	 */
	public static int encode(int id, int option) { return (id & 0xF) | ((option & 0xF) << 4); }
	/**
	 * Accepts ids 1 to 10; the Enchanter also needs option 1 to 3, while every other id ignores
	 * the option bits.
	 */
	public static boolean valid(int encoded) {
		int id = id(encoded);
		return id >= 1 && id < COUNT && (id != ENCHANTER || (option(encoded) >= 1 && option(encoded) <= 3));
	}
	/**
	 * Returns an empty string for invalid values instead of indexing NAME.
	 */
	public static String name(int encoded) { return valid(encoded) ? NAME[id(encoded)] : ""; }
}
