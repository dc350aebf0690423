/*
 * Implements Fighter class features, fighting styles and feats as static hooks that other code
 * calls on game events: saving throws, incoming damage, attacks, criticals, heals, lethal blows
 * and a per-player tick. Lasting character data (class, level, feats, resource counters) lives in
 * scoreboard objectives, read through score and written through set. Short-lived timers live in
 * UUID-keyed maps that hold absolute ticks of the level's game time. save is the central roll that
 * resistEffect and onHurt reuse, while onAttack, forceCrit, onCrit and onHurt hand state to each
 * other through studied and critBonus; tick reapplies attribute modifiers on every call, and
 * forget drops every map entry for a player.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.ScoreHolder;

/**
 * Fighter class features, fighting styles and feats: saving throws, damage
 * hooks, critical hits and stat modifiers.
 */
public final class Fighter {
    /**
     * Ability indices: they pick entries from Sheet.ABILITY_OBJ for scores and from Sheet.ABILITY
     * for save report labels, and resistEffect passes them as the save ability.
     */
    static final int STR = 0, DEX = 1, CON = 2, INT = 3, WIS = 4, CHA = 5;

    private Fighter() {
    }

    // Entity-type tags marking tougher mobs, which raise save DCs.
    private static TagKey<EntityType<?>> tier(String key) {
        // Builds a tag key such as dnd:xp/elite over the entity type registry; dcBonus tests a
        // source's type against the three tags built from it.
        return TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("dnd", "xp/" + key));
    }

    private static final TagKey<EntityType<?>> ELITE = tier("elite");
    private static final TagKey<EntityType<?>> BOSS = tier("boss");
    private static final TagKey<EntityType<?>> LEGENDARY = tier("legendary");

    private static Identifier id(String path) {
        // All modifier ids share this namespace, so each feature below keeps its own id even where
        // two features touch the same attribute, such as the two jump bonuses.
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    // Modifier ids, one per feature.
    private static final Identifier MOD_DEFENSE = id("style_defense");
    private static final Identifier MOD_DUELING = id("style_dueling");
    private static final Identifier MOD_GWF = id("style_gwf");
    private static final Identifier MOD_UNARMED = id("style_unarmed");
    private static final Identifier MOD_ATHLETE_JUMP = id("remarkable_athlete_jump");
    private static final Identifier MOD_ATHLETE_FALL = id("remarkable_athlete_fall");
    private static final Identifier MOD_SHIELD_MASTER = id("feat_shield_master");
    private static final Identifier MOD_FEAT_JUMP = id("feat_athlete_jump");
    private static final Identifier MOD_FEAT_STEP = id("feat_athlete_step");
    private static final Identifier MOD_SPEEDY = id("feat_speedy");
    private static final Identifier MOD_SPEEDY_TERRAIN = id("feat_speedy_terrain");
    private static final Identifier MOD_MOUNTED = id("feat_mounted_combatant");
    private static final Identifier MOD_FORTITUDE = id("boon_fortitude");
    private static final Identifier MOD_BOON_SPEED = id("boon_speed");

    // State: who just studied whom (Studied Attacks window), and per-feature
    // cooldowns/timestamps.
    private record Studied(UUID target, long since, long until) {
    }

    /**
     * Per attacker UUID: the target of a Studied Attacks mark, the game time it was set and the
     * last tick it can still be used; forceCrit consumes it.
     */
    private static final Map<UUID, Studied> studied = new HashMap<>();
    /**
     * Game time of the player's last hit dealt or taken from a living attacker; inCombat and tick
     * treat anything under 200 ticks old as combat.
     */
    private static final Map<UUID, Long> lastCombat = new HashMap<>();    // last combat action
    /**
     * Per ally: the tick from which a Protection or Interception reaction can be used again, set
     * 120 ticks ahead when one is used.
     */
    private static final Map<UUID, Long> guardReady = new HashMap<>();    // reactions
    private static final Map<UUID, Long> lastSaveMsg = new HashMap<>();   // throttle save reports
    private static final Map<UUID, Long> duelistReady = new HashMap<>();  // Defensive Duelist reaction
    /**
     * Next tick at which Speedy Recovery can fire, set one short rest ahead each time it heals.
     */
    private static final Map<UUID, Long> durableReady = new HashMap<>();  // Speedy Recovery regain
    private static final Map<UUID, Long> prowessReady = new HashMap<>();  // Peerless Aim proc
    private static final Map<UUID, Long> fortitudeReady = new HashMap<>(); // Fortitude
    // Extra damage added to the next melee hit after a critical
    private static final Map<UUID, Integer> critBonus = new HashMap<>();

    static int score(ServerPlayer player, String objective) {
        return IxmeLix.score(player, objective);
    }

    static void set(ServerPlayer player, String objective, int value) {
        IxmeLix.setScore(player, objective, value);
    }

    public static boolean isFighter(ServerPlayer player) {
        // Class id 2 in dnd.class marks a Fighter; every Fighter-only check below goes through
        // here.
        return score(player, "dnd.class") == 2;
    }

    static int level(ServerPlayer player) {
        return score(player, "dnd.level");
    }

    static boolean champion(ServerPlayer player, int minLevel) {
        // Subclass id 1 in dnd.sub is treated as Champion; minLevel gates each feature, e.g. 3 for
        // crit chance and Remarkable Athlete, 10 for Heroic Inspiration, 18 for Survivor and Defy
        // Death.
        return isFighter(player) && score(player, "dnd.sub") == 1 && level(player) >= minLevel;
    }

    // Feats
    public static boolean hasFeat(ServerPlayer player, int feat) {
        return IxmeLix.hasFeat(player, feat);
    }

    /**
     * A Fighting Style: held only by those classes with one.
     */
    static boolean style(ServerPlayer player, int feat) {
        // Both halves must hold, so a fighting-style feat number kept by a class without styles
        // grants nothing.
        return FeatData.hasFightingStyle(score(player, "dnd.class")) && hasFeat(player, feat);
    }

    static int abilityMod(ServerPlayer player, int ability) {
        return Sheet.mod(score(player, Sheet.ABILITY_OBJ[ability]));
    }

    /**
     * Ability modifier, plus proficiency if proficient in the save, plus class
     * bonuses.
     */
    public static int saveBonus(ServerPlayer player, int ability) {
        // The two proficiency values are merged with a bitwise OR before Sheet.saveProficient
        // checks the ability; proficiency adds dnd.prof once, e.g. Dex mod +2, proficient, prof 3
        // and class bonus 0 give +5.
        int profs = score(player, "dnd.resil") | Classes.extraSaves(player);
        return abilityMod(player, ability) + (Sheet.saveProficient(score(player, "dnd.class"), profs, ability)
                ? score(player, "dnd.prof") : 0) + Classes.saveBonus(player, ability);
    }

    // Combat tracking
    /**
     * In combat: acted in combat within the last 10 s.
     */
    public static boolean inCombat(ServerPlayer player) {
        // Game time runs at 20 ticks per second, so 200 ticks is the 10 s window; the -10,000
        // default keeps a player with no entry out of combat, e.g. at tick 500 the gap is 10,500.
        return now(player) - lastCombat.getOrDefault(player.getUUID(), -10_000L) < 200;
    }

    static void markCombat(ServerPlayer player) {
        // Other code stamps combat through here; onHurt and onAttack write the same map directly.
        lastCombat.put(player.getUUID(), now(player));
    }

    private static boolean playing(ServerPlayer player) {
        // Players without a created character and those in creative or spectator mode get none of
        // the features gated on this.
        return IxmeLix.isCreated(player) && !player.isCreative() && !player.isSpectator();
    }

    private static long now(ServerPlayer player) {
        // Every cooldown map stores absolute ticks from this clock and compares against it.
        return player.level().getGameTime();
    }

    private static int d(ServerPlayer player, int sides) {
        // nextInt gives 0 to sides-1, so adding 1 yields 1 to sides, e.g. d(player, 20) is 1 to
        // 20.
        return 1 + player.getRandom().nextInt(sides);
    }

    /**
     * Extra save DC for elite (+2) and boss/legendary (+4) sources.
     */
    static int dcBonus(Entity source) {
        if (source == null) {
            return 0;
        }
        // Boss and legendary are tested first, so a type tagged both boss and elite gets +4, not
        // +2.
        Holder<EntityType<?>> t = source.getType().builtInRegistryHolder();
        if (t.is(BOSS) || t.is(LEGENDARY)) {
            return 4;
        }
        return t.is(ELITE) ? 2 : 0;
    }

    /**
     * A saving throw without extra advantage.
     */
    public static boolean save(ServerPlayer player, int ability, int dc, String source) {
        return save(player, ability, dc, source, false);
    }

    /**
     * The sheet save: d20 + save bonus, then every feature that can rescue a
     * failure in turn; one report settles the whole attempt.
     */
    public static boolean save(ServerPlayer player, int ability, int dc, String source, boolean extraAdvantage) {
        // Bless and Bolster dice are rolled once here, and the same mod is reused by every reroll
        // below rather than rolled again.
        int mod = saveBonus(player, ability) + SpellEffects.blessRoll(player) + BarbarianPaths.bolsterRoll(player);
        // Advantage keeps the higher of two d20s; the rerolls further down always roll a single
        // d20.
        boolean advantage = extraAdvantage | Classes.saveAdvantage(player, ability, source);
        int roll = d(player, 20);
        if (advantage) {
            roll = Math.max(roll, d(player, 20));
        }
        // Class features may set a floor on the total
        roll = Math.max(roll + mod, Classes.saveMinimum(player, ability));
        // The note collects one marker per feature used; report shows a non-empty note even inside
        // its throttle window.
        StringBuilder note = new StringBuilder(advantage ? " ▲ advantage" : "");
        // Worked case: d20 8, mod +5 and floor 0 give 13, which fails DC 15; each block below runs
        // only while success is still false, so once one succeeds the later ones are left
        // untouched.
        boolean success = roll >= dc;
        // Heroic Inspiration: reroll a failed save.
        if (!success && score(player, "dnd.hinsp") == 1) {
            set(player, "dnd.hinsp", 0);
            // Heroic Inspiration is cleared before rolling and is spent even if the new total
            // still fails; the new total replaces the old one.
            roll = d(player, 20) + mod;
            success = roll >= dc;
            note.append(" ✧ Inspiration");
        }
        // Tactical Mind: add a d10, spent only if it turns the failure into a success.
        if (!success && isFighter(player) && level(player) >= 2
                && score(player, "dnd.sw") >= 1) {
            // The d10 is rolled before anything is spent; e.g. total 13 against DC 15 needs 2 or
            // more, and a roll of 1 leaves dnd.sw untouched.
            int add = d(player, 10);
            if (roll + add >= dc) {
                set(player, "dnd.sw", score(player, "dnd.sw") - 1);
                roll += add;
                success = true;
                note.append(" ✚ Tactical Mind +").append(add);
            }
        }
        // Indomitable: reroll, adding the fighter level.
        if (!success && isFighter(player) && level(player) >= 9
                && score(player, "dnd.indom") >= 1) {
            set(player, "dnd.indom", score(player, "dnd.indom") - 1);
            // Indomitable uses a charge even when it fails; the fighter level is added on top of
            // mod, e.g. level 9, d20 4 and mod +5 give 18.
            roll = d(player, 20) + mod + level(player);
            success = roll >= dc;
            note.append(" ⛨ Indomitable +").append(level(player));
        }
        // Guarded Mind: on a failed mental save, succeed instead (once per short
        // rest).
        if (!success && (ability == INT || ability == WIS || ability == CHA)
                && hasFeat(player, FeatData.MAGE_SLAYER) && score(player, "dnd.mslay") <= 0) {
            set(player, "dnd.mslay", shortRestTicks(player));
            // Guarded Mind has set dnd.mslay to a short rest in ticks; tick lowers it by one per
            // call, and the feature is ready again only at 0 or below.
            success = true;
            note.append(" ⚔ Guarded Mind");
        }
        // Bard: add a held inspiration die.
        if (!success && Bard.holds(player)) {
            // The die from Bard.spend is added to the current total, which is then rechecked;
            // Bard.afterSave is told the die and the outcome.
            int die = Bard.spend(player, "a save");
            roll += die;
            success = roll >= dc;
            note.append(" ♪ +").append(die);
            Bard.afterSave(player, die, success);
        }
        // Class-feature reroll.
        if (!success && Classes.rerollSave(player, ability)) {
            // These rerolls keep the saveMinimum floor, as the first roll did, e.g. a d20 of 2
            // with +3 against a floor of 10 counts as 10.
            roll = Math.max(d(player, 20) + mod, Classes.saveMinimum(player, ability));
            success = roll >= dc;
            note.append(" ☯ rerolled");
        }
        // Lucky background: reroll.
        if (!success && Backgrounds.lucky(player)) {
            roll = Math.max(d(player, 20) + mod, Classes.saveMinimum(player, ability));
            success = roll >= dc;
            note.append(" ✧ Lucky");
        }
        // Bend Luck, given the margin of failure.
        if (!success && SorcererOrigins.bendLuck(player, dc - roll)) {
            // dc - roll is how far the total fell short, e.g. 12 against DC 15 passes 3; bendLuck
            // decides from that whether the save turns.
            success = true;
            note.append(" ✺ Bend Luck");
        }
        // Class feature that turns a failure into a success.
        if (!success && Classes.rescueSave(player, ability)) {
            success = true;
            note.append(" ✧ turned by a class feature");
        }
        // Reported once, with the final total and every feature used, after all rescues have had
        // their chance.
        report(player, ability, dc, source, roll, success, note.toString());
        return success;
    }

    private static void report(ServerPlayer player, int ability, int dc, String source,
                               int total, boolean success, String note) {
        long now = now(player);
        // With an empty note, a report within 20 ticks (1 s) of the previous one is skipped; a
        // note always gets through, and the -100 default lets the first report through.
        if (note.isEmpty() && now - lastSaveMsg.getOrDefault(player.getUUID(), -100L) < 20) {
            return;
        }
        // The timestamp moves only when a report is actually shown.
        lastSaveMsg.put(player.getUUID(), now);
        // Shown in the action bar overlay rather than chat, colored by part: ability and source,
        // total against DC, outcome, then the feature note.
        player.sendOverlayMessage(Component.empty()
                .append(Component.literal("⛨ " + Sheet.ABILITY[ability] + " save vs " + source + ": ")
                        .withStyle((Style s) -> s.withColor(0xC9D6FF)))
                .append(Component.literal(total + " vs DC " + dc).withStyle((Style s) -> s.withColor(0xFFFFFF)))
                .append(Component.literal(success ? "  ✔ success" : "  ✖ failed").withStyle((Style s) ->
                        s.withColor(success ? 0x7FD1A8 : 0xFF7A7A)))
                .append(Component.literal(note).withStyle((Style s) -> s.withColor(0xFFD86B))));
    }

    /**
     * True if the save blocks the effect; otherwise it stays.
     */
    public static boolean resistEffect(LivingEntity living, MobEffectInstance effect, Entity source) {
        // While RaceServer.applying is set no effect is resisted, so effects applied during that
        // time always land.
        if (RaceServer.applying) {
            return false;
        }
        // RaceServer decides first for any player, before the playing and source checks below.
        if (living instanceof ServerPlayer victim && RaceServer.onEffect(victim, effect, source)) {
            return true;
        }
        // Only playing players save, and only against effects with a source other than themselves.
        if (!(living instanceof ServerPlayer victim) || !playing(victim) || source == null || source == victim) {
            return false;
        }
        Holder<MobEffect> type = effect.getEffect();
        // Beneficial and neutral effects always land, and so do harmful ones the player already
        // has, so refreshing an effect does not prompt another save.
        if (type.value().getCategory() != MobEffectCategory.HARMFUL || victim.hasEffect(type)) {
            return false;
        }
        // Style 9 is immune to Blindness and Darkness.
        if ((type.is(MobEffects.BLINDNESS) || type.is(MobEffects.DARKNESS)) && style(victim, FeatData.BLIND_FIGHTING)) {
            return true;
        }
        if (type.is(MobEffects.SLOWNESS) && hasFeat(victim, FeatData.BOON_SPEED)) {
            return true; // Boon of Speed: immune to Slowness
        }
        if (type.is(MobEffects.DARKNESS) && Classes.fearless(victim)) {
            return true; // fearless classes ignore Darkness
        }
        // Defaults are a Constitution save (index 2) at DC 12; branches override them, e.g.
        // Levitation is Strength at 13, Slowness Dexterity at 12, Blindness Wisdom at 12, Darkness
        // Wisdom at 15.
        int ability = CON, dc = 12;
        String label = "Poison";
        if (type.is(MobEffects.POISON)) {
            // label is already "Poison"
        } else if (type.is(MobEffects.WITHER)) {
            dc = 14;
            label = "Wither";
        } else if (type.is(MobEffects.HUNGER)) {
            dc = 10;
            label = "Hunger";
        } else if (type.is(MobEffects.NAUSEA)) {
            label = "Nausea";
        } else if (type.is(MobEffects.WEAKNESS)) {
            label = "Weakness";
        } else if (type.is(MobEffects.MINING_FATIGUE)) {
            dc = 14;
            label = "Mining Fatigue";
        } else if (type.is(MobEffects.SLOWNESS)) {
            ability = DEX;
            label = "Slowness";
        } else if (type.is(MobEffects.LEVITATION)) {
            ability = STR;
            dc = 13;
            label = "Levitation";
        } else if (type.is(MobEffects.BLINDNESS)) {
            ability = WIS;
            label = "Blindness";
        } else if (type.is(MobEffects.DARKNESS)) {
            ability = WIS;
            dc = 15;
            label = "Darkness";
        } else {
            // Any other harmful effect keeps the defaults with its translated name; the DC then
            // gains dcBonus, from a projectile's owner when it has one, e.g. an arrow whose owner
            // is tagged elite makes Wither DC 16.
            label = Component.translatable(type.value().getDescriptionId()).getString();
        }
        // Projectiles use their shooter for the DC bonus.
        return save(victim, ability, dc + dcBonus(source instanceof Projectile proj && proj.getOwner() != null
                ? proj.getOwner() : source), label);
    }

    /**
     * Adjusts incoming damage, once per damage event.
     */
    public static float onHurt(LivingEntity living, DamageSource source, float amount) {
        // Zero or negative damage returns before any state is touched, so no combat mark or crit
        // bonus is used up.
        if (amount <= 0) {
            return amount;
        }
        // For a projectile this is the shooter; getDirectEntity is the projectile itself.
        Entity attacker = source.getEntity();
        // Puppets take no damage; mob hits (not explosions or spells) pass on to
        // their owner.
        if (living.entityTags().contains("dnd.puppet")) {
            // Druid.owner gives the player tied to the puppet; damage passes only for a mob
            // attacker that is not the owner, outside explosions and spells, on a server level.
            ServerPlayer owner = Druid.owner(living);
            if (owner != null && attacker instanceof Mob && attacker != owner
                    && !source.is(DamageTypeTags.IS_EXPLOSION) && !SpellEffects.spellSource(source)
                    && living.level() instanceof ServerLevel sl) {
                owner.hurtServer(sl, source, amount);
            }
            // Returning 0 even when nothing was passed on means a puppet never loses health
            // through this hook.
            return 0;
        }
        if (attacker instanceof ServerPlayer me) {
            // The attacking player counts as in combat before any damage changes.
            lastCombat.put(me.getUUID(), now(me));
        }
        // Style 15: +2 on thrown trident hits.
        if (source.getDirectEntity() instanceof ThrownTrident && attacker instanceof ServerPlayer thrower
                && style(thrower, FeatData.THROWN_WEAPON_FIGHTING)) {
            // The trident is the direct entity and the thrower the attacker.
            amount += 2;
        }
        // Melee means the attacker struck directly rather than through a projectile, and did not
        // hit itself.
        boolean melee = attacker instanceof LivingEntity
                && source.getDirectEntity() == attacker && attacker != living;
        if (melee && attacker instanceof ServerPlayer am) {
            // remove both reads and clears, so a stored bonus applies to one melee hit only, e.g.
            // a dnd.str of 16 stored by onCrit adds 16 damage.
            Integer bonus = critBonus.remove(am.getUUID());
            if (bonus != null) {
                amount += bonus;   // stored by onCrit
            }
            // Feat 22: melee hits slow the target
            if (hasFeat(am, FeatData.SENTINEL) && playing(am)) {
                // Slowness amplifier 5 for 20 ticks (1 s), with particles and icon shown.
                living.addEffect(new MobEffectInstance(
                        MobEffects.SLOWNESS, 20, 5, false, true, true));
            }
        }
        // Mounted Combatant: a rider halves the damage to the mount.
        for (Entity passenger : living.getPassengers()) {
            // Only the first qualifying rider counts, so two riders with the feat still halve
            // once, e.g. 8 becomes 4.
            if (passenger instanceof ServerPlayer rider && playing(rider)
                    && hasFeat(rider, FeatData.MOUNTED_COMBATANT)) {
                amount *= 0.5f;
                break;
            }
        }
        if (living instanceof ServerPlayer me && (attacker instanceof LivingEntity a && a != me)) {
            // A player hit by another living entity counts as in combat; this runs before
            // Classes.onHurt may cut the damage to 0.
            lastCombat.put(me.getUUID(), now(me));
        }
        // Class damage reactions.
        amount = Classes.onHurt(living, source, amount);
        // If class reactions absorb all damage, the save, duelist, guard and concentration steps
        // are skipped.
        if (amount <= 0) {
            return 0;
        }
        if (!(living instanceof ServerPlayer me) || !playing(me)) {
            // Non-players and players not playing get no defensive features past this point.
            return amount;
        }
        if (attacker instanceof LivingEntity && attacker != me) {
            lastCombat.put(me.getUUID(), now(me));
        }
        // Explosions: a Dexterity save halves the damage; with Evasion, or Shield
        // Master and a shield, a success negates it.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Worked case: 10 blast damage against DEX DC 13 plus dcBonus; success gives 5, or 0
            // with Evasion or Shield Master holding a shield; failure gives 10, or 5 with Evasion.
            boolean evasion = Classes.evasion(me);
            if (save(me, DEX, 13 + dcBonus(attacker), "the blast")) {
                amount = evasion || (hasFeat(me, FeatData.SHIELD_MASTER) && holding(me, Fighter::isShield))
                        ? 0 : amount * 0.5f;
            } else if (evasion) {
                amount *= 0.5f;   // Evasion halves even a failed save
            }
        }
        // Feat 19 in heavy armor: non-explosive, non-fire, non-magic hits lose half
        // the proficiency bonus.
        if (attacker instanceof LivingEntity && attacker != me
                && !source.is(DamageTypeTags.IS_EXPLOSION)
                && !source.is(DamageTypeTags.IS_FIRE)
                && !source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                && hasFeat(me, FeatData.HEAVY_ARMOR_MASTER) && heavyArmor(me.getItemBySlot(EquipmentSlot.CHEST))) {
            // Half the proficiency bonus as a float, e.g. prof 3 removes 1.5, and a 1-damage hit
            // ends at 0 rather than -0.5.
            amount = Math.max(0, amount - score(me, "dnd.prof") / 2f);
        }
        // Defensive Duelist: with a sword in hand, parry a melee hit by the
        // proficiency bonus.
        if (melee && hasFeat(me, FeatData.DEFENSIVE_DUELIST)
                && me.getMainHandItem().is(ItemTags.SWORDS)
                && duelistReady.getOrDefault(me.getUUID(), 0L) <= now(me)) {
            // 120 ticks is a 6 s cooldown, started before the cut; the message shows the full prof
            // score even when the hit was smaller.
            duelistReady.put(me.getUUID(), now(me) + 120);
            amount = Math.max(0, amount - score(me, "dnd.prof"));
            me.sendOverlayMessage(
                    Component.literal("⚔ Defensive Duelist: parried " + score(me, "dnd.prof") + " damage")
                            .withStyle((Style s) -> s.withColor(0x8FC8FF)));
        }
        // Nearby allies' Protection / Interception.
        if (attacker instanceof LivingEntity && attacker != me) {
            // Allies react after the player's own reductions, so they cut what is left.
            amount = guard(me, attacker, amount);
        }
        // Receives the final amount after every reduction, so a fully parried hit reaches it as 0.
        SpellEffects.concentrationCheck(me, amount);
        return amount;
    }

    private static boolean holding(ServerPlayer player, Predicate<ItemStack> test) {
        // True if either hand passes the test, so a shield in the off hand counts.
        return test.test(player.getMainHandItem()) || test.test(player.getOffhandItem());
    }

    // Shields and weapons
    static boolean isShield(ItemStack stack) {
        // Any item with the BLOCKS_ATTACKS data component counts as a shield, not a fixed item
        // list.
        return !stack.isEmpty() && stack.has(DataComponents.BLOCKS_ATTACKS);
    }

    static boolean isMeleeWeapon(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.SPEARS) || stack.is(Items.MACE) || stack.is(Items.TRIDENT));
    }

    static boolean heavyArmor(ItemStack stack) {
        // Only iron, diamond and netherite chestplates count; onHurt passes the chest slot item.
        return stack.is(Items.IRON_CHESTPLATE) || stack.is(Items.DIAMOND_CHESTPLATE)
                || stack.is(Items.NETHERITE_CHESTPLATE);
    }

    static boolean isHeavyWeapon(ItemStack stack) {
        // Same as isMeleeWeapon without swords; Great Weapon Fighting relies on it.
        return !stack.isEmpty() && (stack.is(ItemTags.AXES) || stack.is(ItemTags.SPEARS)
                || stack.is(Items.MACE) || stack.is(Items.TRIDENT));
    }

    /**
     * Lets an ally within 2 blocks use a Protection or Interception style to
     * reduce the damage.
     */
    private static float guard(ServerPlayer me, Entity attacker, float amount) {
        // Walks every online player; the first ally whose reaction lands decides the result, so at
        // most one Interception cut applies.
        for (ServerPlayer ally : me.level().getServer().getPlayerList().getPlayers()) {
            if (ally == me || ally == attacker || ally.level() != me.level() || !playing(ally)
                    || ally.distanceTo(me) > 2.0f) {
                continue;
            }
            long now = now(ally);
            // guardReady is shared by both styles, so one reaction every 120 ticks covers
            // Protection and Interception together.
            if (guardReady.getOrDefault(ally.getUUID(), 0L) > now) {
                continue;
            }
            if (style(ally, FeatData.PROTECTION) && holding(ally, Fighter::isShield)) {
                // The cooldown starts before the 40% roll, so a failed Protection still uses the
                // reaction.
                guardReady.put(ally.getUUID(), now + 120);
                // 40% chance to knock the blow aside; the reaction is spent either way.
                if (ally.getRandom().nextInt(100) < 40) {
                    ally.sendOverlayMessage(Component.literal("🛡 Protection: you knocked the blow aside")
                            .withStyle((Style s) -> s.withColor(0x8FC8FF)));
                    me.sendOverlayMessage(Component.literal("🛡 " + ally.getName().getString()
                                    + " knocked the blow aside")
                            .withStyle((Style s) -> s.withColor(0x8FC8FF)));
                    return 0;
                }
                continue;   // Protection failed; another ally may still react
            }
            if (style(ally, FeatData.INTERCEPTION) && holding(ally, s -> isShield(s) || isMeleeWeapon(s))) {
                guardReady.put(ally.getUUID(), now + 120);
                // Interception always lands: d10 plus proficiency, e.g. 6 + 3 = 9 turns 12 damage
                // into 3 and 7 into 0.
                int cut = d(ally, 10) + score(ally, "dnd.prof");
                ally.sendOverlayMessage(Component.literal("🛡 Interception: -" + cut + " damage to "
                                + me.getName().getString())
                        .withStyle((Style s) -> s.withColor(0x8FC8FF)));
                return Math.max(0, amount - cut);
            }
        }
        return amount;
    }

    /**
     * Runs as each attack starts: stamps combat, drops any unused crit bonus and lets classes
     * react, before the level 13 Fighter check for Studied Attacks.
     */
    public static void onAttack(ServerPlayer me, Entity target) {
        lastCombat.put(me.getUUID(), now(me));
        // A bonus that onHurt has not consumed by the next swing is lost here.
        critBonus.remove(me.getUUID());
        Classes.onAttack(me, target);
        if (!isFighter(me) || level(me) < 13) {
            return;
        }
        // Studied Attacks: a weak or blocked swing makes the next full hit on
        // that target a critical for 10 s.
        boolean weakOrBlocked = me.getAttackStrengthScale(0.5f) <= 0.9f
                || (target instanceof LivingEntity blocker && blocker.isBlocking());
        // A strength scale at or below 0.9 means the swing came before the cooldown recharged; a
        // blocking target also counts. Marks last 200 ticks, and a new one replaces the old.
        if (weakOrBlocked) {
            studied.put(me.getUUID(), new Studied(target.getUUID(), now(me), now(me) + 200));
            me.sendOverlayMessage(Component.literal("👁 Studied Attacks: your next full hit on it is a critical")
                    .withStyle((Style s) -> s.withColor(0xFFE08A)));
        }
    }

    /**
     * A matching Studied Attacks mark forces the crit first and is consumed; otherwise a Champion
     * rolls a flat chance.
     */
    public static boolean forceCrit(ServerPlayer me, Entity target) {
        if (!isFighter(me)) {
            return false;
        }
        Studied s = studied.get(me.getUUID());
        // since < now needs at least one tick after the mark, so a mark set this tick is not
        // consumed this tick; until >= now makes the last tick of the window count.
        if (s != null && s.target().equals(target.getUUID()) && s.since() < now(me)
                && s.until() >= now(me)) {
            studied.remove(me.getUUID());
            return true;
        }
        // Champion: 10% crit chance, 15% from level 15
        return champion(me, 3)
                ? me.getRandom().nextInt(100) < (level(me) >= 15 ? 15 : 10) : false;
    }

    /**
     * Runs after a critical lands; the bonus stored here is read by onHurt unless onAttack clears
     * it first.
     */
    public static void onCrit(ServerPlayer me) {
        if (champion(me, 3)) {
            // Speed II for 30 ticks (1.5 s), ambient, no particles, icon shown.
            me.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, true, false,
                    true));
        }
        if (hasFeat(me, FeatData.BOON_IRRESISTIBLE_OFFENSE)) {
            // Stores the dnd.str score itself, replacing any earlier bonus not yet used.
            critBonus.put(me.getUUID(), score(me, "dnd.str"));   // added to the next melee hit
        }
    }

    /**
     * Peerless Aim turns a weak swing into a full-strength one, on a cooldown.
     */
    public static float attackStrength(ServerPlayer me, float strength) {
        // Strength at or above 0.9 passes through and costs nothing; only weaker swings use the
        // feat.
        if (strength >= 0.9f || !hasFeat(me, FeatData.BOON_COMBAT_PROWESS)) {
            return strength;
        }
        if (prowessReady.getOrDefault(me.getUUID(), 0L) > now(me)) {
            return strength;
        }
        // The next boost is 120 ticks (6 s) away; returning 1 means full strength.
        prowessReady.put(me.getUUID(), now(me) + 120);
        me.sendOverlayMessage(Component.literal("✦ Peerless Aim: full-strength hit")
                .withStyle((Style s) -> s.withColor(0xFFD86B)));
        return 1;
    }

    /**
     * Fortitude: a heal gains the Con modifier (at least 1), on a cooldown.
     */
    public static float onHeal(LivingEntity living, float amount) {
        // Zero or negative heals and non-players pass through without starting the cooldown.
        if (amount <= 0 || !(living instanceof ServerPlayer me) || !hasFeat(me, FeatData.BOON_FORTITUDE)) {
            return amount;
        }
        if (fortitudeReady.getOrDefault(me.getUUID(), 0L) > now(me)) {
            return amount;
        }
        fortitudeReady.put(me.getUUID(), now(me) + 120);
        // A Con mod below 1 still adds 1, e.g. a heal of 4 becomes 5 with Con -1 and 7 with Con
        // +3.
        return amount + Math.max(1, abilityMod(me, CON));
    }

    /**
     * A short rest's length in ticks, from #frest_sec in dnd.config (default 60 s).
     */
    static int shortRestTicks(ServerPlayer player) {
        // Reads the score holder #frest_sec from the dnd.config objective; a missing objective or
        // score, or a value of 0 or less, keeps 60 s.
        var objective = player.level().getServer().getScoreboard().getObjective("dnd.config");
        int seconds = 60;
        if (objective != null) {
            var info = player.level().getServer().getScoreboard()
                    .getPlayerScoreInfo(ScoreHolder.forNameOnly("#frest_sec"), objective);
            if (info != null && info.value() > 0) {
                seconds = info.value();
            }
        }
        // 20 ticks per second, so 60 s is 1200 ticks and a configured 30 gives 600.
        return seconds * 20;
    }

    /**
     * Features that keep the player alive at a lethal blow; true if one did.
     */
    public static boolean defyDeath(ServerPlayer me) {
        // Features are tried in a fixed order and the first to save the player ends the chain, so
        // later ones keep their charges.
        if (Classes.cheatDeath(me)) {
            return true;
        }
        if (SpellEffects.deathWard(me)) {
            return true;
        }
        if (BarbarianPaths.revivify(me)) {
            return true;
        }
        // Last Stand: once per long rest, back at half health.
        if (hasFeat(me, FeatData.BOON_RECOVERY) && score(me, "dnd.lstand") != 1) {
            set(me, "dnd.lstand", 1);
            // 1 plus half of max health, e.g. 20 max gives 11; dnd.lstand at 1 keeps it from
            // firing again.
            me.setHealth(1 + me.getMaxHealth() / 2);
            me.removeAllEffects();
            me.sendSystemMessage(Component.literal("✦ Last Stand: you rise again (once per long rest)")
                    .withStyle((Style s) -> s.withColor(0xFFD86B)));
            return true;
        }
        // dnd.ddeath works as a once-only flag; it is set before the roll, so a failed Defy Death
        // is still used up.
        if (!champion(me, 18) || score(me, "dnd.ddeath") == 1) {
            return false;
        }
        set(me, "dnd.ddeath", 1);
        // Two d20s, keeping the higher; 10 or more succeeds.
        int save = Math.max(d(me, 20), d(me, 20));   // death saving throw, with advantage
        boolean raised = save >= 10;
        me.sendSystemMessage(Component.literal("♛ Defy Death: death save " + save
                        + (raised ? " ✔ you cling to life!" : " ✖"))
                .withStyle((Style s) -> s.withColor(raised ? 0xFFD86B : 0xFF7A7A)));
        if (!raised) {
            return false;
        }
        // 18 or better leaves 4 health, otherwise 1; effects are cleared and Resistance IV is
        // added for 40 ticks (2 s).
        me.setHealth(save >= 18 ? 4 : 1);
        me.removeAllEffects();
        me.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 3, true, false, true));
        return true;
    }

    /**
     * Per-player upkeep: reapplies modifiers, counts Guarded Mind down, checks Speedy Recovery and
     * the inspiring feat, then runs the Fighter-only checks when tick is a multiple of 120.
     */
    static void tick(ServerPlayer me, int tick, boolean longRest) {
        // Run on every call so modifiers follow the current hands, armor, mount and feats, each
        // passing 0 when its condition fails.
        applyStyleStats(me);
        applyFeatStats(me);
        long now = now(me);
        // Guarded Mind cooldown
        if (score(me, "dnd.mslay") > 0) {
            set(me, "dnd.mslay", Math.max(0, score(me, "dnd.mslay") - 1));
        }
        // Speedy Recovery: at half health or less, regain a hit die plus Con mod
        // (once per short rest).
        if (hasFeat(me, FeatData.DURABLE) && me.getHealth() > 0 && me.getHealth() <= me.getMaxHealth() / 2
                && durableReady.getOrDefault(me.getUUID(), 0L) <= now) {
            // The cooldown is set before healing; requiring health above 0 keeps a dead player
            // from triggering it.
            durableReady.put(me.getUUID(), now + shortRestTicks(me));
            // Fighters roll a d10, others a d6; e.g. 7 with Con +2 heals 9, and a total below 1
            // still heals 1.
            int heal = Math.max(1, d(me, isFighter(me) ? 10 : 6) + abilityMod(me, CON));
            me.heal(heal);
            me.sendOverlayMessage(Component.literal("♥ Speedy Recovery: +" + heal + " HP")
                    .withStyle((Style s) -> s.withColor(0x7FD1A8)));
        }
        if (longRest && hasFeat(me, FeatData.INSPIRING_LEADER)) {
            // Fires only when longRest is true, so how often depends on the caller.
            inspire(me);
        }
        // Style 9: clear Blindness/Darkness and reveal invisible creatures nearby.
        if (style(me, FeatData.BLIND_FIGHTING) && tick % 10 == 0) {
            // Every 10 ticks; the 15-tick Glowing outlasts the gap between passes, so the glow
            // does not lapse while an invisible creature stays within 2 blocks.
            me.removeEffect(MobEffects.BLINDNESS);
            me.removeEffect(MobEffects.DARKNESS);
            for (LivingEntity unseen : me.level().getEntitiesOfClass(LivingEntity.class,
                    me.getBoundingBox().inflate(2.0d), e -> e != me && e.isInvisible())) {
                unseen.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, true, false, false));
            }
        }

        if (!isFighter(me)) {
            return;
        }
        // The Fighter-only checks below run only when tick is a multiple of 120.
        if (tick % 120 != 0) {
            return;
        }
        // Same 200-tick window as inCombat.
        boolean inCombat = now - lastCombat.getOrDefault(me.getUUID(), -10_000L) < 200;
        // Heroic Inspiration: regained while in combat.
        if (champion(me, 10) && inCombat && score(me, "dnd.hinsp") != 1) {
            set(me, "dnd.hinsp", 1);
            // Announced only when the flag changes to 1.
            me.sendOverlayMessage(Component.literal("✧ Heroic Inspiration: your next failed save is rerolled")
                    .withStyle((Style s) -> s.withColor(0xFFE08A)));
        }
        // Survivor: regenerate while at half health or less.
        if (champion(me, 18) && me.getHealth() > 0 && me.getHealth() <= me.getMaxHealth() / 2) {
            // Heals 5 plus Con mod, at least 1, per 120-tick pass, e.g. Con +3 gives 8.
            me.heal(Math.max(1, 5 + abilityMod(me, CON)));
        }
    }

    /**
     * Dueling needs a melee weapon in the main hand and none in the off hand, so a shield still
     * allows it; Defense needs any chest item.
     */
    private static void applyStyleStats(ServerPlayer me) {
        ItemStack main = me.getMainHandItem();
        ItemStack off = me.getOffhandItem();
        IxmeLix.modifier(me, Attributes.ARMOR, MOD_DEFENSE,
                style(me, FeatData.DEFENSE) && !me.getItemBySlot(EquipmentSlot.CHEST).isEmpty() ? 2 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        IxmeLix.modifier(me, Attributes.ATTACK_DAMAGE, MOD_DUELING,
                style(me, FeatData.DUELING) && isMeleeWeapon(main) && !isMeleeWeapon(off) ? 2 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL scales the final damage, so 0.15 is ×1.15, e.g. 8 becomes 9.2;
        // needs a heavy weapon and an empty off hand.
        IxmeLix.modifier(me, Attributes.ATTACK_DAMAGE, MOD_GWF,
                style(me, FeatData.GREAT_WEAPON_FIGHTING) && isHeavyWeapon(main) && off.isEmpty() ? 0.15 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // An empty main hand gives +3.5 with an empty off hand and +2.5 when the off hand holds
        // something; otherwise 0.
        IxmeLix.modifier(me, Attributes.ATTACK_DAMAGE, MOD_UNARMED,
                style(me, FeatData.UNARMED_FIGHTING) && main.isEmpty() ? off.isEmpty() ? 3.5 : 2.5 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        // Remarkable Athlete (Champion)
        boolean athlete = champion(me, 3);
        // ADD_MULTIPLIED_BASE adds 10% of base jump strength; SAFE_FALL_DISTANCE goes up by 1
        // block.
        IxmeLix.modifier(me, Attributes.JUMP_STRENGTH, MOD_ATHLETE_JUMP,
                athlete ? 0.10 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        IxmeLix.modifier(me, Attributes.SAFE_FALL_DISTANCE, MOD_ATHLETE_FALL,
                athlete ? 1 : 0, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void applyFeatStats(ServerPlayer me) {
        // A shield in either hand adds 0.6 knockback, using the same test as guard and onHurt.
        IxmeLix.modifier(me, Attributes.ATTACK_KNOCKBACK, MOD_SHIELD_MASTER,
                hasFeat(me, FeatData.SHIELD_MASTER) && holding(me, Fighter::isShield) ? 0.6 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        boolean athlete = hasFeat(me, FeatData.ATHLETE);
        IxmeLix.modifier(me, Attributes.JUMP_STRENGTH, MOD_FEAT_JUMP, athlete ? 0.10 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        IxmeLix.modifier(me, Attributes.STEP_HEIGHT, MOD_FEAT_STEP, athlete ? 0.40 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        boolean speedy = hasFeat(me, FeatData.SPEEDY);
        // Both speed modifiers use ADD_MULTIPLIED_BASE on their own ids, so feats 26 and 33
        // together add 45% of the base value.
        IxmeLix.modifier(me, Attributes.MOVEMENT_SPEED, MOD_SPEEDY, speedy ? 0.15 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        IxmeLix.modifier(me, Attributes.MOVEMENT_EFFICIENCY, MOD_SPEEDY_TERRAIN, speedy ? 0.50 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        // Active only while the player rides something.
        IxmeLix.modifier(me, Attributes.ATTACK_DAMAGE, MOD_MOUNTED,
                hasFeat(me, FeatData.MOUNTED_COMBATANT) && me.getVehicle() != null ? 0.15 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // This +14 max health is separate from the heal bonus in onHeal.
        IxmeLix.modifier(me, Attributes.MAX_HEALTH, MOD_FORTITUDE,
                hasFeat(me, FeatData.BOON_FORTITUDE) ? 14 : 0, AttributeModifier.Operation.ADD_VALUE);
        IxmeLix.modifier(me, Attributes.MOVEMENT_SPEED, MOD_BOON_SPEED,
                hasFeat(me, FeatData.BOON_SPEED) ? 0.30 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /**
     * Gives players within 6 blocks temporary HP: level + the better of Wis/Cha
     * mod.
     */
    private static void inspire(ServerPlayer me) {
        // Level plus the better of Wis or Cha mod, at least 1, e.g. level 5 with Wis +1 and Cha +3
        // gives 8.
        int add = Math.max(1, level(me) + Math.max(abilityMod(me, WIS), abilityMod(me, CHA)));
        // Absorption amplifier large enough to hold the pool.
        int amp = Math.max(0, (add + 3) / 4 - 1);
        // (add + 3) / 4 rounds add / 4 up, and minus 1 gives the amplifier, since each Absorption
        // level holds 4: 8 gives amplifier 1, 9 gives 2. The 6-block box includes the speaker.
        for (ServerPlayer ally : me.level().getEntitiesOfClass(ServerPlayer.class,
                me.getBoundingBox().inflate(6.0))) {
            if (!ally.isAlive()) {
                continue;
            }
            // The pool never shrinks: the larger of the old absorption and add is kept, e.g. 10
            // held stays 10 when add is 8; the effect lasts 12,000 ticks (10 min).
            float had = ally.getAbsorptionAmount();
            ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 12_000, amp,
                    true, false, true));
            ally.setAbsorptionAmount(Math.max(had, add));
            ally.sendSystemMessage(
                    Component
                            .literal("✦ " + me.getName().getString() + "'s speech heartens you: +"
                                    + add + " temporary HP")
                            .withStyle(
                                    (Style s) -> s.withColor(0xFFD86B)));
        }
    }

    // Crossbow Expert on the client side, where no server player is available.
    public static volatile boolean clientCrossbowExpert = false;

    /**
     * Crossbow Expert halves the crossbow charge time (at least 4 ticks).
     */
    public static int crossbowCharge(LivingEntity shooter, int ticks) {
        // Server players use their feat, other Players the client flag, and non-players keep the
        // normal time; halving floors, e.g. 25 ticks becomes 12, and 6 would give 3, so the
        // minimum 4 applies.
        return (shooter instanceof ServerPlayer me
                ? hasFeat(me, FeatData.CROSSBOW_EXPERT)
                : shooter instanceof Player && clientCrossbowExpert) ? Math.max(4, ticks / 2) : ticks;
    }

    public static boolean sharpshooter(ServerPlayer player) {
        return hasFeat(player, FeatData.SHARPSHOOTER);
    }

    public static double archeryMultiplier(ServerPlayer player) {
        // Returns a factor for the caller to apply: ×1.2 with the Archery style, 1.0 otherwise.
        return style(player, FeatData.ARCHERY) ? 1.2 : 1.0;
    }

    static void forget(UUID id) {
        // Clears this id from every per-player map so no timer, mark or bonus carries over.
        studied.remove(id);
        lastCombat.remove(id);
        guardReady.remove(id);
        lastSaveMsg.remove(id);
        duelistReady.remove(id);
        durableReady.remove(id);
        prowessReady.remove(id);
        fortitudeReady.remove(id);
        critBonus.remove(id);
    }
}
