/*
 * Names the fields of a flat int array that holds a character sheet, SIZE entries long. Some
 * constants are limits or ids rather than indices, such as CAP, BOON_CAP, MAX_REROLLS, BASELINE,
 * CLASS_* and SUB_*. Helpers derive ability modifiers and read spell masks spread over several
 * 31-bit words. They also combine the two feat words, decide save proficiency, turn a save into a
 * percent chance and format signed numbers.
 */
package dev.ixmelix;

/**
 * Field indices into the flat int character sheet, plus small helpers over it.
 */
public final class Sheet {
    private Sheet() {}

    /**
     * The three ability arrays run in parallel, indexed 0 to 5 in the same order.
     */
    public static final String[] ABILITY = {"STR", "DEX", "CON", "INT", "WIS", "CHA"};
    public static final String[] ABILITY_NAME = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
    public static final String[] ABILITY_OBJ = {"dnd.str", "dnd.dex", "dnd.con", "dnd.int", "dnd.wis", "dnd.cha"};

    public static final String[] CLASS_NAME = ClassData.NAME;

    public static final int CLASS_WIZARD = 1;
    public static final int CLASS_FIGHTER = 2;
    /**
     * Score that rel treats as the zero point.
     */
    public static final int BASELINE = 8;
    public static final int ROLLED = 0;
    public static final int CLASS = 1;
    /**
     * Leaves fields 2 to 7 below LEVEL, one for each entry of ABILITY.
     */
    public static final int STATS = 2;
    public static final int LEVEL = 8;
    public static final int XP = 9;
    public static final int NEXT = 10;
    public static final int HP_MAX = 11;
    public static final int PROF = 12;
    public static final int DC = 13;
    public static final int ATK = 14;
    public static final int HAS_SETS = 15;
    /**
     * 18 fields.
     */
    public static final int SETS = 16;             // 16..33
    /**
     * No other constant names fields 35 to 42 or 44 to 51.
     */
    public static final int SLOT = 34;
    public static final int SLOT_MAX = 43;
    public static final int SW = 52;
    public static final int SW_MAX = 53;
    public static final int AS = 54;
    public static final int AS_MAX = 55;
    public static final int OPEN = 56;
    public static final int REROLLS_LEFT = 57;
    public static final int KNOWN = 58;
    public static final int LEARN = 59;
    public static final int LEARNC = 60;
    public static final int PREPMAX = 61;
    public static final int ASI = 62;              // pending ability score improvements
    public static final int FEATS = 63;            // feat bitmask, low word
    public static final int ADEPT = 64;
    public static final int FREE = 65;
    public static final int FREEALL = 66;
    public static final int RECALL = 67;
    public static final int MAXLVL = 68;
    public static final int MI = 69;
    public static final int BOOK_HELD = 70;
    public static final int BOOK_SEL = 71;
    public static final int BOOK_N = 72;
    public static final int BOOK_PREP = 73;
    /**
     * No constant names fields 74 to 104.
     */
    public static final int SUB = 105;             // subclass id (SUB_*)
    public static final int STYLE_PENDING = 106;
    public static final int INDOM = 107;
    public static final int INDOM_MAX = 108;
    public static final int HINSP = 109;
    public static final int FEATS2 = 110;          // feat bitmask, high word
    public static final int RESIL = 111;
    public static final int RACE = 112;
    public static final int HEIGHT = 113;
    public static final int RUSES = 114;
    public static final int RUSES_MAX = 115;
    public static final int RTIMER = 116;
    public static final int CRES = 117;             // 117..120
    public static final int CRES_MAX = 121;         // 121..124
    public static final int CSTATE = 125;
    public static final int BG = 126;
    public static final int KNOWN2 = 127;          // known-spell bitmask #2
    public static final int KNOWN3 = 128;
    public static final int FREE2 = 129;
    public static final int FREE3 = 130;
    /**
     * CAP, BOON_CAP and MAX_REROLLS are limits, not field indices.
     */
    public static final int CAP = 20;
    public static final int BOON_CAP = 30;
    public static final int MAX_REROLLS = 3;
    public static final int FREEALL2 = 131;
    public static final int FREEALL3 = 132;
    public static final int CANTMAX = 133;
    public static final int CONC = 134;
    public static final int OPTS = 135;
    public static final int KNOWN4 = 136;
    public static final int KNOWN5 = 137;
    public static final int FREE4 = 138;
    public static final int FREE5 = 139;
    public static final int FREEALL4 = 140;
    public static final int FREEALL5 = 141;
    /**
     * One past the highest index, 141.
     */
    public static final int SIZE = 142;

    /**
     * floorDiv rounds down: 9 gives -1, 10 gives 0, 15 gives 2 and 3 gives -4.
     */
    public static int mod(int score) { return Math.floorDiv(score - 10, 2); }
    /**
     * BASELINE 8 has modifier -1, so a score of 8 gives 0 and 14 gives 3.
     */
    public static int rel(int score) { return mod(score) - mod(BASELINE); }

    // The words of each spell mask, in order: 31 bits per word.
    private static final int[][] MASK_FIELDS = {
        {KNOWN, KNOWN2, KNOWN3, KNOWN4, KNOWN5},
        {FREE, FREE2, FREE3, FREE4, FREE5},
        {FREEALL, FREEALL2, FREEALL3, FREEALL4, FREEALL5}
    };
    /**
     * String keys for the fourth and fifth words of each mask.
     */
    public static final String[] MASK_OBJ_HIGH = {"dnd.known4", "dnd.known5", "dnd.free4", "dnd.free5", "dnd.freeall4", "dnd.freeall5"};

    /**
     * SUB_* values index SUB_NAME.
     */
    public static final int SUB_NONE = 0;
    public static final int SUB_CHAMPION = 1;

    /** Bit b of the mask starting at field f (KNOWN, FREE or FREEALL), spread over its words. */
    public static boolean spellBit(int[] v, int f, int b) {
        // Any field other than KNOWN or FREE reads the FREEALL row. Bits past 5 × 31 = 155 return
        // false.
        if (b < 0) return false;
        int[] fields = MASK_FIELDS[f == KNOWN ? 0 : f == FREE ? 1 : 2];
        int i = b / SpellData.MASK_BITS;
        // Example: bit 40 reads word 1 (KNOWN2 for KNOWN) at bit 9. Using 31 bits per word keeps
        // the sign bit unused.
        return i < fields.length && (v[fields[i]] >>> (b % SpellData.MASK_BITS) & 1) == 1;
    }

    public static final String[] SUB_NAME = {"", "Champion"};

    public static long feats(int[] v) {
        // Joins the low and high feat words through FeatData.mask.
        return FeatData.mask(v[FEATS], v[FEATS2]);
    }

    public static boolean hasFeat(int[] v, int feat) {
        return FeatData.has(feats(v), feat);
    }

    /** Proficient by an extra save bit or by the class's own save proficiencies. */
    public static boolean saveProficient(int cls, int extra, int ability) {
        // extra holds one bit per ability index and is checked before the class's own
        // proficiencies.
        if ((extra >> ability & 1) == 1) return true;
        return ClassData.saveProficient(cls, ability);
    }

    /** Percent chance that d20 + bonus meets dc. */
    public static int saveChance(int bonus, int dc) {
        // The needed roll is dc minus bonus, at least 1, and each face is worth 5%. Example: bonus
        // 3 against dc 13 needs 10, giving (21 − 10) × 5 = 55. A need of 1 or less gives 100, and
        // 21 or more gives 0.
        return Math.max(0, Math.min(100, (21 - Math.max(1, dc - bonus)) * 5));
    }

    public static boolean bit(int v, int b) {
        // The unsigned shift makes bit 31 read as 0 or 1 like any other bit.
        return (v >>> b & 1) == 1;
    }

    public static String signed(int v) {
        // Zero shows as "+0".
        return v >= 0 ? "+" + v : Integer.toString(v);
    }
}
