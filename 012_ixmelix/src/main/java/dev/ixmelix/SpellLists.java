/*
 * Answers spell-picking questions for a class and subclass by index into SpellData's tables: which
 * list a character draws from, what is always prepared and by which feature, what may be chosen at
 * a given caster level, and what counts toward the known or prepared limit. available() and
 * counts() both build on alwaysPrepared(), and onList() widens the lists for class 9.
 */
package dev.ixmelix;

/**
 * Which spells a class may pick, and which it always has prepared.
 */
public final class SpellLists {
  private SpellLists() {
  }

  /**
   * The class whose spell list the class and subclass draw from; Arcane Tricksters
   * use list 1. 0 = none.
   */
  public static int listClass(int cls, int sub) {
    // The Arcane Trickster check comes first; any other caster class uses its own number as its
    // list.
    return cls == 4 && sub == ClassData.subId(4, "arcane_trickster") ? 1 : ClassData.caster(cls) ? cls : 0;
  }

  /** Whether the class picks from a class spell list; class 1 does not. */
  public static boolean fromList(int cls, int sub) {
    // Class 1 is excluded here and learns through wizardLearnable() instead.
    return cls != 1 && listClass(cls, sub) != 0;
  }

  /**
   * Whether spell {@code idx} can be learned by a class-1 character: any wizard spell,
   * or any class spell for Jack of All Trades.
   */
  public static boolean wizardLearnable(int cls, int idx) {
    // An out-of-range index is rejected before any table is read.
    return idx < 0 || idx >= SpellData.count() ? false
        : SpellData.WIZARD[idx] || cls == ClassData.subId(1, "jack_of_all_trades") && SpellData.CLASSES[idx] != 0;
  }

  /**
   * The name of the feature that keeps the spell always prepared, or the empty
   * string if none does.
   */
  public static String alwaysPrepared(int cls, int sub, int lvl, boolean picked, boolean granted, int idx) {
    if (idx < 0 || idx >= SpellData.count()) return "";
    var key = SpellData.KEY[idx];
    // The first matching case wins, so class features take priority over subclass spells and
    // feats. For example, class 10 below level 5 with find_steed falls through to the subclass and
    // feat tests.
    return cls == 5 && key.equals("hunters_mark") ? "Favored Enemy"
        : cls == 10 && lvl >= 2 && key.equals("divine_smite") ? "Paladin's Smite"
        : cls == 10 && lvl >= 5 && key.equals("find_steed") ? "Faithful Steed"
        : cls == 9 && lvl >= 20 && (key.equals("power_word_heal") || key.equals("power_word_kill")) ? "Words of Creation"
        : ClassData.subSpellLevel(cls, sub, key) > 0 && lvl >= ClassData.subSpellLevel(cls, sub, key)
            ? ClassData.subName(cls, sub)
            : granted ? "a feat" : picked && cls != 1 ? "a feat" : "";
  }

  /** Whether the spell is always prepared, no preparing needed. */
  public static boolean always(int cls, int sub, int lvl, boolean picked, boolean granted, int idx) {
    return !alwaysPrepared(cls, sub, lvl, picked, granted, idx).isEmpty();
  }

  /** Highest Mystic Arcanum spell level for class 7 at the given level, 0 if none. */
  public static int arcanumLevel(int cls, int lvl) {
    // Example: level 14 falls through 17 and 15 and stops at 13, giving 7. Below 11 there is no
    // arcanum.
    return cls != 7 ? 0 : lvl >= 17 ? 9 : lvl >= 15 ? 8 : lvl >= 13 ? 7 : lvl >= 11 ? 6 : 0;
  }

  /** Whether the spell can be chosen, given the highest spell level {@code maxLvl} the character can cast. */
  public static boolean available(int cls, int sub, int lvl, int maxLvl, boolean picked, boolean granted, int idx, int opts) {
    if (idx < 0 || idx >= SpellData.count()) return false;
    // A spell already picked or always prepared is always available, whatever its level or list.
    if (picked || always(cls, sub, lvl, picked, granted, idx)) return true;
    int spellLvl = SpellData.LEVEL[idx];
    // Pact of the Tome lets class 7 take cantrips from any class list. Otherwise the spell must be
    // on the character's list, and its level must be a cantrip, within maxLvl, or a class-7
    // arcanum level from 6 up.
    return spellLvl == 0 && cls == 7 && ClassData.hasOpt(opts, cls, "pact_of_the_tome")
        && SpellData.CLASSES[idx] != 0 ? true
        : !fromList(cls, sub) || !onList(cls, lvl, idx, listClass(cls, sub)) ? false
        : spellLvl == 0 || spellLvl <= maxLvl || spellLvl >= 6 && spellLvl <= arcanumLevel(cls, lvl);
  }

  /** Whether the spell counts against the character's number of known or prepared spells. */
  public static boolean counts(int cls, int sub, int lvl, boolean picked, boolean granted, int idx) {
    // Always-prepared spells and class-7 arcanum spells are free. Class 1 counts only leveled
    // spells, not cantrips.
    return always(cls, sub, lvl, picked, granted, idx) ? false
        : cls == 7 && SpellData.LEVEL[idx] >= 6 ? false
        : cls == 1 ? SpellData.LEVEL[idx] > 0 : true;
  }

  /**
   * Whether the spell is on the given list; class 9 from level 10 also draws
   * from lists 6, 12 and 1.
   */
  static boolean onList(int cls, int level, int idx, int list) {
    // From level 10, class 9 also accepts spells from lists 6, 12 and 1, on top of the requested
    // list.
    return SpellData.onList(idx, list) || cls == 9 && level >= 10
        && (SpellData.onList(idx, 6) || SpellData.onList(idx, 12) || SpellData.onList(idx, 1));
  }
}
