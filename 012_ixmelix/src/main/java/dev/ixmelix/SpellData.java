/*
 * Holds a fixed spell catalog as static parallel arrays, where position i in KEY, NAME, LEVEL,
 * WIZARD, SCHOOL, ELEMENT, CLASSES, SIGNAL, DESC and CONC together describes one spell. Callers
 * turn a key string into that position with index, then read whichever columns they need straight
 * from the public arrays. count reports the catalog size from KEY alone, and onList tests one bit
 * of a spell's CLASSES mask after checking the position against KEY. There is no instance state:
 * everything is static data built when the class loads, so every reader shares the same arrays.
 */
package dev.ixmelix;

/**
 * The spell catalog as parallel arrays: one index read across every column
 * describes one spell.
 */
public final class SpellData {
    /**
     * The private constructor means the class cannot be instantiated from outside, and final stops
     * subclassing, so the static arrays and methods are the only way in.
     */
    private SpellData() {}

    /**
     * KEY fixes each spell's position, and every other per-spell column must follow its order, so
     * adding or removing a spell means editing all of them at the same position. index matches
     * these strings exactly and case-sensitively, and count takes the catalog size from this
     * array. For example, "fireball" sits at position 6, so index("fireball") returns 6, and
     * NAME[6], LEVEL[6] and SCHOOL[6] describe it. The array reference is final but its elements
     * are not, so a write to any entry is seen by every reader.
     */
    public static final String[] KEY    = {"ray_of_frost","magic_missile","shield","cure_wounds","thunderwave","misty_step","fireball","lightning_bolt","fire_bolt","shocking_grasp","burning_hands","mage_armor","false_life","scorching_ray","shatter","invisibility","haste","ice_storm","dimension_door","cone_of_cold","steel_wind_strike","chain_lightning","disintegrate","finger_of_death","teleport","sunburst","demiplane","meteor_swarm","darkness","gate","hunters_mark","ensnaring_strike","hail_of_thorns","goodberry","entangle","longstrider","jump","spike_growth","barkskin","lesser_restoration","lightning_arrow","conjure_barrage","plant_growth","water_breathing","freedom_of_movement","stoneskin","conjure_woodland_beings","conjure_volley","sacred_flame","toll_the_dead","word_of_radiance","bless","guiding_bolt","healing_word","inflict_wounds","shield_of_faith","aid","hold_person","prayer_of_healing","spiritual_weapon","spirit_guardians","mass_healing_word","dispel_magic","guardian_of_faith","death_ward","flame_strike","mass_cure_wounds","greater_restoration","insect_plague","heal","harm","fire_storm","regenerate","holy_aura","mass_heal","eldritch_blast","hex","armor_of_agathys","hellish_rebuke","arms_of_hadar","hunger_of_hadar","vampiric_touch","blight","hold_monster","circle_of_death","power_word_kill","chromatic_orb","fly","poison_spray","chill_touch"};
    // Display names, same order as KEY.
    public static final String[] NAME   = {"Ray of Frost","Magic Missile","Shield","Cure Wounds","Thunderwave","Misty Step","Fireball","Lightning Bolt","Fire Bolt","Shocking Grasp","Burning Hands","Mage Armor","False Life","Scorching Ray","Shatter","Invisibility","Haste","Ice Storm","Dimension Door","Cone of Cold","Steel Wind Strike","Chain Lightning","Disintegrate","Finger of Death","Teleport","Sunburst","Demiplane","Meteor Swarm","Darkness","Gate", "Hunter's Mark","Ensnaring Strike","Hail of Thorns","Goodberry","Entangle","Longstrider","Jump","Spike Growth","Barkskin","Lesser Restoration","Lightning Arrow","Conjure Barrage","Plant Growth","Water Breathing","Freedom of Movement","Stoneskin","Conjure Woodland Beings","Conjure Volley","Sacred Flame","Toll the Dead","Word of Radiance","Bless","Guiding Bolt","Healing Word","Inflict Wounds","Shield of Faith","Aid","Hold Person","Prayer of Healing","Spiritual Weapon","Spirit Guardians","Mass Healing Word","Dispel Magic","Guardian of Faith","Death Ward","Flame Strike","Mass Cure Wounds","Greater Restoration","Insect Plague","Heal","Harm","Fire Storm","Regenerate","Holy Aura","Mass Heal","Eldritch Blast","Hex","Armor of Agathys","Hellish Rebuke","Arms of Hadar","Hunger of Hadar","Vampiric Touch","Blight","Hold Monster","Circle of Death","Power Word Kill","Chromatic Orb","Fly","Poison Spray","Chill Touch"};
    /**
     * Spell level per position, with 0 for cantrips. This number is stored apart from the level
     * text in SCHOOL, so the two must be kept in step by hand. Darkness at position 28 has LEVEL 2
     * and SCHOOL "2nd-level Evocation", and fire_bolt at position 8 has LEVEL 0 and SCHOOL
     * "Evocation cantrip".
     */
    public static final int[] LEVEL = {0,1,1,1,1,2,3,3,0,0,1,1,1,2,2,2,3,4,4,5,5,6,6,7,7,8,8,9,2,9,1,1,1,1,1,1,1,2,2,2,3,3,3,3,4,4,4,5,0,0,0,1,1,1,1,1,2,2,2,2,3,3,3,4,4,5,5,5,5,6,6,7,7,8,9,0,1,1,1,1,3,3,4,5,6,9,1,3,0,0};
    /**
     * A per-spell true/false flag kept separate from the CLASSES mask, so changing it has no
     * effect on what onList returns. Position 0 (ray_of_frost) is true and position 3
     * (cure_wounds) is false.
     */
    public static final boolean[] WIZARD   = {true,true,true,false,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,false,false,false,false,false,true,true,false,false,false,false,false,false,true,false,true,false,false,false,true,false,false,false,false,false,false,false,true,false,false,false,false,true,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,true,true,true,true,true,true,true,true,true};
    /**
     * Display text giving the level and school, with " · Concentration" appended for some spells.
     * That suffix is plain text and is not derived from CONC, so the two must be edited together.
     * For example, hunters_mark at position 30 carries the suffix and also has CONC true.
     */
    public static final String[] SCHOOL = {"Evocation cantrip","1st-level Evocation","1st-level Abjuration","1st-level Abjuration","1st-level Evocation","2nd-level Conjuration","3rd-level Evocation","3rd-level Evocation","Evocation cantrip","Evocation cantrip","1st-level Evocation","1st-level Abjuration","1st-level Necromancy","2nd-level Evocation","2nd-level Evocation","2nd-level Illusion","3rd-level Transmutation","4th-level Evocation","4th-level Conjuration","5th-level Evocation","5th-level Conjuration","6th-level Evocation","6th-level Transmutation","7th-level Necromancy","7th-level Conjuration","8th-level Evocation","8th-level Conjuration","9th-level Evocation","2nd-level Evocation","9th-level Conjuration","1st-level Divination · Concentration","1st-level Conjuration · Concentration","1st-level Conjuration","1st-level Conjuration","1st-level Conjuration · Concentration","1st-level Transmutation","1st-level Transmutation","2nd-level Transmutation · Concentration","2nd-level Transmutation","2nd-level Abjuration","3rd-level Transmutation","3rd-level Conjuration","3rd-level Transmutation","3rd-level Transmutation","4th-level Abjuration","4th-level Transmutation · Concentration","4th-level Conjuration · Concentration","5th-level Conjuration","Evocation cantrip","Necromancy cantrip","Evocation cantrip","1st-level Enchantment · Concentration","1st-level Evocation","1st-level Abjuration","1st-level Necromancy","1st-level Abjuration · Concentration","2nd-level Abjuration","2nd-level Enchantment · Concentration","2nd-level Abjuration","2nd-level Evocation · Concentration","3rd-level Conjuration · Concentration","3rd-level Abjuration","3rd-level Abjuration","4th-level Conjuration","4th-level Abjuration","5th-level Evocation","5th-level Abjuration","5th-level Abjuration","5th-level Conjuration · Concentration","6th-level Abjuration","6th-level Necromancy","7th-level Evocation","7th-level Transmutation","8th-level Abjuration · Concentration","9th-level Abjuration","Evocation cantrip","1st-level Enchantment · Concentration","1st-level Abjuration","1st-level Evocation","1st-level Conjuration","3rd-level Conjuration · Concentration","3rd-level Necromancy","4th-level Necromancy","5th-level Enchantment · Concentration","6th-level Necromancy","9th-level Enchantment","1st-level Evocation","3rd-level Transmutation · Concentration","Necromancy cantrip","Necromancy cantrip"};
    // Damage type per spell; empty where the spell deals none.
    public static final String[] ELEMENT = {"cold","force","","","thunder","","fire","lightning","fire","lightning","fire","","","fire","thunder","","","cold","","cold","force","lightning","force","necrotic","","radiant","","fire","","","","","","","","","","","","","lightning","","","","","","","","radiant","","","","radiant","","","","","","","","","","","","","fire","","","","","necrotic","fire","","","","force","","","","","","","necrotic","","necrotic","","","","",""};

    /**
     * Twenty non-decreasing values, with 16 appearing twice. Its length does not follow KEY, so it
     * is not one of the per-spell columns and must not be indexed by spell position.
     */
    public static final int[] PREPARED = {4,5,6,7,9,10,11,12,14,15,16,16,17,18,19,21,22,23,24,25};
    // Per spell, a bitmask of the class lists it appears on; see onList.
    public static final int[] CLASSES = {258,258,258,5728,4866,386,258,258,258,258,258,258,258,258,898,898,258,4354,898,4354,34,258,258,386,770,4418,130,258,386,450,32,32,32,4128,4128,4642,4386,4128,4128,5728,32,32,4640,4386,4704,4386,4128,32,64,194,64,1088,64,4672,64,1088,5728,5058,1088,64,64,576,6082,64,1088,64,4672,5728,4416,4160,64,4416,4672,64,64,128,128,128,128,128,128,386,4482,898,386,898,258,386,4482,386};
    /**
     * Per-spell tag string. It is empty for the first 30 positions and for many later ones;
     * otherwise it holds one of a few short words such as "conc", "buff", "heal", "mark", "rider"
     * or "hold". It is independent of CONC: hunters_mark at position 30 has CONC true but the tag
     * "mark", so code that checks concentration must read CONC, not this tag.
     */
    public static final String[] SIGNAL = {"","","","","","","","","","","","","","","","","","","","","","","","","","","","","","","mark","rider","rider","","conc","","","conc","buff","","rider","","","","buff","buff","conc","","","","","buff","","heal","","buff","buff","hold","heal","conc","conc","heal","","","buff","","heal","","conc","heal","","","heal","buff","heal","","mark","buff","buff","","conc","","","hold","","","","buff","",""};
    // Two tooltip lines per spell.
    public static final String[][] DESC = {{"Spell attack vs. AC · 1d8 cold (scales at Lv 5/11/17)","Hit slows and frosts the target · 60 ft"},{"Each dart: 1d4+1 force · never misses","Upcast: +1 dart per slot level"},{"Resistance II for 6 seconds","Fast cast (reaction)"},{"Heals 2d8 + mod (look at an ally, or self)","Upcast: +2d8 per slot level"},{"15-ft cube · 2d8 thunder · CON save","Failed save: pushed 10 ft · Upcast +1d8"},{"Teleport up to 30 ft (6 blocks)","Fast cast (bonus action)"},{"20-ft radius · 8d6 fire · DEX save for half","Range 150 ft · Upcast: +1d6 per slot level"},{"100-ft line · 8d6 lightning · DEX save for half","Upcast: +1d6 per slot level"},{"Spell attack · 1d10 fire (scales at Lv 5/11/17)","Sets the target ablaze · 120 ft"},{"Melee spell attack · 1d8 lightning (scales)","Hit: the target can't strike back for a moment"},{"15-ft cone · 3d6 fire · DEX save for half","Ignites creatures · Upcast: +1d6"},{"AC 13 + DEX while wearing no chestplate","Lasts until your next long rest · touch"},{"2d4 + 4 temporary hit points","Upcast: +5 temporary HP per slot level"},{"3 rays · spell attack each · 2d6 fire","Upcast: +1 ray per slot level · 120 ft"},{"10-ft sphere · 3d8 thunder · CON save for half","Constructs save at disadvantage · breaks glass"},{"Invisible for 1 hour · touch (or yourself)","Ends early on attacking or casting"},{"+2 AC, Speed II, Haste II, extra jump · 1 min","Then a wave of lethargy (6 s) · 30 ft"},{"2d10 bludgeoning + 4d6 cold · DEX save half","Difficult terrain · Upcast: +1d10 · 300 ft"},{"Teleport up to 500 ft where you look","Brings one willing creature beside you"},{"60-ft cone · 8d8 cold · CON save for half","Slain creatures freeze solid · Upcast: +1d8"},{"Up to 5 creatures within 30 ft","Melee spell attack each · 6d10 force · then teleport"},{"10d8 lightning each · DEX save for half","Upcast: +1 leap per slot level · 150 ft"},{"DEX save · 10d6 + 40 force, nothing on a save","Turns the slain or a 10-ft cube to dust · Upcast +3d6"},{"CON save · 7d8 + 30 necrotic (half on save)","A slain humanoid rises as your zombie thrall"},{"Sneak while casting: attune a circle here (free)","Cast: travel there, across dimensions too"},{"12d6 radiant · CON save for half","Failed save: blinded for 1 minute · 150 ft"},{"Door within 60 ft for 1 hour · 16³ stone room","Dig to expand · closing it flings you out"},{"Four 40-ft spheres · 20d6 fire + 20d6 bludgeoning","DEX save for half · each creature hit once"},{"15-ft sphere at a point within 60 ft · 10 min","Aim at a dropped item: the darkness clings to it"},{"Cast through a finished frame (like a Nether portal)","Stays open while the frame stands · anyone may pass"},{"Your weapon hits deal +1d6 force to it · 90 ft","It dies: re-mark another for free · 1 hour"},{"STR save or restrained, 1d6 piercing each round","Upcast: +1d6 · lasts 1 minute"},{"It and creatures within 5 ft: DEX save","1d10 piercing, half on a save · Upcast +1d10"},{"Each berry: 1 HP and a day's food","Lasts until eaten"},{"STR save or restrained · difficult terrain","Range 90 ft · 1 minute"},{"Speed I for 1 hour · touch (or yourself)","Upcast: one more creature nearby"},{"Jump Boost II for 1 minute · no fall damage","touch (or yourself)"},{"2d4 piercing per 5 ft a creature moves in it","Range 150 ft · 10 minutes"},{"Its AC can't be less than 17 for 1 hour","touch (or yourself)"},{"Ends blinded, deafened, paralyzed or poisoned","touch (or yourself)"},{"Target 4d8 lightning · 10 ft around: 2d8 (DEX half)","Upcast: +1d8 each"},{"60-ft cone · 5d8 force · DEX save for half","Upcast: +1d8"},{"Crops and berries within 40 ft grow ripe","Range 150 ft"},{"Water Breathing for 24 hours","You and players within 30 ft"},{"Immune to slowness, being restrained or held","1 hour · touch (or yourself)"},{"Half damage from weapons, falls and blasts","1 hour · touch (or yourself)"},{"Each round: foes in it WIS save, 5d8 force (half)","10 minutes · Upcast: +1d8"},{"40-ft radius · 8d8 force · DEX save for half","Range 150 ft · Upcast: +1d8"},{"DEX save or 1d8 radiant (scales at 5/11/17)","Range 60 ft · cover doesn't help"},{"WIS save or 1d8 necrotic (1d12 if hurt)","Range 60 ft · scales at 5/11/17"},{"Foes within 5 ft: CON save or 1d6 radiant","Scales at 5/11/17"},{"You + 2 nearest players: +1d4 to saves and hits","1 minute · Upcast: +1 creature"},{"Spell attack · 4d6 radiant (+1d6) · 120 ft","Hit: it glows: the next attack has advantage"},{"Heals 2d4 + mod (+2d4) · 60 ft (or yourself)","Fast cast (bonus action)"},{"Touch: CON save · 2d10 necrotic, half on a save","Upcast: +1d10"},{"+2 AC (+4 armor) for 10 minutes","Touch (or yourself) · fast cast"},{"You + 2 nearest players: +5 max HP for 8 hours","Upcast: +5 more"},{"WIS save or paralyzed (repeat each round) · 60 ft","Villagers, illagers, witches, piglins, players"},{"You + 4 nearest players within 30 ft: 2d8 + mod","Upcast: +1d8"},{"Each 3 s: hits a foe within 10 ft for 1d8 + mod force","1 minute · 60 ft · Upcast: +1d8 per two levels"},{"Foes in it are slowed; each round WIS save, 3d8 radiant","10 minutes · Upcast: +1d8"},{"You + 5 nearest players within 60 ft: 2d4 + mod","Fast cast · Upcast: +1d4"},{"Clears its effects (or yours); ends spell zones","within 10 ft of where you look · 120 ft"},{"Foes within 10 ft: DEX save, 20 radiant (half)","Fades after 60 damage or 8 hours · 30 ft"},{"The first time it would drop to 0 HP: 1 HP instead","8 hours · touch (or yourself)"},{"10-ft radius · 5d6 fire + 5d6 radiant · DEX half","60 ft · Upcast: +1d6 each"},{"You + 5 nearest players within 30 ft: 5d8 + mod","Upcast: +1d8"},{"Ends every harmful effect on it","Touch (or yourself)"},{"Each round: CON save, 4d10 piercing (half)","300 ft · 10 minutes · Upcast: +1d10"},{"Heals 70 (+10 per upcast) and ends blindness, poison","60 ft (or yourself)"},{"CON save · 14d6 necrotic, half on a save","Can't drop it below 1 HP · 60 ft"},{"30-ft radius · 7d10 fire · DEX save for half","150 ft"},{"Heals 4d8 + 15, then regenerates for 1 hour","Touch (or yourself)"},{"You + players within 30 ft: saves with advantage,","25% less damage taken · 1 minute"},{"Fully heals you and every player within 60 ft","and ends blindness, poison and wither"},{"Spell attack · 1d10 force · 120 ft","Beams: 2 at 5th, 3 at 11th, 4 at 17th"},{"Your attacks on it deal +1d6 necrotic · 90 ft","It dies: hex another for free · 1 hour"},{"5 temporary HP (+5); melee attackers take 5 cold (+5)","while it lasts · 1 hour"},{"The next creature to damage you: DEX save,","2d10 fire (half) · 1 minute · Upcast: +1d10"},{"Within 10 ft: STR save · 2d6 necrotic (half)","Failed: held back a moment · Upcast: +1d6"},{"20-ft radius · 150 ft · 1 minute: blinded inside,","each round 2d6 cold, DEX save or 2d6 acid"},{"Melee spell attack · 3d6 necrotic (+1d6)","You heal half the damage dealt"},{"CON save · 8d8 necrotic, half on a save · 30 ft","Plant creatures take full damage · Upcast: +1d8"},{"WIS save or paralyzed (repeat each round)","90 ft · not undead · 1 minute"},{"60-ft radius · CON save · 8d8 necrotic (half)","150 ft · Upcast: +2d8"},{"100 HP or fewer: it dies","Otherwise 12d12 psychic · 60 ft"},{"Spell attack · 3d8 of a random element · 90 ft","Acid, cold, fire, lightning, poison or thunder · Upcast +1d8"},{"Players fly (like creative) for 10 minutes","Touch (or yourself) · slow fall when it ends"},{"Spell attack · 1d12 poison · 30 ft","Scales at 5/11/17"},{"Touch: 1d10 necrotic (scales at 5/11/17)","Hit: it can't heal for 6 s; undead are weakened"}};
    // Whether the spell needs concentration.
    public static final boolean[] CONC    = {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,true,true,false,false,true,false,false,true,false,false,false,false,false,false,false,true,true,false,false,false,false,true,false,false,false,true,false,true,false,true,true,false,false,false,false,false,false,false,true,false,false,false,false,true,false,false,true,false,false,false,true,false,false,true,false,false,false,true,false,false};
    public static final int MASK_BITS = 31;
    public static final String[] FOCUS_KIND = {"","book","","","","druidic","holy","pact","arcane","instrument","holy","","druidic"};

    /**
     * Catalog size, taken from KEY only. Loops over spells should use this bound, which assumes
     * every other per-spell column has at least as many entries as KEY; a shorter column would
     * throw ArrayIndexOutOfBoundsException near the end of such a loop.
     */
    public static int count() { return KEY.length; }

    /**
     * Maps a key to its position by scanning KEY from the start and returning the first exact
     * match, so lookup time grows with the catalog. If a key were listed twice, the later copy
     * could never be found. Case matters: "Fireball" returns -1 while "fireball" returns 6. A null
     * key also yields -1, because equals is called on the stored key, never on the argument, and
     * String.equals(null) is false.
     */
    public static int index(String key) {
        for (int i = 0; i < KEY.length; i++) if (KEY[i].equals(key)) return i;
        // -1 means no match, and callers must check for it before using the result as an array
        // position, since every column throws ArrayIndexOutOfBoundsException on -1. onList already
        // returns false for -1.
        return -1;
    }

    /** Whether bit {@code bit} of the spell's CLASSES mask is set; false for an out-of-range spell index. */
    public static boolean onList(int spell, int bit) {
        // The range check on spell runs first, so an unknown position such as index's -1 returns
        // false instead of throwing. The mask is shifted right by bit and its lowest bit is read.
        // For example, CLASSES[0] is 258, which is 256 + 2, so bits 1 and 8 are set: onList(0, 1)
        // and onList(0, 8) are true and onList(0, 0) is false. bit itself is not range-checked,
        // and Java uses only its low five bits as the shift distance, so bit 33 reads the same bit
        // as 1.
        return spell >= 0 && spell < KEY.length && ((CLASSES[spell] >> bit) & 1) == 1;
    }
}
