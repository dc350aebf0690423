/*
 * Static tables and pure helpers that describe each race, looked up by race id. The server side
 * uses them to check picks and to derive scale, speed, ability uses and trait text. NAME, MIN_IN
 * and MAX_IN are indexed directly by id, so index 0 (NONE) holds placeholder entries. A new race
 * needs an entry in every array at its id's position, plus a case in valid.
 */
package dev.ixmelix;

/** The playable races: ids, display names, allowed heights, render scale and
 *  racial data. */
public final class Race {
    /**
     * These ids are also the indexes into NAME, MIN_IN and MAX_IN, and they are what RaceServer
     * stores in the "dnd.race" score, so changing a value would remap every stored race.
     */
    public static final int NONE = 0, DWARF = 1, ELF = 2, GOLIATH = 3, HUMAN = 4;
    /** Races offered in character creation. */
    public static final int[] PICKABLE = { HUMAN, DWARF, ELF, GOLIATH };
    public static final String[] NAME = { "", "Dwarf", "Elf", "Goliath", "Human" };

    /** Allowed total heights in inches (index = race id). Dwarf 4–5 ft,
     *  Elf 5–6 ft, Goliath 7–8 ft, Human 4–7 ft. */
    public static final int[] MIN_IN = { 72, 48, 60, 84, 48 };
    /**
     * The index-0 entries are never reached through validHeight, because valid rejects NONE first.
     */
    public static final int[] MAX_IN = { 72, 60, 72, 96, 84 };
    /**
     * 72 inches is 6 ft, the height that renders at scale 1.0.
     */
    public static final int BASE_IN = 72;

    /** The rendered player box height and crouch height, in blocks. */
    public static final double PLAYER_BLOCKS = 1.8, CROUCH_BLOCKS = 1.5;

    /** Goliath Large Form: ×1.5 size, available from level 5. */
    public static final double LARGE_FORM_SCALE = 1.5;
    public static final int LARGE_FORM_LEVEL = 5;

    /** Dwarf Stonecunning / Goliath Large Form duration: 10 minutes. */
    public static final int ABILITY_TICKS = 12000;

    /** Sense ranges, in blocks. */
    public static final double TREMOR_BLOCKS = 12.0, KEEN_BLOCKS = 6.0;

    private Race() {}

    /**
     * Every id other than DWARF yields "elf", including Goliath, Human and NONE, so the result
     * means something only when darkvision(raceId) is true.
     */
    public static String darkvisionKey(int raceId) {
        return raceId == DWARF ? "dwarf" : "elf";
    }

    public static boolean darkvision(int raceId) {
        return raceId == DWARF || raceId == ELF;
    }

    /**
     * Rejects NONE and any out-of-range id, which is what keeps the array reads in validHeight in
     * bounds.
     */
    public static boolean valid(int raceId) {
        return raceId == DWARF || raceId == ELF || raceId == GOLIATH || raceId == HUMAN;
    }

    public static boolean validHeight(int raceId, int inches) {
        // The short-circuit checks valid before indexing the arrays. For example, Elf at 66 in
        // passes and Elf at 73 in fails.
        return valid(raceId) && inches >= MIN_IN[raceId] && inches <= MAX_IN[raceId];
    }

    /** The midpoint pick — Human displays average height, the rest mid-range. */
    public static int midHeight(int raceId) {
        // This does not check valid, so the caller must pass a real race id. Human gives 72 rather
        // than (48 + 84) / 2 = 66. Dwarf gives (48 + 60) / 2 = 54, and Goliath gives 90.
        return raceId == HUMAN ? BASE_IN : (MIN_IN[raceId] + MAX_IN[raceId]) / 2;
    }

    /** Render scale for a height, relative to a 6-ft player. */
    public static double scale(int inches) {
        // A 54-inch Dwarf gives 0.75 and a 90-inch Goliath gives 1.25.
        return inches / (double) BASE_IN;
    }

    public static String feet(int inches) {
        // For example, 66 gives "5 ft 6 in", and 60 drops the inches to give "5 ft".
        int ft = inches / 12, rest = inches % 12;
        return rest == 0 ? ft + " ft" : ft + " ft " + rest + " in";
    }

    /** Racial ability uses per long rest: Dwarf Stonecunning = proficiency
     *  bonus, at least 2; Goliath Large Form = once (from level 5); the rest
     *  have none yet. */
    public static int maxUses(int raceId, int level, int prof) {
        // The level is ignored here, so a proficiency bonus of 2 gives 2 uses and a bonus of 4
        // gives 4.
        if (raceId == DWARF) return Math.max(2, prof);  // "at least twice"
        if (raceId == GOLIATH) return level >= LARGE_FORM_LEVEL ? 1 : 0;
        return 0;
    }

    /** The activatable racial ability's name (empty = passive-only race). */
    public static String abilityName(int raceId) {
        return raceId == DWARF ? "Stonecunning" : raceId == GOLIATH ? "Large Form" : "";
    }

    /** Dwarven Toughness bonus health: 2, plus 2 more at levels 6, 12 and 18. */
    public static int toughness(int raceId, int level) {
        // Integer division steps the bonus up every 6 levels: levels 1–5 give 2, 6 gives 4, 12
        // gives 6 and 18 gives 8. The Math.max keeps a level of 0 or below at the base of 2.
        return raceId == DWARF ? 2 * (1 + Math.max(1, level) / 6) : 0;
    }

    /** Base speed in feet (30, Goliath 35). */
    public static int speedFt(int raceId) {
        // RaceServer turns this into a speed multiplier: (35 − 30) / 30 = +1/6 for Goliath.
        return raceId == GOLIATH ? 35 : 30;
    }

    /** One race's trait descriptions; an empty array for any other id. */
    public static String[] traits(int raceId) {
        // Each call builds a new array, so a caller can change the one it gets without affecting
        // other callers.
        return switch (raceId) {
        case DWARF -> new String[] {
            "Darkvision: in darkness you see in shades of gray, sharp out "
          + "to 120 ft (80 blocks) and blurry beyond. Light sources keep their color.",
            "Dwarven Resilience: advantage on saves vs poison, and poison lasts "
          + "half as long.",
            "Dwarven Toughness: +1 heart, and one more at levels 6, 12 and 18.",
            "Stonecunning (G): for 10 min, sense creatures on the ground within "
          + "60 ft, through walls. Uses: proficiency bonus per long rest.",
        };
        case ELF -> new String[] {
            "Darkvision: in darkness you see in shades of gray, sharp out "
          + "to 60 ft (40 blocks) and blurry beyond. Light sources keep their color.",
            "Keen Senses: invisible creatures within 30 ft show an outline.",
            "Trance: you don't need sleep, so phantoms never hunt you.",
            "Fey Ancestry: advantage on saves vs being charmed (nothing "
          + "charms yet).",
            "Elven lineages (Drow, High, Wood) come later.",
        };
        case GOLIATH -> new String[] {
            "Speed 35 ft: you walk faster.",
            "Powerful Build: 25% knockback resistance.",
            "Large Form (G, level 5+): grow half again as tall for 10 min, with "
          + "+10 ft speed and faster mining. Once per long rest.",
            "Giant Ancestry comes later.",
            "Over 6 ft 8 in you must crouch through 2-block doorways.",
        };
        case HUMAN -> new String[] {
            "Standard: you play as the regular Minecraft player, with no racial "
          + "traits to change how you see, move or fight.",
            "Speed 30 ft: vanilla walking speed.",
            "Over 6 ft 8 in you must crouch through 2-block doorways.",
            "Human traits (Resourceful, Skillful, Versatile) may come with Backgrounds.",
        };
        default -> new String[0];
        };
    }
}
