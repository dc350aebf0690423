/*
 * Holds one F row per feat in TABLE, indexed by the id constants, and copies the most-read columns
 * into parallel public arrays when the class loads. Each query takes a feat id and reads its row.
 * Class eligibility combines caster gating from ClassData with the row's cls value. Prerequisites
 * test a six-entry ability array against the row's bits. Ownership is a long folded from two
 * 31-bit scoreboard values. Every lookup indexes TABLE directly, so row order must match the ids.
 */
package dev.ixmelix;

/**
 * The FEAT CATALOG: the static shape of all 35 feats - keys, names, descriptions, caster
 * gating and the repeatable / epic / plus-one flags. Pure data; which feats a given player
 * owns lives in dnd.feats / dnd.feats2 (see objective and bitIn).
 */
public final class FeatData {
    // catalog ids
    public static final int ELEMENTAL_ADEPT = 0, FEY_TOUCHED = 1, MAGIC_INITIATE = 2,
        SPELL_SNIPER = 3, TELEKINETIC = 4, WAR_CASTER = 5, BOON_SPELL_RECALL = 6,
        SHADOW_TOUCHED = 7, ARCHERY = 8, BLIND_FIGHTING = 9, DEFENSE = 10, DUELING = 11,
        GREAT_WEAPON_FIGHTING = 12, INTERCEPTION = 13, PROTECTION = 14,
        THROWN_WEAPON_FIGHTING = 15, UNARMED_FIGHTING = 16, SHARPSHOOTER = 17,
        CROSSBOW_EXPERT = 18, HEAVY_ARMOR_MASTER = 19, SHIELD_MASTER = 20,
        DEFENSIVE_DUELIST = 21, SENTINEL = 22, RESILIENT = 23, DURABLE = 24, ATHLETE = 25,
        SPEEDY = 26, MOUNTED_COMBATANT = 27, MAGE_SLAYER = 28, INSPIRING_LEADER = 29,
        BOON_COMBAT_PROWESS = 30, BOON_FORTITUDE = 31, BOON_RECOVERY = 32, BOON_SPEED = 33,
        BOON_IRRESISTIBLE_OFFENSE = 34;
    /**
     * The fighting-style ids must stay one contiguous block, 8 through 16, because isStyle tests
     * only this range and styles walks it; a style placed outside it would be treated as an
     * ordinary feat.
     */
    public static final int FIRST_STYLE = ARCHERY, LAST_STYLE = UNARMED_FIGHTING;

    // ability bits, used both for the +1 abilities and for the 13-minimum prerequisites
    private static final int STR = 1, DEX = 2, CON = 4, INT = 8, WIS = 16, CHA = 32,
        MENTAL = INT | WIS | CHA, ANY = 63;

    private FeatData() {}

    /**
     * One catalog row. d1 and d2 are the two description lines and lvl is the minimum character
     * level. plus holds the abilities the feat may raise by one, and req13 the abilities of which
     * at least one must be 13 or more. cls is the class gate, repeat marks feats that can be taken
     * again, and epic marks boons with the higher cap. Both bit fields use the ability bits above,
     * bit 0 for STR up to bit 5 for CHA.
     */
    private record F(String key, String name, String d1, String d2, int lvl, int plus,
                     int req13, int cls, boolean repeat, boolean epic) {}

    // cls: 0 = any class, 2 = the fighting-style classes, otherwise the one class index
    // that may take the feat.

    private static final F[] TABLE = {
        new F("elemental_adept", "Elemental Adept", "+1 INT/WIS/CHA. Your fire, cold, lightning or thunder spells", "ignore resistance and immunity; 1s on damage dice count as 2.", 4, MENTAL, 0, 0, true, false),
        new F("fey_touched", "Fey Touched", "+1 INT/WIS/CHA. Learn Misty Step;", "cast it once per long rest without a spell slot.", 4, MENTAL, 0, 0, false, false),
        new F("magic_initiate", "Magic Initiate", "Learn 2 Wizard cantrips and one 1st-level spell;", "cast that spell once per long rest without a slot.", 1, 0, 0, 0, false, false),
        new F("spell_sniper", "Spell Sniper", "+1 INT/WIS/CHA. Spell attacks reach twice as far", "and pass through leaves, glass, fences and bars.", 4, MENTAL, 0, 0, false, false),
        new F("telekinetic", "Telekinetic", "+1 INT/WIS/CHA. Shove a creature 5 ft with your mind", "(J). STR save vs. your spell DC.", 4, MENTAL, 0, 0, false, false),
        new F("war_caster", "War Caster", "+1 INT/WIS/CHA. Keep full speed and sprint", "while channeling a spell.", 4, MENTAL, 0, 0, false, false),
        new F("boon_spell_recall", "Boon of Spell Recall", "Epic Boon: +1 INT/WIS/CHA (max 30). Once per long rest,", "cast a 1st-4th level spell without expending a slot.", 19, MENTAL, 0, 0, false, true),
        new F("shadow_touched", "Shadow Touched", "+1 INT/WIS/CHA. Learn Invisibility and False Life;", "cast each once per long rest without a spell slot.", 4, MENTAL, 0, 0, false, false),
        // --- fighting-style feats ---
        new F("archery", "Archery", "+2 to ranged attacks: your arrows and bolts", "deal 20% more damage.", 4, 0, 0, 2, false, false),
        new F("blind_fighting", "Blind Fighting", "Blindsight 10 ft: Blindness and Darkness can't touch you,", "and invisible creatures within 10 ft (2 blocks) are revealed.", 4, 0, 0, 2, false, false),
        new F("defense", "Defense", "+1 AC while wearing body armor", "(+2 armor points with a chestplate on).", 4, 0, 0, 2, false, false),
        new F("dueling", "Dueling", "+2 damage with a melee weapon in one hand", "and no weapon in the other (a shield is fine).", 4, 0, 0, 2, false, false),
        new F("great_weapon_fighting", "Great Weapon Fighting", "Two-handed fighting: +15% melee damage with an axe, mace,", "spear or trident while your off hand is empty.", 4, 0, 0, 2, false, false),
        new F("interception", "Interception", "When a creature hits another player within 5 ft (2 blocks),", "reduce the damage by 1d10 + proficiency (once per 6 s).", 4, 0, 0, 2, false, false),
        new F("protection", "Protection", "Holding a shield: when a creature attacks a player within", "5 ft (2 blocks), 40% chance you knock the blow aside (once per 6 s).", 4, 0, 0, 2, false, false),
        new F("thrown_weapon_fighting", "Thrown Weapon Fighting", "+2 damage with thrown weapons", "(thrown tridents).", 4, 0, 0, 2, false, false),
        new F("unarmed_fighting", "Unarmed Fighting", "Your unarmed strikes deal 1d6 + STR (1d8 with both", "hands empty) instead of 1.", 4, 0, 0, 2, false, false),
        // --- general feats, some with an ability-13 prerequisite ---
        new F("sharpshooter", "Sharpshooter", "+1 DEX. Your arrows and bolts fly 30% faster:", "flatter, farther and harder to dodge. Needs DEX 13.", 4, DEX, DEX, 0, false, false),
        new F("crossbow_expert", "Crossbow Expert", "+1 DEX. Ignore Loading: your crossbows load twice as fast.", "Needs DEX 13.", 4, DEX, DEX, 0, false, false),
        new F("heavy_armor_master", "Heavy Armor Master", "+1 STR/CON. In an iron, diamond or netherite chestplate,", "weapon and claw damage is cut by half your proficiency.", 4, STR | CON, 0, 2, false, false),
        new F("shield_master", "Shield Master", "+1 STR. With a shield: hits knock targets back harder, and", "a passed DEX save vs a blast takes no damage at all.", 4, STR, 0, 2, false, false),
        new F("defensive_duelist", "Defensive Duelist", "+1 DEX. Holding a sword: once per 6 s a melee hit", "on you is cut by your proficiency bonus. Needs DEX 13.", 4, DEX, DEX, 0, false, false),
        new F("sentinel", "Sentinel", "+1 STR/DEX. Your melee hits stop creatures in their", "tracks for a moment. Needs STR or DEX 13.", 4, STR | DEX, STR | DEX, 0, false, false),
        new F("resilient", "Resilient", "+1 to an ability of your choice, and you add your", "proficiency bonus to that ability's saving throws.", 4, ANY, 0, 0, false, false),
        new F("durable", "Durable", "+1 CON. Speedy Recovery: once per short rest, dropping to", "half health heals a hit die (d10 Fighter, d6 Wizard) + CON.", 4, CON, 0, 0, false, false),
        new F("athlete", "Athlete", "+1 STR/DEX. Jump 10% higher and step up full blocks", "without jumping. Needs STR or DEX 13.", 4, STR | DEX, STR | DEX, 0, false, false),
        new F("speedy", "Speedy", "+1 DEX/CON. +15% speed, and soul sand, powder snow and", "the like slow you less. Needs DEX or CON 13.", 4, DEX | CON, DEX | CON, 0, false, false),
        new F("mounted_combatant", "Mounted Combatant", "+1 STR/DEX/WIS. +15% melee damage while riding,", "and your mount takes half damage.", 4, STR | DEX | WIS, 0, 0, false, false),
        new F("mage_slayer", "Mage Slayer", "+1 STR/DEX/CON. Guarded Mind: once per short rest,", "a failed INT, WIS or CHA save succeeds instead.", 4, STR | DEX | CON, 0, 0, false, false),
        new F("inspiring_leader", "Inspiring Leader", "+1 WIS/CHA. After a long rest, you and players within", "30 ft (6 blocks) gain level + WIS/CHA temp HP. Needs WIS or CHA 13.", 4, WIS | CHA, WIS | CHA, 0, false, false),
        // --- epic boons: level 19 and up, ability cap 30 ---
        new F("boon_combat_prowess", "Boon of Combat Prowess", "Epic Boon: +1 any (max 30). Peerless Aim: once per 6 s,", "a swing that isn't fully charged hits at full strength.", 19, ANY, 0, 0, false, true),
        new F("boon_fortitude", "Boon of Fortitude", "Epic Boon: +1 any (max 30). +14 max HP, and healing", "restores CON modifier more (once per 6 s).", 19, ANY, 0, 0, false, true),
        new F("boon_recovery", "Boon of Recovery", "Epic Boon: +1 any (max 30). Last Stand: once per long rest,", "when you'd die you drop to 1 HP and heal half your max HP.", 19, ANY, 0, 0, false, true),
        new F("boon_speed", "Boon of Speed", "Epic Boon: +1 any (max 30). +30% speed,", "and Escape Artist: creatures can't slow you.", 19, ANY, 0, 0, false, true),
        new F("boon_irresistible_offense", "Boon of Irresistible Offense", "Epic Boon: +1 STR/DEX (max 30). Your critical hits deal", "extra damage equal to your Strength score.", 19, STR | DEX, 0, 0, false, true),
    };

    /**
     * Parallel views of TABLE filled by the static block below, so KEY[i], NAME[i], DESC[i],
     * MIN_LEVEL[i] and REPEATABLE[i] all describe feat id i.
     */
    public static final String[] KEY = new String[TABLE.length];
    public static final String[] NAME = new String[TABLE.length];
    public static final String[][] DESC = new String[TABLE.length][];
    public static final int[] MIN_LEVEL = new int[TABLE.length];
    public static final boolean[] REPEATABLE = new boolean[TABLE.length];

    static {
        // Rows are copied in TABLE order, which is why each row's position has to equal its id
        // constant; for example, row 17 must be Sharpshooter for SHARPSHOOTER to find its name.
        for (int i = 0; i < TABLE.length; i++) {
            KEY[i] = TABLE[i].key();
            NAME[i] = TABLE[i].name();
            // Each feat gets its own two-element array of description lines, d1 first.
            DESC[i] = new String[] {TABLE[i].d1(), TABLE[i].d2()};
            MIN_LEVEL[i] = TABLE[i].lvl();
            REPEATABLE[i] = TABLE[i].repeat();
        }
    }

    /**
     * Ids run from 0 to count() - 1, and the two-objective mask has room for ids up to 61 only.
     */
    public static int count() { return TABLE.length; }

    /** The ability bits this feat may raise by one (0 = none). */
    public static int plusAbilities(int feat) { return TABLE[feat].plus(); }
    /** True when the feat raises an ability score. */
    public static boolean plusOne(int feat) { return TABLE[feat].plus() != 0; }
    /** True for the epic boons. */
    public static boolean epic(int feat) { return TABLE[feat].epic(); }
    /** The ability cap this feat allows up to: 30 for the epic boons, 20 otherwise. */
    public static int abilityCap(int feat) { return epic(feat) ? 30 : 20; }

    /**
     * A plain range test: DUELING (11) is a style, while SHARPSHOOTER (17) is not.
     */
    public static boolean isStyle(int feat) { return feat >= FIRST_STYLE && feat <= LAST_STYLE; }
    /** Feats that put a casting level into their holder. */
    public static boolean castsSpells(int feat) {
        // Seven of the first eight ids. TELEKINETIC is left out, so it is not caster-gated, and
        // forClass falls through to its cls of 0, open to every class.
        return feat == ELEMENTAL_ADEPT || feat == SPELL_SNIPER || feat == WAR_CASTER
            || feat == FEY_TOUCHED || feat == MAGIC_INITIATE || feat == SHADOW_TOUCHED
            || feat == BOON_SPELL_RECALL;
    }
    /** Classes with the Fighting Style feature. */
    public static boolean hasFightingStyle(int cls) {
        // Class indices 2, 10 and 5; forClass uses these to decide who may take the fighting-style
        // feats.
        return cls == 2 || cls == 10 || cls == 5;
    }
    /**
     * The checks run in order. Spell-casting feats depend only on ClassData.caster and ignore cls.
     * A cls of 2 opens style feats to fighting-style classes, and opens the other cls-2 feats to
     * class 3 as well. Anything else is open when cls is 0 or equals the class. Example:
     * SHIELD_MASTER with class 3 is not a caster feat, has cls 2 and is not a style, so
     * hasFightingStyle(3) is false but cls == 3 makes it true.
     */
    public static boolean forClass(int feat, int cls) {
        if (castsSpells(feat)) return ClassData.caster(cls);
        if (TABLE[feat].cls() == 2) // the signature style follows the class's style pool
            return isStyle(feat) ? hasFightingStyle(cls) : (hasFightingStyle(cls) || cls == 3);
        return TABLE[feat].cls() == 0 || TABLE[feat].cls() == cls; // the class-specific ones
    }

    /** The prerequisite line, or null when met: "DEX 13", "STR or DEX 13". */
    public static String prereqMissing(int feat, int[] abilities) {
        // A feat without a 13-minimum needs nothing and reports null at once.
        if (TABLE[feat].req13() == 0) return null;
        StringBuilder line = new StringBuilder();
        // The six low bits are walked in ability order, so abilities must have at least six
        // entries, indexed the same way as Sheet.ABILITY.
        for (int i = 0; i < 6; i++) if ((TABLE[feat].req13() >> i & 1) != 0) {
            // Any one listed ability at 13 or more is enough. Example: SENTINEL (req13 = STR |
            // DEX) with STR 12 and DEX 14 appends STR's name, then returns null at DEX; with both
            // at 12, the loop ends with both names joined by "or".
            if (abilities[i] >= 13) return null;
            line.append(line.length() > 0 ? " or " : "").append(Sheet.ABILITY[i]);
        }
        return line + " 13";
    }

    /** The fighting styles in a feats mask as a comma-separated name list. */
    public static String styles(long mask) {
        // Names come out in id order, and the result is empty, never null, when the mask holds no
        // style.
        StringBuilder out = new StringBuilder();
        for (int f = FIRST_STYLE; f <= LAST_STYLE; f++)
            if (has(mask, f)) out.append(out.length() > 0 ? ", " : "").append(NAME[f]);
        return out.toString();
    }

    // scoreboards store signed ints, so the feat bitfield is split over two objectives
    // carrying 31 bits each (hi * 2^31 + lo) and folds back into a long here.
    public static long mask(int lo, int hi) { return (lo & 0x7FFFFFFFL) | ((long) hi << 31); }
    /**
     * The unsigned shift reads high bits of the folded mask correctly. In mask, lo & 0x7FFFFFFFL
     * keeps a negative lo from sign-extending into the hi half. Example: mask(5, 1) sets bits 0, 2
     * and 31, so has reports ELEMENTAL_ADEPT, MAGIC_INITIATE and BOON_FORTITUDE.
     */
    public static boolean has(long feats, int feat) { return (feats >>> feat & 1) == 1; }
    /** The scoreboard objective carrying this feat's bit (31 bits each; see mask). */
    public static String objective(int feat) { return feat < 31 ? "dnd.feats" : "dnd.feats2"; }
    /** The bit within its objective: feats 31+ wrap around onto the second one. */
    public static int bitIn(int feat) { return feat < 31 ? feat : feat - 31; }

    // Elemental Adept's element choices and their bits
    public static final String[] ELEMENT = {"fire", "cold", "lightning", "thunder"};
    /**
     * Element i owns bit 1 << i and is matched by position with ELEMENT, so fire is 1 and thunder
     * is 8.
     */
    public static final int[] ELEMENT_BIT = {1, 2, 4, 8};
}
