/*
 * The class catalog as static tables indexed by class id 0..12, where 0 is a neutral "no class"
 * entry and 1..12 follow Classes.KITS. It holds what the class pick page, the sheet and the HUD
 * show (names, glyphs, colours, hit dice, saves, spellcasting, blurbs), the four class resource
 * slots with their rest rules, the class options (Divine Order, Eldritch Invocations, Metamagic,
 * Primal Order) kept as bits of dnd.opts, and the subclasses. Subclass tables are indexed
 * [class][sub], with sub 0 meaning none. The kits work with subclass keys, so subId turns a key
 * into the stored id. Resource slot 3 belongs to the subclass, which is why the resource lookups
 * take the sub as well. The lookup methods check a raw id before indexing, so a bad id gets a
 * neutral answer.
 */
package dev.ixmelix;

/** Class, class-option and subclass data, indexed by class id. */
public final class ClassData {
    /**
     * Only static tables and lookups; no instance is made, so callers go through the static
     * members.
     */
    private ClassData() {}

    /**
     * The index order here fixes the class ids every other table uses: NAME[6] is Cleric, so row 6
     * of HIT_DIE, RES_NAME, SUB_KEY and the rest is Cleric's. Adding or moving a class means
     * changing every table together, and valid() hard-codes the range 1..12.
     */
    public static final String[] NAME = {"", "Wizard", "Fighter", "Barbarian", "Rogue", "Ranger",
        "Cleric", "Warlock", "Sorcerer", "Bard", "Paladin", "Monk", "Druid"};
    /**
     * One colour per class id, written as six hex digits, the same form resColor parses from
     * SUB_RES. Entry 0, the grey of the neutral entry, is also what resColor returns for an
     * invalid class id.
     */
    public static final int[] COLOR = {0xAAAAAA, 0xC77DFF, 0xFFB347, 0xFF6A3A, 0x8FA3B8, 0x7FD1A8,
        0xFFE680, 0x9A7FC4, 0xFF6AD5, 0xE07FD9, 0xF2D06B, 0x7FD1E8, 0x8FE38A};
    /**
     * One glyph string per class id, parallel to NAME; the neutral entry has none.
     */
    public static final String[] GLYPH = {"", "\u2726", "\u2694", "\u2668", "\u263d", "\u27b6",
        "\u271f", "\u269d", "\u2742", "\u266a", "\u2600", "\u262f", "\u2740"};
    /** Every class is playable; the neutral entry is not. */
    public static final boolean[] READY = {false, true, true, true, true, true, true, true, true,
        true, true, true, true};
    /**
     * Hit die size per class id, 0 for the neutral entry. HP_GROWTH follows from it: a d6 gives
     * 12, d8 15, d10 18 and d12 21, so Barbarian's 12 pairs with 21 and Fighter's 10 with 18;
     * change the two tables together.
     */
    public static final int[] HIT_DIE = {0, 6, 10, 12, 8, 10, 8, 8, 6, 8, 10, 8, 8};
    /**
     * Health points gained per level above the first, in tenths: three tenths of the hit die's
     * fixed per-level HP (4, 5, 6 or 7), the rate at which Tough turns 2 HP a level into hearts.
     */
    public static final int[] HP_GROWTH = {0, 12, 18, 21, 15, 18, 15, 15, 12, 15, 18, 15, 15};
    /** Ability Score Improvement levels a class gets on top of 4, 8, 12, 16 and 19. */
    public static final int[][] EXTRA_ASI = {{}, {}, {6, 14}, {}, {10}, {}, {}, {}, {}, {}, {}, {}, {}};
    /**
     * Display text naming each class's main ability or abilities, free text with its "or" and
     * "and" as written.
     */
    public static final String[] PRIMARY = {"", "INT", "STR or DEX", "STR", "DEX", "DEX and WIS",
        "WIS", "CHA", "CHA", "CHA", "STR and CHA", "DEX and WIS", "WIS"};
    /** Saving throw proficiencies, one bit per ability in Sheet.ABILITY order (bit 0 STR). */
    private static final int[] SAVES = {0, 8 | 16, 1 | 4, 1 | 4, 2 | 8, 1 | 2, 16 | 32, 16 | 32,
        4 | 32, 2 | 32, 16 | 32, 1 | 2, 8 | 16};
    /** 0 no spellcasting, 1 full caster, 2 half caster, 3 Pact Magic. */
    public static final int[] CAST = {0, 1, 0, 0, 0, 2, 1, 3, 1, 1, 2, 0, 1};
    /** The casting ability (Sheet.ABILITY index), or -1 for a class that casts nothing itself. */
    public static final int[] CAST_ABILITY = {-1, 3, -1, -1, -1, 4, 4, 5, 5, 5, 5, -1, 4};
    /** What the class casts with; empty for classes without spellcasting. */
    public static final String[] FOCUS = {"", "Spellbook", "", "", "", "Druidic Focus", "Holy Symbol",
        "Pact Focus", "Arcane Focus", "Musical Instrument", "Holy Symbol", "", "Druidic Focus"};
    /** Lines on the class pick page. */
    public static final String[][] BLURB = {
        {},
        {"Learns spells into a spellbook and prepares them.",
            "The widest spell list, and the frailest body."},
        {"A master of arms: Second Wind (R), Action Surge (Y).",
            "Fighting Styles, extra feats and Indomitable saves."},
        {"Rage (R): more melee damage, half physical damage.",
            "Reckless Attack (Y); unarmored, DEX and CON guard you."},
        {"Sneak Attack on a distracted or flanked foe.",
            "Cunning Action (R), Steady Aim (Y), Cunning Strike (B)."},
        {"Free Hunter's Marks, swift feet and nature magic.",
            "Later Tireless (R) and Nature's Veil (Y)."},
        {"Divine Spark (R) harms or heals; Turn Undead (Y).",
            "Heals and protects through a holy symbol."},
        {"Few spell slots that come back on a short rest,",
            "and Eldritch Invocations that shape your pact."},
        {"Innate Sorcery (R); Font of Magic (Y) trades slots",
            "for sorcery points; Metamagic (B) bends spells."},
        {"Bardic Inspiration (R) lends allies a die to add.",
            "Countercharm (Y); half proficiency on other saves."},
        {"Lay on Hands (R), Channel Divinity (Y), smites",
            "and an aura that lifts the saves of allies near you."},
        {"Martial arts, unarmored; Focus Points fuel Flurry of",
            "Blows (R), Patient Defense (Y), Step of the Wind (B)."},
        {"Wild Shape (R) into beasts, a fox companion (Y),",
            "and nature magic cast through a druidic focus."}
    };

    // ---- class resources ----------------------------------------------------
    /** Resource slots 0..3 per class; an empty name means the slot is unused. Slot 3 is the subclass's. */
    public static final String[][] RES_NAME = {
        {"", "", "", ""},
        {"", "", "", ""},
        {"", "", "", ""},
        {"Rage", "", "", ""},
        {"Stroke of Luck", "", "", ""},
        {"Favored Enemy", "Tireless", "Nature's Veil", ""},
        {"Channel Divinity", "Divine Intervention", "", ""},
        {"Magical Cunning", "Mystic Arcanum", "", ""},
        {"Sorcery Points", "Innate Sorcery", "", ""},
        {"Bardic Inspiration", "", "", ""},
        {"Lay on Hands", "Channel Divinity", "Faithful Steed", ""},
        {"Focus Points", "", "", ""},
        {"Wild Shape", "", "", ""}
    };
    /**
     * 0 comes back only with a long rest (or through the kit's own short-rest rule), 1 refills on
     * a short rest, 2 regains one use per short rest.
     */
    private static final int[][] RES_REST = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {2, 0, 0, 0}, {1, 0, 0, 0}, {0, 0, 0, 0},
        {2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 2, 0, 0}, {1, 0, 0, 0},
        {2, 0, 0, 0}
    };
    /**
     * Glyph per resource slot, shaped and indexed like RES_NAME, with an empty string for unused
     * slots. resGlyph reads it only when SUB_RES gives no slot-3 override, and slot 3 is empty in
     * every row, so a non-empty slot-3 glyph only comes from SUB_RES.
     */
    private static final String[][] RES_GLYPH = {
        {"", "", "", ""},
        {"", "", "", ""},
        {"", "", "", ""},
        {"\u2668", "", "", ""},
        {"\u2727", "", "", ""},
        {"\u27b6", "\u2665", "\u2618", ""},
        {"\u2600", "\u271f", "", ""},
        {"\u269d", "\u2727", "", ""},
        {"\u2737", "\u2742", "", ""},
        {"\u266a", "", "", ""},
        {"\u271a", "\u2600", "\u265e", ""},
        {"\u262f", "", "", ""},
        {"\u2740", "", "", ""}
    };
    /**
     * Colour per resource slot, indexed like RES_NAME, with 0 for an unused slot. Slot 3 holds 0
     * in every row, so a slot-3 colour other than 0 only comes from a subclass's SUB_RES entry.
     */
    private static final int[][] RES_COLOR = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0xFF6A3A, 0, 0, 0}, {0xFFE08A, 0, 0, 0},
        {0x8FE38A, 0xFF8A8A, 0x7FD1A8, 0}, {0xFFE680, 0xFFE680, 0, 0}, {0xC9A0FF, 0xC9A0FF, 0, 0},
        {0xFF8AE0, 0xFF6AD5, 0, 0}, {0xE07FD9, 0, 0, 0}, {0xFFE680, 0xFFE680, 0xF2D06B, 0},
        {0x7FD1E8, 0, 0, 0}, {0x8FE38A, 0, 0, 0}
    };

    // ---- class options (bits of dnd.opts) ----------------------------------------------
    public static final String[] OPT_TITLE = {"", "", "", "", "", "", "Divine Order",
        "Eldritch Invocation", "Metamagic", "", "", "", "Primal Order"};
    /** Option names; a " (...)" suffix is left off where space is short. The key is the name before it in snake case. */
    public static final String[][] OPT_NAME = {
        {}, {}, {}, {}, {}, {},
        {"Protector", "Thaumaturge"},
        {"Pact of the Blade", "Pact of the Tome", "Armor of Shadows", "Eldritch Mind", "Devil's Sight",
            "Otherworldly Leap", "Fiendish Vigor", "Gift of the Depths", "One with Shadows",
            "Thirsting Blade", "Lifedrinker", "Devouring Blade", "Witch Sight"},
        {"Careful Spell (1 SP)", "Distant Spell (1 SP)", "Empowered Spell (1 SP)", "Extended Spell (1 SP)",
            "Heightened Spell (2 SP)", "Quickened Spell (2 SP)", "Twinned Spell (1 SP)"},
        {}, {}, {},
        {"Magician", "Warden"}
    };
    /**
     * One number per option, parallel to OPT_NAME row by row: the Warlock row has 13 entries for
     * its 13 names, so Lifedrinker at index 10 reads 9. Classes without options have empty rows.
     */
    public static final int[][] OPT_LEVEL = {
        {}, {}, {}, {}, {}, {},
        {1, 1},
        {1, 1, 1, 1, 2, 2, 2, 5, 5, 5, 9, 12, 15},
        {2, 2, 2, 2, 2, 2, 2},
        {}, {}, {},
        {1, 1}
    };
    /** The option an option needs first, or -1. */
    public static final int[][] OPT_REQ = {
        {}, {}, {}, {}, {}, {},
        {-1, -1},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 9, -1},
        {-1, -1, -1, -1, -1, -1, -1},
        {}, {}, {},
        {-1, -1}
    };
    /**
     * Description lines indexed [class][option][line] in OPT_NAME order. Each option has two
     * lines; the second is an empty string when the text fits on one.
     */
    public static final String[][][] OPT_DESC = {
        {}, {}, {}, {}, {}, {},
        {
            {"Trained for battle: +2 armor while you", "wear a chestplate."},
            {"Learn one more cantrip from the Cleric", "list; your lore of the divine runs deep."}
        },
        {
            {"Your melee weapon hits add your CHA", "modifier to their damage."},
            {"Learn cantrips from any class's spell", "list."},
            {"Mage Armor at will: +6 armor while you", "wear no chestplate."},
            {"Advantage on CON saves to keep", "concentrating on a spell."},
            {"See in the dark: Darkness and Blindness", "can't touch you, and dark places are lit."},
            {"You jump a quarter higher.", ""},
            {"A minute out of combat grants you 12", "temporary hit points."},
            {"Breathe underwater and swim with", "Dolphin's Grace."},
            {"Sneaking in darkness turns you", "invisible."},
            {"Melee weapons swing half again as fast.", ""},
            {"Melee weapon hits deal +1d6 damage and", "heal you 1d6."},
            {"Melee weapons swing twice as fast", "(replaces Thirsting Blade)."},
            {"Invisible creatures within 30 ft glow.", ""}
        },
        {
            {"Allies caught in your area spells", "shrug them off."},
            {"Your spells reach twice as far.", ""},
            {"Your spell damage adds your CHA", "modifier (at least 1)."},
            {"Your spells last twice as long.", ""},
            {"The target of your spell saves", "with disadvantage."},
            {"Your spell is cast in an instant.", ""},
            {"A single-target spell also strikes", "a second creature."}
        },
        {}, {}, {},
        {
            {"Learn one more cantrip from the Druid", "list."},
            {"Trained for battle: +2 armor while you", "wear a chestplate."}
        }
    };
    /** The level of each choice a class gets; one entry per option owed. */
    private static final int[][] OPT_AT = {
        {}, {}, {}, {}, {}, {},
        {1},
        {1, 2, 2, 5, 5, 7, 9, 12, 15, 18},
        {2, 2, 10, 10, 17, 17},
        {}, {}, {},
        {1}
    };

    // ---- subclasses ---------------------------------------------------------
    /** Subclass keys as the kits use them; index 0 is "no subclass". */
    public static final String[][] SUB_KEY = {
        {""},
        {"", "bladesinger", "jack_of_all_trades"},
        {"", "champion", "samurai", "knight_ender_dragon"},
        {"", "berserker", "ancestral_guardian", "zealot", "wild_magic"},
        {"", "arcane_trickster", "thief", "swashbuckler", "sculk_dweller", "assassin"},
        {"", "nether_wanderer", "ender_winder", "beast_master"},
        {"", "life", "twilight", "light", "death", "garlic_bread"},
        {"", "hexblade", "ward_pact", "great_old_one", "undying"},
        {"", "wild_magic", "shadow", "illager_offspring"},
        {"", "eloquence", "swords", "creation", "mining_crafting", "testificates"},
        {"", "conquest", "oathbreaker", "glory", "redemption", "villagers"},
        {"", "mercy", "shadow", "astral_self"},
        {"", "moon", "shepherd", "sculk"}
    };
    /**
     * Display names indexed exactly as SUB_KEY, so one [class][sub] pair reads the same subclass
     * in either table; subName returns from here. Index 0 in each row is the empty "no subclass"
     * entry.
     */
    public static final String[][] SUB_NAME = {
        {""},
        {"", "Bladesinger", "Jack of All Trades"},
        {"", "Champion", "Samurai", "Knight of the Ender Dragon"},
        {"", "Path of the Berserker", "Path of the Ancestral Guardian", "Path of the Zealot",
            "Path of Wild Magic"},
        {"", "Arcane Trickster", "Thief", "Swashbuckler", "Sculk Dweller", "Assassin"},
        {"", "Nether Wanderer", "Ender Winder", "Beast Master"},
        {"", "Life Domain", "Twilight Domain", "Light Domain", "Death Domain", "Garlic Bread Domain"},
        {"", "The Hexblade", "Ward Pact", "The Great Old One", "The Undying"},
        {"", "Wild Magic", "Shadow Magic", "Illager Offspring"},
        {"", "College of Eloquence", "College of Swords", "College of Creation",
            "College of Mining & Crafting", "College of Testificates"},
        {"", "Oath of Conquest", "Oathbreaker", "Oath of Glory", "Oath of Redemption",
            "Oath of the Villagers"},
        {"", "Warrior of Mercy", "Warrior of Shadow", "Way of the Astral Self"},
        {"", "Circle of the Moon", "Circle of the Shepherd", "Circle of Sculk"}
    };
    /**
     * One summary sentence per subclass, indexed [class][sub] like SUB_KEY, with an empty string
     * at sub 0. It is public and read by raw index, so an out-of-range cls or sub throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[][] SUB_SUMMARY = {
        {""},
        {"", "A blade-dancing wizard: Bladesong makes you quick, hard to hit and deadly in melee.",
            "A dabbler who learns spells from every class list and borrows a rogue's footwork."},
        {"", "Raw athletic power: more critical hits, Heroic Inspiration and a body that won't quit.",
            "Fighting Spirit hardens your blows; an elegant, tireless warrior to the end.",
            "Steps through the End like an enderman and breathes the dragon's poison."},
        {"", "Frenzied rage: extra dice, no fear, blows returned and a terrifying presence.",
            "Spirits guard your allies: foes you strike struggle to hurt anyone else.",
            "Divine fury: radiant strikes, healing dice and, at last, wings of a god.",
            "Every rage sets off a wild surge of magic; you sense and lend magic too."},
        {"", "Wizard spells and a mage hand that fetches dropped loot.",
            "Fast hands, wall climbing and slipping away from pursuers.",
            "Duels one foe at a time with fancy footwork and panache.",
            "Born of the deep dark: strikes harder in darkness, shanks with sonic booms.",
            "Strikes first and hardest at creatures that haven't noticed you."},
        {"", "Walks on lava, shrugs off fire and wither, and sets arrows ablaze.",
            "Blinks through space, lifts foes with shulker arrows and walks through rifts.",
            "A primal wolf companion fights at your command."},
        {"", "Master healer: stronger healing spells and Preserve Life.",
            "Guardian of the night: darkvision, a sanctuary of temporary HP and night flight.",
            "Radiant fire: Warding Flare, Radiance of the Dawn and the Corona of Light.",
            "Necrotic power: Touch of Death, and Necromancy that reaps a second foe.",
            "Blessed garlic bread heals your friends and sends the undead fleeing."},
        {"", "A patron of cursed weapons: curse a foe, strike with CHA, raise specters.",
            "A pact with the Warden of the deep dark: thunder, darkness and an ancient ward.",
            "An unknowable mind: read your foes, reflect psychic harm, enthrall creatures.",
            "A pact against death: undead ignore you, and you cheat death itself."},
        {"", "Chaotic magic: wild surges, Tides of Chaos and bending luck.",
            "Shadow-born: darkness, a hound of ill omen and the strength of the grave.",
            "Illager blood: evoker's fangs, vex swarms, totem blood and a ravager's charge."},
        {"", "Silver tongue: Unsettling Words, cheaper trades and inspiration that spreads.",
            "Blade flourishes ride your Inspiration dice; you fight faster with a sword.",
            "Songs that make things: motes of potential, created blocks and a dancing golem.",
            "The song of the forge: Haste for your crew, mended tools and mining power.",
            "The village's own bard: better trades, golem guardians and fresh stock."},
        {"", "Rule through fear: frighten foes and root them in your aura.",
            "Dark power: command undead, strike with hate and shrug off weapons.",
            "Heroic deeds: peerless athletics, inspiring smites and a swift aura.",
            "Peace first: punish the violent and take blows for your friends.",
            "Sworn to the village: ward villagers and golems and call a golem to your side."},
        {"", "Heal with one hand and harm with the other.",
            "Darkness, shadow steps and invisibility in dim light.",
            "Summon astral arms that reach farther and hit harder."},
        {"", "Fierce Wild Shapes: polar bears and ravagers, moonlight steps.",
            "Spirit totems of bear, hawk and unicorn, and wolves at your call.",
            "The deep dark's circle: warden form, shriekers and sculk that feeds on death."}
    };
    /** Every listed subclass is implemented and can be picked. */
    public static final boolean[][] SUB_READY = {
        {false},
        {false, true, true},
        {false, true, true, true},
        {false, true, true, true, true},
        {false, true, true, true, true, true},
        {false, true, true, true},
        {false, true, true, true, true, true},
        {false, true, true, true, true},
        {false, true, true, true},
        {false, true, true, true, true, true},
        {false, true, true, true, true, true},
        {false, true, true, true},
        {false, true, true, true}
    };
    /** Subclasses still to be decided (listed, not pickable); none at present. */
    public static final boolean[][] SUB_TBD = {
        {false},
        {false, false, false},
        {false, false, false, false},
        {false, false, false, false, false},
        {false, false, false, false, false, false},
        {false, false, false, false},
        {false, false, false, false, false, false},
        {false, false, false, false, false},
        {false, false, false, false},
        {false, false, false, false, false, false},
        {false, false, false, false, false, false},
        {false, false, false, false},
        {false, false, false, false}
    };
    /** Homebrew subclasses, made for this world rather than taken from the rules. */
    public static final boolean[][] SUB_HB = {
        {false},
        {false, false, true},
        {false, false, false, true},
        {false, false, false, false, false},
        {false, false, false, false, true, false},
        {false, true, true, false},
        {false, false, false, false, false, true},
        {false, false, true, false, false},
        {false, false, false, true},
        {false, false, false, false, true, true},
        {false, false, false, false, false, true},
        {false, false, false, false},
        {false, false, false, true}
    };
    /** Feature lines, "name: details"; the list shows the name and a hover shows the details. */
    public static final String[][][] SUB_FEATURES = {
        {{}},
        {{},
            {"Lv 3 Bladesong: B, with no chestplate or shield: +2 armor per INT point, faster, +INT to CON saves for a minute. Proficiency bonus uses per long rest.",
                "Lv 6 Extra Attack: you attack half again as fast.",
                "Lv 10 Song of Defense: while singing, a hit of 6 or more burns your lowest spell slot to turn aside 5 damage per slot level.",
                "Lv 14 Song of Victory: while singing, your melee hits add your INT modifier."},
            {"Lv 3 Any List: learn spells from every class's spell list.",
                "Lv 3 Jack of All Trades: half your proficiency bonus on saves you aren't proficient in.",
                "Lv 6 Borrowed Talent: B: Dash and Disengage for 3 s, once per round.",
                "Lv 10 Polymath: one more Ability Score Improvement or feat.",
                "Lv 14 Master of None: +1 to every ability (up to 22)."}},
        {{},
            {"Lv 3 Improved Critical: 10% of your hits are critical (15% from level 15); a critical gives a burst of speed.",
                "Lv 3 Remarkable Athlete: you jump higher and fall a block farther unhurt.",
                "Lv 10 Heroic Inspiration: regained in combat; your next failed save rolls again.",
                "Lv 18 Survivor: at half health or less you regain 5 + CON every few seconds.",
                "Lv 18 Defy Death: once, a death save with advantage keeps you standing."},
            {"Lv 3 Fighting Spirit: B: temporary HP (5, 10 at 10, 15 at 15) and +20% weapon damage for a round. 3 uses per long rest.",
                "Lv 7 Elegant Courtier: proficiency in WIS saves.",
                "Lv 10 Tireless Spirit: starting a fight with no uses left gives you one back.",
                "Lv 15 Rapid Strike: during Fighting Spirit you attack half again as fast.",
                "Lv 18 Strength Before Death: once per long rest, fall to 1 HP instead of dying and ignore harm for a round."},
            {"Lv 3 Ender Step: B: teleport behind the creature you look at (30 ft). Proficiency bonus uses per long rest.",
                "Lv 7 Dragon's Breath: sneak + B: a 4d6 poison cone (CON save for half) that leaves a cloud. Once per short rest.",
                "Lv 10 End Resilience: no fall damage or levitation; once per long rest the void throws you back to safe ground.",
                "Lv 15 Slow Fall: crouch while falling to drift down.",
                "Lv 18 Avatar of the End: Ender Step is free once per round."}},
        {{},
            {"Lv 3 Frenzy: raging with Reckless Attack, once per round a hit adds a d6 per point of rage damage.",
                "Lv 6 Mindless Rage: you can't be frightened while raging.",
                "Lv 10 Retaliation: a creature that hits you in melee takes a blow back, once per round.",
                "Lv 14 Intimidating Presence: B: foes within 30 ft are frightened for a minute (WIS save). Once per long rest, or spend a Rage."},
            {"Lv 3 Ancestral Protectors: raging, the first creature you hit each round deals half damage to anyone but you.",
                "Lv 6 Spirit Shield: raging, cut the damage to an ally within 30 ft by 2d6 (3d6 at 10, 4d6 at 14), once per round.",
                "Lv 10 Consult the Spirits: B: creatures within 60 ft glow and ores nearby shimmer. Once per short rest.",
                "Lv 14 Vengeful Ancestors: what Spirit Shield stops strikes the attacker as force."},
            {"Lv 3 Divine Fury: raging, once per round a hit adds 1d6 + half your level.",
                "Lv 3 Warrior of the Gods: B: spend a die to heal 1d12 (4 dice, 5 at 6, 6 at 12, 7 at 17).",
                "Lv 6 Fanatical Focus: once per rage, reroll a failed save.",
                "Lv 10 Zealous Presence: sneak + B: players within 60 ft gain Strength and advantage. Once per long rest, or spend a Rage.",
                "Lv 14 Rage of the Gods: once per long rest a rage gives you flight for a minute, resistance to necrotic, psychic and radiant, and a Rage to lift a fallen ally."},
            {"Lv 3 Wild Surge: every rage sets off a random surge of magic.",
                "Lv 3 Magic Awareness: B: magical creatures within 60 ft glow. Proficiency bonus uses per long rest.",
                "Lv 6 Bolstering Magic: sneak + B: a player regains a spell slot or adds 1d3 to attacks and saves.",
                "Lv 10 Unstable Backlash: harm while raging sets off a new surge.",
                "Lv 14 Controlled Surge: roll two surges and keep the better."}},
        {{},
            {"Lv 3 Spellcasting: learn Wizard spells and cast them with INT.",
                "Lv 3 Mage Hand Legerdemain: sneak + B: dropped items within 30 ft fly to you.",
                "Lv 9 Magical Ambush: your spells deal 25% more while you are hidden.",
                "Lv 13 Versatile Trickster: a creature your spell hits is open to Sneak Attack for 6 s."},
            {"Lv 3 Fast Hands: sneak + B: use the food or potion in your hand at once.",
                "Lv 3 Second-Story Work: climb walls by sneaking against them, and jump higher.",
                "Lv 9 Supreme Sneak: while sneaking, pursuers farther than 40 ft lose you.",
                "Lv 17 Thief's Reflexes: you attack twice as fast for 6 s when a fight starts."},
            {"Lv 3 Fancy Footwork: a creature you strike can't hurt you for a second.",
                "Lv 3 Rakish Audacity: Sneak Attack when no other foe is within 10 ft.",
                "Lv 9 Panache: sneak + B: a creature that fails a WIS save has eyes only for you for a minute.",
                "Lv 17 Master Duelist: once per short rest, Sneak Attack without the usual need."},
            {"Lv 3 Child of the Deep Dark: Darkness and fear can't touch you; one more Sneak Attack die in the dark.",
                "Lv 9 Sculk Shroud: sneaking in the dark makes you invisible.",
                "Lv 13 Sonic Shank: sneak + B: your next melee hit sends a 4d10 thunder roar 30 ft ahead. Once per long rest.",
                "Lv 17 Echo Body: thunder can't hurt you."},
            {"Lv 3 Assassinate: your first Sneak Attack on a creature not hunting you adds more dice and your level.",
                "Lv 13 Envenom Weapons: the Poison Cunning Strike also deals 2d6 poison.",
                "Lv 17 Death Strike: Assassinate doubles its damage on a failed CON save."}},
        {{},
            {"Lv 3 Lava Strider: B: walk on lava with fire resistance for 10 s. WIS modifier uses per long rest.",
                "Lv 3 Nether Hide: fire damage is halved.",
                "Lv 7 Blazing Arrows: your arrows deal +1d6 and set targets alight.",
                "Lv 11 Nether Bane: Nether creatures near you are weakened.",
                "Lv 15 Wither Slayer: immune to Wither; weapon hits on withers deal +1d8."},
            {"Lv 3 Void Step: B: teleport up to 30 ft where you look. Proficiency bonus uses per long rest.",
                "Lv 7 Ender Arrows: your arrows deal +1d6.",
                "Lv 11 Shulker Shot: once per round an arrow hit makes the target float.",
                "Lv 15 Rift Walker: sneak + B marks a spot, again takes you back to it, across dimensions too. Once per long rest."},
            {"Lv 3 Primal Companion: B: a wolf joins you; B again sends it at what you look at. If it falls, it returns after a long rest.",
                "Lv 7 Exceptional Training: your companion takes a quarter less damage.",
                "Lv 11 Bestial Fury: your companion deals half again as much damage.",
                "Lv 15 Share Spells: spells you cast on yourself also reach your companion."}},
        {{},
            {"Lv 3 Domain Spells: Bless, Cure Wounds, Aid, Lesser Restoration; Mass Healing Word at 5, Death Ward at 7, Greater Restoration and Mass Cure Wounds at 9. Always prepared.",
                "Lv 3 Disciple of Life: healing spells restore 2 + the slot level more.",
                "Lv 3 Preserve Life: B: Channel Divinity heals players within 30 ft up to half health (5 HP per level in all).",
                "Lv 6 Blessed Healer: healing someone else heals you as well.",
                "Lv 17 Supreme Healing: your healing dice roll their maximum."},
            {"Lv 3 Eyes of Night: you see in the dark.",
                "Lv 3 Twilight Sanctuary: B: Channel Divinity; for a minute players within 30 ft gain 1d6 + level temporary HP every 6 s.",
                "Lv 6 Steps of Night: sneak + B in dim light: fly for a minute. Proficiency bonus uses per long rest.",
                "Lv 17 Twilight Shroud: players in your sanctuary take a fifth less damage."},
            {"Lv 3 Domain Spells: Burning Hands, Scorching Ray; Fireball at 5, Flame Strike at 9. Always prepared.",
                "Lv 3 Warding Flare: when attacked, halve the damage and blind the attacker. WIS modifier uses per long rest.",
                "Lv 3 Radiance of the Dawn: B: Channel Divinity sears foes within 30 ft for 2d10 + level radiant (CON save for half).",
                "Lv 6 Improved Warding Flare: shield allies within 30 ft too, with 2d6 + WIS temporary HP; uses come back on a short rest.",
                "Lv 17 Corona of Light: sneak + B: for a minute foes within 60 ft falter at their saves. Once per long rest."},
            {"Lv 3 Domain Spells: False Life; Vampiric Touch at 5, Blight and Death Ward at 7. Always prepared.",
                "Lv 3 Reaper: your Necromancy cantrips strike a second foe nearby.",
                "Lv 3 Touch of Death: B: Channel Divinity; your next melee hit deals +5 + twice your level necrotic.",
                "Lv 17 Improved Reaper: Necromancy spells up to 5th level reap too."},
            {"Lv 3 Blessed Loaf: B: Channel Divinity bakes Garlic Bread for each player near you; it heals, regenerates and cures poison.",
                "Lv 3 Garlic Breath: undead close to you are weakened and burned; zombies flee.",
                "Lv 6 Hearty Crust: your bread also grants absorption.",
                "Lv 17 Feast of the Faithful: sneak + B: for a minute players near you regenerate and shake off poison. Once per long rest."}},
        {{},
            {"Lv 3 Patron Spells: Shield; Cone of Cold at 9. Always prepared.",
                "Lv 3 Hexblade's Curse: B: curse a creature for a minute: +proficiency damage against it, and its death heals you level + CHA. Once per short rest.",
                "Lv 3 Hex Warrior: melee weapon hits add your CHA modifier.",
                "Lv 6 Accursed Specter: once per long rest, a humanoid you slay rises to serve you.",
                "Lv 10 Armor of Hexes: your cursed foe's attacks miss you half the time.",
                "Lv 14 Master of Hexes: when the cursed foe dies, the curse jumps to another nearby."},
            {"Lv 3 Warden's Senses: you sense creatures on the ground within 30 ft, and your Eldritch Blast deals +1d6.",
                "Lv 6 Darkness Cloak: B: foes within 30 ft are plunged into darkness and lose you. Once per short rest.",
                "Lv 10 Deep Dark Born: thunder damage is halved and Darkness can't touch you.",
                "Lv 14 Ancient Ward: Y: for 30 s the Warden's echo blasts a foe for 3d10 thunder every 2 s. Once per long rest."},
            {"Lv 5 Patron Spells: Hunger of Hadar. Always prepared.",
                "Lv 6 Clairvoyant Combatant: B: a creature that fails a WIS save deals you half damage and takes 25% more from you for a minute. Once per short rest.",
                "Lv 10 Eldritch Hex: your Hex leaves its target faltering at saves.",
                "Lv 10 Thought Shield: psychic damage is halved and turned back on its source.",
                "Lv 14 Create Thrall: Y: a creature that fails a WIS save serves you for an hour. Once a minute."},
            {"Lv 3 Patron Spells: False Life; Death Ward at 7. Always prepared.",
                "Lv 3 Among the Dead: undead leave you alone unless you attack them.",
                "Lv 6 Defy Death: once per long rest, rise with 1d8 + CON instead of dying.",
                "Lv 10 Undying Nature: you need neither air nor food.",
                "Lv 14 Indestructible Life: B: heal 1d8 + your level. Once per short rest."}},
        {{},
            {"Lv 3 Wild Magic Surge: spending a spell slot may set off a random surge.",
                "Lv 3 Tides of Chaos: sneak + B: your next failed save rolls again; a surge brings it back.",
                "Lv 6 Bend Luck: 2 sorcery points turn a nearby player's narrowly failed save.",
                "Lv 14 Controlled Chaos: surges roll twice and keep the better."},
            {"Lv 3 Eyes of the Dark: you see in the dark, Darkness and fear can't touch you; sneak + B: 2 sorcery points for a blinding cloud of darkness.",
                "Lv 3 Strength of the Grave: once per long rest, a CHA save leaves you at 1 HP instead of dying.",
                "Lv 6 Hound of Ill Omen: sneak + B at a foe: 3 sorcery points send a hound to hunt it.",
                "Lv 14 Shadow Walk: sneak + B in darkness with nothing in sight: teleport up to 120 ft."},
            {"Lv 3 Evoker's Fangs: sneak + B: 1 sorcery point raises a line of fangs.",
                "Lv 6 Vex Swarm: sneak + B looking up: 3 sorcery points for two vexes (1 minute).",
                "Lv 14 Totem Blood: once per long rest, cheat death with regeneration and fire resistance.",
                "Lv 18 Ravager's Charge: sprint + B: charge through your foes. Once per short rest."}},
        {{},
            {"Lv 3 Unsettling Words: B: spend Bardic Inspiration; a creature within 60 ft saves with disadvantage.",
                "Lv 3 Silver Tongue: villagers trade 15% cheaper.",
                "Lv 6 Unfailing Inspiration: a die spent on a failed save is kept.",
                "Lv 14 Infectious Inspiration: a die that saves someone passes on to another player nearby."},
            {"Lv 3 Blade Flourish: B cycles Defensive, Slashing and Mobile; a melee hit spends a die for it.",
                "Lv 3 Blade Style: a sword with an empty off hand deals +2.",
                "Lv 6 Extra Attack: you attack half again as fast.",
                "Lv 14 Master's Flourish: flourishes use a free d6 instead of a die."},
            {"Lv 3 Mote of Potential: your Inspiration dice leave a mote: thunder on attacks, temporary HP on saves.",
                "Lv 3 Performance of Creation: B at a block: create stacks of it. Once per long rest.",
                "Lv 6 Animating Performance: sneak + B: a dancing golem fights beside you for an hour (shares the use).",
                "Lv 14 Creative Crescendo: create one stack per CHA point."},
            {"Lv 3 Song of the Forge: B: spend Bardic Inspiration; Haste II and luck for you and your crew for a minute.",
                "Lv 6 Masterwork: sneak + B: fully repair the item in your hand. Once per short rest.",
                "Lv 6 Ore Sense: sneaking shows the ores around you.",
                "Lv 14 Resonant Pick: sneaking with a pickaxe breaks a 3x3 face."},
            {"Lv 3 Village Darling: villagers trade 20% cheaper, 10% for players near you.",
                "Lv 3 Hmm-sona: B: spend Bardic Inspiration; for 5 minutes iron golems turn on whoever hurts you.",
                "Lv 6 Trader's Tongue: sneak + B at a villager: it restocks. Once per long rest.",
                "Lv 14 Raid Breaker: raiders near you are slowed and weakened."}},
        {{},
            {"Lv 3 Oath Spells: Armor of Agathys; Hold Person and Spiritual Weapon at 5, Stoneskin at 13. Always prepared.",
                "Lv 3 Conquering Presence: sneak + B: Channel Divinity frightens foes within 30 ft (WIS save).",
                "Lv 7 Aura of Conquest: frightened foes near you are rooted and take psychic damage.",
                "Lv 15 Scornful Rebuke: attackers take your CHA modifier in psychic damage."},
            {"Lv 3 Oath Spells: Hellish Rebuke, Inflict Wounds; Darkness at 5, Blight at 13. Always prepared.",
                "Lv 3 Control Undead: sneak + B at an undead: Channel Divinity; it serves you for an hour (WIS save).",
                "Lv 3 Dreadful Aspect: sneak + B otherwise: Channel Divinity frightens foes within 30 ft.",
                "Lv 7 Aura of Hate: your melee hits add your CHA modifier.",
                "Lv 15 Supernatural Resistance: physical damage is halved."},
            {"Lv 3 Oath Spells: Guiding Bolt; Haste at 9, Freedom of Movement at 13, Flame Strike at 17. Always prepared.",
                "Lv 3 Peerless Athlete: sneak + B: Channel Divinity; Speed and Jump Boost II for 10 minutes.",
                "Lv 3 Inspiring Smite: after a smite, players near you share 2d8 + level temporary HP.",
                "Lv 7 Aura of Alacrity: you move faster, and players near you gain Speed.",
                "Lv 15 Glorious Defense: once per round, a hit on you is cut by your CHA modifier."},
            {"Lv 3 Oath Spells: Hold Person at 5, Stoneskin at 13, Hold Monster at 17. Always prepared.",
                "Lv 3 Rebuke the Violent: sneak + B: Channel Divinity; the next creature to hurt a friend near you takes that damage back as radiant.",
                "Lv 7 Aura of the Guardian: take the blow for a friend beside you, once per round.",
                "Lv 15 Protective Spirit: below half health you regain 1d6 + half your level every 6 s."},
            {"Lv 3 Hearth Ward: sneak + B: Channel Divinity; villagers and golems within 60 ft gain Resistance and Regeneration for a minute.",
                "Lv 3 Village Champion: with three villagers near, you are Hero of the Village.",
                "Lv 7 Aura of the Hearth: raiders near you are weakened.",
                "Lv 15 Golem Oath: once per long rest, falling below half health in a fight calls an iron golem."}},
        {{},
            {"Lv 3 Hand of Healing: sneak + B: 1 Focus heals the ally before you (or you) a martial die + WIS.",
                "Lv 3 Hand of Harm: during Flurry of Blows, once per round a bare-handed hit adds a martial die + WIS (1 Focus, free from 11).",
                "Lv 6 Physician's Touch: your healing cures poison, blindness and nausea; Hand of Harm poisons.",
                "Lv 17 Hand of Ultimate Mercy: once per long rest, heal a badly hurt ally 4d10 + WIS and cure more."},
            {"Lv 3 Shadow Arts: sneak + B: 2 Focus blind and darken the foes around you; Darkness can't touch you.",
                "Lv 6 Shadow Step: sneak + B in the dark: teleport up to 60 ft for free; your next hit adds a martial die.",
                "Lv 17 Cloak of Shadows: sneaking in dim light makes you invisible."},
            {"Lv 3 Arms of the Astral Self: sneak + B: 1 Focus; 10 minutes of +2 reach and hits that use WIS in place of DEX, with a force burst as they appear.",
                "Lv 6 Visage of the Astral Self: with the arms out, fear, Darkness and blindness can't touch you.",
                "Lv 11 Body of the Astral Self: +2 armor with the arms out.",
                "Lv 17 Awakened Astral Self: you attack half again as fast with the arms out."}},
        {{},
            {"Lv 3 Circle Forms: the Polar Bear from level 3, the Ravager from 6; Wild Shape gives three times your level in temporary HP.",
                "Lv 3 Circle Spells: Cure Wounds; Mass Cure Wounds at 9. Always prepared.",
                "Lv 6 Improved Circle Forms: while shaped, add WIS to CON saves.",
                "Lv 10 Moonlight Step: B: teleport 30 ft; your next hit adds 1d8. WIS modifier uses per long rest.",
                "Lv 14 Lunar Form: shaped, once per round a hit adds 2d10."},
            {"Lv 3 Spirit Totem: B: a bear (temporary HP), hawk (+1d4 weapon hits) or unicorn (healing) spirit for a minute; sneak + B picks the spirit. Once per short rest.",
                "Lv 10 Guardian Spirit: companions and summons near your totem heal.",
                "Lv 14 Faithful Summons: once per long rest, dropping below a quarter health calls four wolves."},
            {"Lv 3 Sculk Sense: you sense creatures on the ground nearby; shaped, creatures dying near you heal you 1d6 and leave sculk.",
                "Lv 6 Shrieker's Call: B: foes within 30 ft are blinded and lose you. Once per long rest.",
                "Lv 10 Warden Form: Wild Shape into a Warden; B while shaped: a 4d10 thunder sonic boom, once per shape.",
                "Lv 14 Deep Dark Heart: thunder damage is halved; fear, Darkness and blindness can't touch you."}}
    };
    /** Always-prepared subclass spells, "key level ...": the spell is prepared from that class level. */
    private static final String[][] SUB_SPELLS = {
        {""},
        {"", "", ""},
        {"", "", "", ""},
        {"", "", "", "", ""},
        {"", "", "", "", "", ""},
        {"", "", "", ""},
        {"", "bless 3 cure_wounds 3 aid 3 lesser_restoration 3 mass_healing_word 5 death_ward 7"
            + " greater_restoration 9 mass_cure_wounds 9", "",
            "burning_hands 3 scorching_ray 3 fireball 5 flame_strike 9",
            "false_life 3 vampiric_touch 5 blight 7 death_ward 7", ""},
        {"", "shield 3 cone_of_cold 9", "", "hunger_of_hadar 5", "false_life 3 death_ward 7"},
        {"", "", "", ""},
        {"", "", "", "", "", ""},
        {"", "armor_of_agathys 3 hold_person 5 spiritual_weapon 5 stoneskin 13",
            "hellish_rebuke 3 inflict_wounds 3 darkness 5 blight 13",
            "guiding_bolt 3 haste 9 freedom_of_movement 13 flame_strike 17",
            "hold_person 5 stoneskin 13 hold_monster 17", ""},
        {"", "", "", ""},
        {"", "cure_wounds 3 mass_cure_wounds 9", "", ""}
    };
    /** The subclass's resource in slot 3, "name|rest|glyph|colour" (rest as in RES_REST), or empty. */
    private static final String[][] SUB_RES = {
        {""},
        {"", "Bladesong|0|\u2726|C77DFF", ""},
        {"", "", "Fighting Spirit|0|\u2691|FF7A7A", "Ender Step|0|\u25c8|C9A0FF"},
        {"", "", "Consult the Spirits|1|\u25c9|B0C8FF", "Warrior of the Gods|0|\u271a|FFE680",
            "Bolstering Magic|0|\u273a|C9A0FF"},
        {"", "", "", "", "Sonic Shank|0|\u25ce|2FD3C9", ""},
        {"", "Lava Strider|0|\u2668|FF8C42", "Void Step|0|\u25c8|C9A0FF", ""},
        {"", "", "Steps of Night|0|\u263d|B8A8E8", "Warding Flare|0|\u273a|FFF2A0", "", ""},
        {"", "Hexblade's Curse|1|\u2620|9CCB5A", "", "", "Defy Death|0|\u2665|B0D8B0"},
        {"", "Tides of Chaos|0|\u273a|FFD86B", "", "Totem Blood|0|\u2737|9CCB5A"},
        {"", "", "", "Performance of Creation|0|\u266a|E07FD9", "", ""},
        {"", "", "", "", "", ""},
        {"", "", "", ""},
        {"", "Moonlight Step|0|\u263d|D8E8FF", "Spirit Totem|1|\u2740|8FE38A", "Shrieker's Call|0|\u25c9|2FD3C9"}
    };
    /** Option keys, made from OPT_NAME: "Devil's Sight" gives "devils_sight". */
    private static final String[][] OPT_KEY = new String[OPT_NAME.length][];

    static {
        // Builds OPT_KEY once, at class load. The block must stay below the OPT_NAME and OPT_KEY
        // declarations: static initialisers run in source order, so OPT_KEY is allocated, one row
        // per class, before this loop fills it.
        for (int c = 0; c < OPT_NAME.length; c++) {
            // Each row matches its OPT_NAME row in length, so optIndex can use optCount as the
            // bound for both; a class with no options gets a zero-length row.
            OPT_KEY[c] = new String[OPT_NAME[c].length];
            for (int o = 0; o < OPT_NAME[c].length; o++) {
                // The split takes a regex, so the parenthesis is escaped; it cuts off a cost
                // suffix, turning "Heightened Spell (2 SP)" into "heightened spell" and then
                // "heightened_spell". The apostrophe goes before the replaceAll, which would
                // otherwise make it an underscore too; each run of other characters becomes one
                // underscore, so "Pact of the Blade" gives "pact_of_the_blade".
                OPT_KEY[c][o] = OPT_NAME[c][o].split(" \\(")[0].toLowerCase().replace("'", "")
                        .replaceAll("[^a-z0-9]+", "_");
            }
        }
    }

    // ---- lookups --------------------------------------------------------------

    /** A real class id, 1..12. */
    public static boolean valid(int cls) { return cls >= 1 && cls <= 12; }
    /** The id itself when valid, else 0, the neutral entry of every table. */
    public static int clamp(int cls) { return valid(cls) ? cls : 0; }
    /** Whether the class casts spells with slots (full, half or Pact Magic). */
    public static boolean caster(int cls) { return valid(cls) && CAST[cls] != 0; }
    /**
     * Invalid ids give "" without touching NAME, the same text as the neutral entry NAME[0].
     */
    public static String name(int cls) { return valid(cls) ? NAME[cls] : ""; }
    /**
     * Reads bit ability of the class's SAVES mask; the shift binds tighter than &, so this is
     * (SAVES[cls] >> ability) & 1. Example: Wizard's mask is 8 | 16 = 24; ability 3 gives 24 >> 3
     * = 3, low bit 1, proficient; ability 0 gives 24 & 1 = 0. Abilities outside 0..5 and invalid
     * classes answer false.
     */
    public static boolean saveProficient(int cls, int ability) {
        return valid(cls) && ability >= 0 && ability < 6 && (SAVES[cls] >> ability & 1) == 1;
    }

    /**
     * Counts real subclasses by dropping the "no subclass" slot 0 of the SUB_KEY row: Rogue's six
     * entries give 5. Invalid ids give 0, which makes every sub fail hasSub.
     */
    public static int subCount(int cls) { return valid(cls) ? SUB_KEY[cls].length - 1 : 0; }
    /**
     * Sub 0 and anything past the row fail, as does any sub of an invalid class, since subCount is
     * then 0. Once this passes, [cls][sub] is in range for SUB_NAME, SUB_TBD, SUB_SPELLS and
     * SUB_RES, whose rows match SUB_KEY's lengths.
     */
    private static boolean hasSub(int cls, int sub) { return sub >= 1 && sub <= subCount(cls); }
    /** The subclass id of a key, or -1 when the class has no such subclass. */
    public static int subId(int cls, String key) {
        // Starts at 1, so an empty key never matches the "" at slot 0, and an invalid class makes
        // subCount 0 and skips the loop. The class is needed because keys repeat across classes:
        // "wild_magic" is 4 for class 3 but 1 for class 8. A null key never equals a table string
        // and also ends at -1.
        for (int s = 1; s <= subCount(cls); s++) if (SUB_KEY[cls][s].equals(key)) return s;
        return -1;
    }
    /**
     * Out-of-range pairs give "", the same text as the sub 0 entry.
     */
    public static String subName(int cls, int sub) { return hasSub(cls, sub) ? SUB_NAME[cls][sub] : ""; }
    /** A listed subclass that is not still to be decided; readiness is checked apart. */
    public static boolean subPickable(int cls, int sub) { return hasSub(cls, sub) && !SUB_TBD[cls][sub]; }
    /** The class level from which the subclass always has the spell prepared, or 0. */
    public static int subSpellLevel(int cls, int sub, String spellKey) {
        // Checked first, so SUB_SPELLS[cls][sub] below is in range.
        if (!hasSub(cls, sub)) return 0;
        // Splits the entry into alternating key and level words; an empty entry splits to a single
        // empty word, so the loop below never runs and the result is 0. The Life Domain entry is
        // joined from two literals, and the leading space of the second keeps "7" and
        // "greater_restoration" apart.
        String[] w = SUB_SPELLS[cls][sub].split(" ");
        // Steps two words at a time, so keys are only compared at even positions and a level
        // number never matches; i + 1 < w.length keeps the level read in bounds. Example: (6, 1,
        // "death_ward") finds "death_ward 7" and returns 7. The first pair with the key wins, and
        // its level word must be a decimal integer or parseInt throws NumberFormatException.
        for (int i = 0; i + 1 < w.length; i += 2) if (w[i].equals(spellKey)) return Integer.parseInt(w[i + 1]);
        // A spell the subclass does not list gives 0, as an invalid class or sub does.
        return 0;
    }

    /**
     * Number of options in the class's list; 0 for invalid ids and for classes with empty OPT_NAME
     * rows.
     */
    public static int optCount(int cls) { return valid(cls) ? OPT_NAME[cls].length : 0; }
    /** Option choices owed at this level minus those already in the mask, never below 0. */
    public static int optPending(int cls, int level, int mask) {
        // Invalid ids owe nothing, and the OPT_AT[cls] read below needs a valid id.
        if (!valid(cls)) return 0;
        int owed = 0;
        // Counts OPT_AT entries at or below the level, with repeated levels counted each time.
        // Warlock at level 5 reads 1, 2, 2, 5, 5 and owes 5; Sorcerer at level 10 owes 4.
        for (int l : OPT_AT[cls]) if (l <= level) owed++;
        // Every set bit of the mask counts as a choice made, whatever its index. With 5 owed and
        // mask 0b1011 (3 bits) the answer is 2; a mask with more bits than are owed gives 0, not a
        // negative.
        return Math.max(0, owed - Integer.bitCount(mask));
    }
    /** The index of the option with this key, or -1. */
    public static int optIndex(int cls, String key) {
        // The bound optCount is 0 for an invalid class, so OPT_KEY[cls] is only read for ids
        // 1..12. The index found is also the option's bit position in a mask.
        for (int o = 0; o < optCount(cls); o++) if (OPT_KEY[cls][o].equals(key)) return o;
        // No match, or an invalid class, gives -1, which hasOpt turns into false.
        return -1;
    }
    /**
     * Looks the key up in the class's list and tests that bit of the mask: Devil's Sight is
     * Warlock option 4, so hasOpt(mask, 7, "devils_sight") is true when mask & 16 is set. An
     * unknown key gives -1 and false before any shift.
     */
    public static boolean hasOpt(int mask, int cls, String key) {
        int o = optIndex(cls, key);
        return o >= 0 && (mask >> o & 1) == 1;
    }

    /** The subclass's slot-3 resource fields, or null for other slots or none. */
    private static String[] subRes(int cls, int sub, int i) {
        // Only slot 3 can be overridden. split takes a regex, where a bare | would split between
        // every character, hence the escape. A non-empty entry gives four fields: for Spirit Totem
        // (class 12, sub 2) the name "Spirit Totem", rest "1", its glyph and colour "8FE38A". An
        // empty entry gives null, so the callers fall back to the class tables.
        return i == 3 && hasSub(cls, sub) && !SUB_RES[cls][sub].isEmpty() ? SUB_RES[cls][sub].split("\\|") : null;
    }
    /**
     * Guards the class-table reads in the resource lookups; subRes does its own hasSub check.
     */
    private static boolean validSlot(int cls, int i) { return valid(cls) && i >= 0 && i < 4; }
    public static String resName(int cls, int sub, int i) {
        // Checked first because both subRes and RES_NAME index by cls and i.
        if (!validSlot(cls, i)) return "";
        // Slot 3 with no subclass resource falls through to RES_NAME[cls][3], which is empty in
        // every row, so the slot reads as unused.
        String[] r = subRes(cls, sub, i);
        return r != null ? r[0] : RES_NAME[cls][i];
    }
    /** 0 long rest only, 1 a short rest refills it, 2 a short rest gives one back. */
    public static int resRest(int cls, int sub, int i) {
        // An invalid class or slot gives 0, the long-rest-only code.
        if (!validSlot(cls, i)) return 0;
        String[] r = subRes(cls, sub, i);
        // Field 1 of an override must be a decimal integer for parseInt: Druid sub 2 gives 1, a
        // full refill on a short rest. Without an override the class table decides: Barbarian slot
        // 0 reads RES_REST[3][0] = 2.
        return r != null ? Integer.parseInt(r[1]) : RES_REST[cls][i];
    }
    public static String resGlyph(int cls, int sub, int i) {
        if (!validSlot(cls, i)) return "";
        String[] r = subRes(cls, sub, i);
        // Field 2 of the override, else the class table; an invalid class or slot has already
        // returned "".
        return r != null ? r[2] : RES_GLYPH[cls][i];
    }
    public static int resColor(int cls, int sub, int i) {
        // An invalid class or slot answers with the neutral class colour, not the 0 an unused slot
        // gets from RES_COLOR.
        if (!validSlot(cls, i)) return COLOR[0];
        String[] r = subRes(cls, sub, i);
        // The override colour is six hex digits with no prefix, parsed with radix 16: "8FE38A"
        // becomes 0x8FE38A, the same number as Druid's COLOR entry; a prefix such as 0x or # would
        // make parseInt throw.
        return r != null ? Integer.parseInt(r[3], 16) : RES_COLOR[cls][i];
    }

    /** The timed state in class-state bit 0 that the HUD shows with its clock. */
    public static String stanceName(int cls) {
        // Switches on the raw id with no valid() check; 0, any out-of-range id and the six classes
        // not listed (Fighter, Ranger, Cleric, Warlock, Bard, Paladin) all fall to the empty
        // default.
        return switch (cls) {
            case 1 -> "Bladesong";
            case 3 -> "Rage";
            case 4 -> "Hidden";
            case 8 -> "Innate Sorcery";
            case 11 -> "Flurry of Blows";
            case 12 -> "Wild Shape";
            default -> "";
        };
    }
}
