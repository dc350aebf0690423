/*
 * Maps character levels to XP thresholds and enchant-level caps, clamping out-of-range levels, and
 * turns XP into a 0-1 progress fraction.
 */
package dev.ixmelix;

/** Level XP thresholds and the enchant-level mapping. */
public final class LevelData {
    private LevelData() {}

    public static final int MAX_LEVEL = 20;

    // XP[level] = total xp to reach that level
    public static final int[] XP = {
        0, 0, 15, 45, 135, 325, 700, 1150, 1700, 2400, 3200, 4250,
        5000, 6000, 7000, 8250, 9750, 11250, 13250, 15250, 17750
    };

    // highest enchant level available at each character level
    public static final int[] ENCHANT_MAX = {0, 2, 4, 6, 8, 10, 13, 17, 20, 23, 25, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30};

    public static int enchantMax(int level) {
        return ENCHANT_MAX[Math.max(0, Math.min(MAX_LEVEL, level))];
    }

    // lowest level whose enchant max reaches the given enchant level; MAX_LEVEL + 1 if none does
    public static int levelForEnchant(int enchants) {
        if (enchants <= 0) return 0;
        for (int i = 1; i <= MAX_LEVEL; i++) {
            // Example: an enchant level of 11 first fits at level 6, whose cap is 13.
            if (ENCHANT_MAX[i] >= enchants) return i;
        }
        return MAX_LEVEL + 1;
    }

    public static float progress(int level, int xp) {
        if (level < 1) return 0f;
        if (level >= MAX_LEVEL) return 1f;
        // Example: level 3 with 90 xp gives lo 45 and hi 135, so progress is 45 / 90 = 0.5.
        int lo = XP[level], hi = XP[level + 1];
        return Math.max(0f, Math.min(1f, (float) (xp - lo) / (hi - lo)));
    }
}
