/*
 * Resolves spell casts signalled through scoreboard scores and then keeps their effects running:
 * concentration, Hex/Hunter's Mark, one-shot weapon riders, timed buffs and ongoing conditions
 * such as hold, stun, burn, blind, fear and banishment. All state lives in static in-memory maps
 * and a list keyed by player UUID or target entity, timed against the private tick counter `now`.
 * tickWorld must run once per server tick, because it advances that clock and drives buff and
 * ongoing-effect upkeep, while tickPlayer runs per player and turns a dnd.sig score into an apply
 * call. Combat hooks (dealt, taken, concentrationCheck, deathWard) read and consume the same state
 * when damage happens.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;

/**
 * Casting resolution and spell upkeep: concentration, marks, weapon riders, timed buffs
 * and ongoing control or damage-over-time effects.
 */
final class SpellEffects {

    private SpellEffects() {
    }

    /**
     * Server-wide tick clock, advanced only by tickWorld; every expiry and next-due value in the
     * records below is compared against it, so it measures ticks since the class was loaded rather
     * than world time.
     */
    private static long now = 0;

    // ───────── level/Scoreboard helpers ─────────

    static int score(Entity e, String obj) {
        // Reads the entity's score on the named objective through the server scoreboard; a missing
        // objective or an entity with no score both give 0, so callers cannot tell "unset" from a
        // stored 0.
        var sb = e.level().getServer().getScoreboard();
        var o = sb.getObjective(obj);
        if (o == null) return 0;
        var info = sb.getPlayerScoreInfo(e, o);
        return info == null ? 0 : info.value();
    }

    private static void reset(Entity e, String obj) {
        // Clears this entity's score on the objective if the objective exists; used to consume
        // per-cast values such as dnd.sigo and dnd.sigv so a later cast cannot read them again.
        var sb = e.level().getServer().getScoreboard();
        var o = sb.getObjective(obj);
        if (o != null) sb.resetSinglePlayerScore(e, o);
    }

    /** Runs a datapack function as and at the given entity, with its output suppressed. */
    static void runAs(Entity e, String fn) {
        // Only server levels can run functions; on a client level this does nothing, and an
        // unknown function id is skipped by the empty Optional rather than failing.
        if (!(e.level() instanceof ServerLevel sl)) return;
        var server = sl.getServer();
        server.getFunctions().get(Identifier.parse(fn)).ifPresent(f ->
                server.getFunctions().execute(f, server.createCommandSourceStack()
                        .withEntity(e).withPosition(e.position()).withLevel(sl).withSuppressedOutput()));
    }

    /** Damage of one of the dnd: damage types, credited to the caster when there is one. */
    static void spellDamage(ServerPlayer caster, LivingEntity target, float amount, String type) {
        // Zero or negative amounts are dropped here, which is what makes Hellish Rebuke with an
        // offline caster (dice result 0) deal nothing.
        if (amount <= 0 || !(target.level() instanceof ServerLevel sl)) return;
        // The type id is built as dnd:<type>, so an unregistered type name throws from getOrThrow
        // instead of falling back to another damage type.
        Holder<DamageType> t = sl.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("dnd", type)));
        // With a caster the source carries them as the attacker, so kill credit and retaliation go
        // to that player; a null caster makes attacker-less damage.
        target.hurtServer(sl, caster == null ? new DamageSource(t) : new DamageSource(t, caster), amount);
    }

    /**
     * Whether a spell may harm the target: never the caster, the dead, spectators or tamed
     * animals; other players only when #friendly_fire is 1 in dnd.config.
     */
    static boolean foe(ServerPlayer caster, LivingEntity target) {
        // Order matters: the caster, dead and spectator checks come before the player branch, so
        // even with friendly fire on a spell never counts its own caster as a foe.
        if (target == caster || !target.isAlive() || target.isSpectator()) return false;
        if (target instanceof ServerPlayer) return friendlyFire(caster);
        return !(target instanceof TamableAnimal ta && ta.isTame());
    }

    private static boolean friendlyFire(ServerPlayer caster) {
        // Friendly fire is a scoreboard flag stored on the fake holder #friendly_fire; a missing
        // objective or score means off, and only the exact value 1 turns it on.
        var sb = caster.level().getServer().getScoreboard();
        var o = sb.getObjective("dnd.config");
        if (o == null) return false;
        var info = sb.getPlayerScoreInfo(ScoreHolder.forNameOnly("#friendly_fire"), o);
        return info != null && info.value() == 1;
    }

    /** Damage from one of the mod's own (dnd.) damage types. */
    static boolean spellSource(DamageSource s) {
        // Relies on the message id of the mod's own damage types starting with "dnd."; weaponHit
        // and attackRoll both build on this test.
        return s.getMsgId().startsWith("dnd.");
    }

    /** Damage that came from a weapon rather than magic - the player's own hit or their arrow. */
    static boolean weaponHit(DamageSource s, ServerPlayer caster) {
        // Mod spell damage is excluded first, so a spell whose direct entity happens to be the
        // caster is never mistaken for a weapon hit.
        if (spellSource(s)) return false;
        var direct = s.getDirectEntity();
        // An arrow counts only when its owner is this caster; other projectiles, and hits where
        // the player is only the indirect source, are not weapon hits.
        return direct == caster || direct instanceof AbstractArrow a && a.getOwner() == caster;
    }

    /** A hit that counts as an attack roll: a weapon hit, or a spell hit while the caster carries dnd.atkroll. */
    static boolean attackRoll(DamageSource s, ServerPlayer caster) {
        // Weapon hits always count; spell damage counts only while the caster carries the
        // dnd.atkroll tag, which lets mark dice, Bless and Bardic Inspiration ride on spell
        // attacks too.
        if (weaponHit(s, caster)) return true;
        return spellSource(s) && caster.entityTags().contains("dnd.atkroll");
    }

    static int dc(ServerPlayer p) {
        // Save DC never drops below 8: with no dnd.dc score (read as 0) it is 8, with 15 it is 15.
        return Math.max(8, Classes.score(p, "dnd.dc"));
    }

    private static ServerPlayer player(MinecraftServer server, java.util.UUID id) {
        // Online players are looked up first; TestPlayers is consulted only when it is enabled,
        // otherwise an offline caster gives null, and callers treat that as "caster gone".
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        return p != null ? p : (TestPlayers.ENABLED ? TestPlayers.byUuid(id) : null);
    }

    // ───────── per-player upkeep state ─────────

    /** Hex/Hunter's Mark: the spell, its quarry, and when it lapses. */
    private record Mark(int idx, java.util.UUID target, long expires) {
    }

    /** The next attack within a minute rides this spell. */
    private record Rider(int idx, int slot, long expires) {
    }

    /** A spell buff on a target. */
    private record Buff(int idx, java.util.UUID caster, long expires, int value) {
    }

    /** Ongoing effect: damage-over-time, sustained hold, a turn, a stun, blindness or banishment. */
    private enum Kind {
        /**
         * Each kind has its own upkeep in tickWorld and its own undo in release; TURN and BANISH
         * have no saves and end only on expiry, death, caster loss or a dropped focus.
         */
        ENSNARE, HOLD, TURN, STUN, BURN, BLIND, BANISH
    }

    /**
     * A mutable record in the ONGOING list; the target is held as a live entity reference and
     * compared by identity in the lookups below.
     */
    private static final class Ongoing {
        final Kind kind;
        final LivingEntity target;
        final UUID caster;
        /**
         * idx is the spell index, or -1 when the effect is not tied to a spell's concentration
         * (Wrathful Smite's fear, stun()); dice is the die count for damage kinds; a dc of 0 means
         * the effect is never saved against.
         */
        final int idx, dice, dc;
        /**
         * Tick at which the next repeat save or damage is due; tickWorld moves it forward by 120
         * ticks (6 s) each time it fires, so it is the only field that changes after creation.
         */
        long next;
        final long expires;

        Ongoing(Kind kind, LivingEntity t, UUID caster, int idx, int dice, int dc, long next, long expires) {
            this.kind = kind;
            this.target = t;
            this.caster = caster;
            this.idx = idx;
            this.dice = dice;
            this.dc = dc;
            this.next = next;
            this.expires = expires;
        }
    }

    /** A concentration stream: what’s held, and when the focus gives out. */
    private record Conc(int idx, long expires) {
    }

    /**
     * One mark per caster, keyed by caster UUID; a new mark replaces the old one.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * At most one armed rider per caster; dealt removes it on the first qualifying hit, and
     * tickPlayer removes it at expiry.
     */
    private static final Map<UUID, Rider> RIDERS = new HashMap<>();
    /**
     * Buffs per target entity, keyed by spell index, so the same spell cast again on one target
     * replaces its record (and its caster) instead of stacking; tickWorld removes a target once
     * its inner map is empty.
     */
    private static final Map<LivingEntity, Map<Integer, Buff>> BUFFS = new HashMap<>();
    /**
     * Ongoing effects from all casters; several records may share a target, and tickWorld walks
     * the list each tick with an iterator so it can drop finished records in place.
     */
    private static final List<Ongoing> ONGOING = new ArrayList<>();
    /**
     * At most one concentration per caster; startConc replaces it and drops whatever the previous
     * focus ran.
     */
    private static final Map<UUID, Conc> CONC = new HashMap<>();

    // ── durations in game ticks (20/s; 72000 = 1 hour) ──
    private static final int HOUR = 72_000, MINUTE = 1_200;
    /**
     * Fixed modifier ids let setMod find, update or remove this class's own attribute modifiers
     * without touching modifiers from anything else.
     */
    private static final Identifier MOD_BARKSKIN = Identifier.fromNamespaceAndPath("dungeons_and_crafting", "barkskin");
    private static final Identifier MOD_SHIELD_OF_FAITH = Identifier.fromNamespaceAndPath("dungeons_and_crafting", "shield_of_faith");
    private static final Identifier MOD_AID = Identifier.fromNamespaceAndPath("dungeons_and_crafting", "aid");

    // spell-table index lookup
    static int idx(String key) {
        // Looks buff and ongoing records up by spell index from SpellData; buffs are always stored
        // under these indices, so hasBuff only finds spells SpellData knows.
        return SpellData.index(key);
    }

    static int concentrating(ServerPlayer p) {
        // -1 means no concentration; callers compare this with a spell index to decide whether an
        // expiring rider or effect should end the focus.
        Conc c = CONC.get(p.getUUID());
        return c == null ? -1 : c.idx();
    }

    static void forget(java.util.UUID id) {
        // Clears only the per-caster maps; ongoing effects and buffs this player cast are left
        // alone, which is why wipe calls this and then cleans those collections itself.
        MARKS.remove(id);
        RIDERS.remove(id);
        CONC.remove(id);
    }

    /** Ends a leaving player's Fly buff, so its flight is not saved with them. */
    static void land(ServerPlayer p) {
        Map<Integer, Buff> b = BUFFS.get(p);
        if (b != null && b.remove(idx("fly")) != null) buffEnded(p, idx("fly"));
    }

    /** Drop everything this player cast and everything cast on them. */
    static void wipe(ServerPlayer p) {
        UUID id = p.getUUID();
        forget(id);
        // An ongoing record is dropped whether this player cast it or is its target, and release
        // runs first so a held, stunned or banished entity gets its AI, visibility and effects
        // back.
        ONGOING.removeIf(o -> {
            if (!o.caster.equals(id) && o.target != p) return false;
            release(o);      // free anything we held before the record goes
            return true;
        });
        // The player's own buff map is removed whole, then each ended buff is undone so flight,
        // invisibility and attributes do not outlive the record.
        Map<Integer, Buff> mine = BUFFS.remove(p);
        if (mine != null) for (int idx : mine.keySet()) buffEnded(p, idx);
        for (var en : BUFFS.entrySet()) {
            // Buffs this player cast on other targets are removed one by one; any inner map
            // emptied here is left for tickWorld to discard.
            en.getValue().values().removeIf(b -> {
                if (!b.caster().equals(id)) return false;
                buffEnded(en.getKey(), b.idx());
                return true;
            });
        }
        // BUFFS no longer has an entry for the player, so this sets the Shield of Faith, Aid and
        // Barkskin modifiers to 0 and removes them.
        attrBuffs(p);
    }

    /**
     * Per-player tick: resolves a spell signalled through the dnd.sig scores, then keeps
     * marks, concentration and riders on schedule.
     */
    static void tickPlayer(ServerPlayer p, int tick) {
        // dnd.sig holds the spell index plus one, so 0 means no pending cast: a score of 5
        // resolves spell index 4.
        int sig = Classes.score(p, "dnd.sig");
        if (sig > 0) {
            // Zeroed before resolving so the same signal is never applied twice, even if apply
            // returns early.
            Classes.set(p, "dnd.sig", 0);     // consume the signal
            int lvl = Classes.score(p, "dnd.sigl");
            int pid = Classes.score(p, "dnd.pid");
            // Only an exact 1 on dnd.sigx doubles durations; any other value is treated as no
            // twin, and a set flag is cleared so it cannot carry into the next cast.
            int twin = Classes.score(p, "dnd.sigx") == 1 ? 1 : 0;
            if (twin != 0) Classes.set(p, "dnd.sigx", 0);
            List<LivingEntity> targets = new ArrayList<>();
            // Targets are the living entities within 160 blocks that carry dnd.sig_t; the tag is
            // removed as they are collected, so each tagged entity joins only one cast.
            for (LivingEntity t : p.level().getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(160), e -> e.entityTags().contains("dnd.sig_t"))) {
                // dnd.sigo on a target must equal this caster's dnd.pid, so two players signalling
                // in the same tick each collect only their own targets.
                if (score(t, "dnd.sigo") != pid) continue;   // tagged by another caster
                t.removeTag("dnd.sig_t");
                reset(t, "dnd.sigo");
                targets.add(t);
            }
            // A signal is resolved before the death check below, so a cast that landed in the same
            // tick the caster fell still takes effect.
            apply(p, sig - 1, lvl, targets, twin != 0 ? 2 : 1);
        }
        if (p.isDeadOrDying()) {
            // A dead caster loses concentration, and the return skips mark, concentration-expiry
            // and rider upkeep while they stay dead.
            if (CONC.containsKey(p.getUUID())) breakConc(p, "you fell");
            return;
        }
        // every 0.5s: check the mark
        if (tick % 10 == 0) tickMark(p);

        Conc c = CONC.get(p.getUUID());
        // Concentration lapses once the clock reaches its deadline; endConc also drops the marks,
        // riders, effects and buffs that spell was running.
        if (c != null && now >= c.expires()) endConc(p, c.idx(), true);

        Rider r = RIDERS.get(p.getUUID());
        if (r != null && now >= r.expires()) {
            RIDERS.remove(p.getUUID());
            // an unused rider also ends its concentration, unless an ongoing effect still depends on it
            if (concentrating(p) == r.idx() && !hasOngoing(p.getUUID(), r.idx()))
                endConc(p, r.idx(), true);
            Classes.tell(p, SpellData.NAME[r.idx()] + " fades unused.", 0xAAAAAA);
        }
    }

    // ───────── casting ─────────

    /** Cast at a slot level against a resolved list of targets, at normal duration. */
    static void apply(ServerPlayer caster, int idx, int slotLevel, List<LivingEntity> targets) {
        // Normal duration is scale 1; only the signalled path in tickPlayer passes 2.
        apply(caster, idx, slotLevel, targets, 1);
    }

    /**
     * Resolve a spell. [scale] multiplies its durations - 1 normally, 2 when the signal
     * came with dnd.sigx set.
     */
    static void apply(ServerPlayer caster, int idx, int slotLevel, List<LivingEntity> targets, int scale) {
        // Out-of-range indices are ignored, which also guards every SpellData array lookup below.
        if (idx < 0 || idx >= SpellData.count()) return;
        String k = SpellData.KEY[idx];
        int base = SpellData.LEVEL[idx];
        // The effective level for dice: a base-1 spell cast from a 3rd-level slot gives effLevel 3,
        // while a slot below the base gives effLevel equal to the base.
        int effLevel = Math.max(base, slotLevel);       // for dice scaling

        // concentration start, stretched by scale
        if (SpellData.CONC[idx]) startConc(caster, idx, concTicks(k) * scale);

        // Share Spells: a buff on the caster also lands on their companion
        if (buffTicks(k) > 0 && targets.contains(caster)) {
            LivingEntity bond = RangerConclaves.shareSpells(caster);
            if (bond != null && !targets.contains(bond)) {
                // The list is copied before the companion is added, so the list passed in by the
                // caller is never modified.
                targets = new ArrayList<>(targets);
                targets.add(bond);
            }
        }

        switch (k) {
            // ── marks ──
            case "hunters_mark", "hex" -> {
                // A new mark always uses up the free move, whether or not it has a target.
                caster.removeTag("dnd.mark_move");   // a fresh mark uses up any pending free move
                if (!targets.isEmpty())
                    MARKS.put(caster.getUUID(), new Mark(idx, targets.get(0).getUUID(), now + HOUR * scale));
                if (!targets.isEmpty() && k.equals("hex")) WarlockPatrons.eldritchHex(caster, targets.get(0));
            }
            // ── riders: next weapon attack within a minute ──
            case "ensnaring_strike", "hail_of_thorns", "lightning_arrow",
                 "divine_smite", "searing_smite", "thunderous_smite", "wrathful_smite",
                 "shining_smite", "blinding_smite", "staggering_smite", "banishing_smite",
                 "true_strike" -> RIDERS.put(caster.getUUID(), new Rider(idx, effLevel, now + MINUTE));
            case "find_steed" -> Paladin.summonSteed(caster, effLevel);
            // ── sustained control ──
            case "fear" -> { for (var t : targets) turn(caster, t, MINUTE * scale, idx); }
            case "banishment" -> {
                for (var t : targets) {
                    // Targets with a Fighter DC bonus of 4 or more are skipped with a message
                    // instead of being banished.
                    if (Fighter.dcBonus(t) >= 4) {
                        Classes.tell(caster, "Banishment: " + t.getName().getString() + " is too mighty to banish.", 0xAAAAAA);
                        continue;
                    }
                    banish(caster, t, MINUTE * scale, idx);
                }
            }
            case "power_word_fortify" -> {
                for (var t : targets) {
                    // Temporary HP comes from the per-target dnd.sigv score, which is reset here
                    // so a later cast cannot reuse it; a zero or missing score grants nothing.
                    int sigv = score(t, "dnd.sigv");
                    reset(t, "dnd.sigv");
                    if (sigv > 0) Classes.tempHp(t, sigv, HOUR);
                }
            }
            case "power_word_stun" -> {
                for (var t : targets) {
                    // Targets at 150 health or less are stunned with a repeat save every 6 s for
                    // up to a minute; stronger targets get only 6 s of heavy slowness.
                    if (t.getHealth() <= 150.0f) {
                        // The record gets the caster's DC and the real spell index, which is what
                        // allows the repeat save and the concentration link in tickWorld.
                        ONGOING.add(new Ongoing(Kind.STUN, t, caster.getUUID(), idx, 0, dc(caster), now + 120, now + MINUTE));
                        hold(t, true);
                        Classes.tell(caster, "✶ Power Word Stun: " + t.getName().getString() + " is stunned!", 0xD69CFF);
                    } else {
                        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 3, false, true, true));
                        Classes.tell(caster, "✶ Power Word Stun: too strong to stun (slowed)", 0xAAAAAA);
                    }
                }
            }
            // ── healing ──
            case "healing_word", "prayer_of_healing", "mass_healing_word", "mass_cure_wounds",
                 "heal", "regenerate", "mass_heal", "vampiric_touch", "power_word_heal" -> {
                for (var t : targets) {
                    // The amount healed is read from the target's dnd.sigv score and reset;
                    // ClericDomains.healBonus can adjust it for every listed spell except Vampiric
                    // Touch.
                    int sigv = score(t, "dnd.sigv");
                    reset(t, "dnd.sigv");
                    if (sigv > 0 && !k.equals("vampiric_touch")) {
                        sigv = ClericDomains.healBonus(caster, t, base, sigv);
                    }
                    if (sigv > 0) t.heal(sigv);
                }
                // Runs once per cast rather than once per target, and not for Vampiric Touch.
                if (!k.equals("vampiric_touch")) DruidCircles.unicorn(caster);
            }
            // ── conditions ──
            case "hold_person", "hold_monster", "sleep", "hypnotic_pattern", "ottos_irresistible_dance" -> {
                for (var t : targets) {
                    // Each held target saves every 6 s from the first save 120 ticks after the
                    // cast; the hold lasts a minute times scale unless a save or a dropped focus
                    // ends it sooner.
                    ONGOING.add(new Ongoing(Kind.HOLD, t, caster.getUUID(), idx, 0, dc(caster), now + 120, now + MINUTE * scale));
                    hold(t, true);
                }
            }
            default -> {
                int duration = buffTicks(k);
                // Spells with no buff duration and no case above end here, after any concentration
                // was already started.
                if (duration <= 0) return;  // this spell leaves no buff
                int val = switch (k) {
                    // Aid rises 5 per slot above 2nd: effLevel 2 gives 5, 3 gives 10, 4 gives 15.
                    case "aid" -> 5 + 5 * Math.max(0, effLevel - 2);
                    // 5 per effective level: cast from a 1st-level slot 5, from a 3rd-level slot
                    // 15; the same value is the cold damage later dealt back in taken.
                    case "armor_of_agathys" -> 5 * effLevel;
                    case "heroism" -> Math.max(1, Classes.score(caster, "dnd.mod"));   // temp HP each turn
                    default -> effLevel;
                };
                for (var t : targets) {
                    // Putting the record under the spell index replaces any earlier buff of the
                    // same spell on that target, resetting its expiry and crediting this caster.
                    BUFFS.computeIfAbsent(t, x -> new HashMap<>())
                            .put(idx, new Buff(idx, caster.getUUID(), now + (long) duration * scale, val));
                    switch (k) {
                        case "greater_invisibility" -> t.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                                40, 0, false, false, true));
                        case "armor_of_agathys" -> Classes.tempHp(t, val, duration * scale);
                        // Heroism's first temporary HP lasts 140 ticks; tickWorld renews it every
                        // 120 ticks, so it overlaps rather than lapsing between turns.
                        case "heroism" -> Classes.tempHp(t, val, 140);
                        case "fly" -> setFlight(t, true);
                        // attrBuffs must run before heal so the raised maximum health is in place
                        // when the extra points are added.
                        case "aid" -> { attrBuffs(t); t.heal(val); }
                        default -> {
                        }
                    }
                }
            }
        }
    }

    /** Focus duration in ticks. */
    private static int concTicks(String k) {
        // Spells not listed here default to an hour of concentration; the value is multiplied by
        // scale in apply.
        return switch (k) {
            case "entangle", "ensnaring_strike", "bless", "hold_person", "hold_monster",
                 "spiritual_weapon", "hunger_of_hadar", "holy_aura", "heroism", "shining_smite",
                 "crusaders_mantle", "aura_of_vitality", "banishment", "banishing_smite",
                 "sleep", "hypnotic_pattern", "fear", "greater_invisibility",
                 "ottos_irresistible_dance", "moonbeam", "flaming_sphere", "sunbeam",
                 "storm_of_vengeance" -> MINUTE;
            case "spike_growth", "conjure_woodland_beings", "shield_of_faith", "spirit_guardians",
                 "insect_plague", "fly", "circle_of_power", "call_lightning" -> 10 * MINUTE;
            default -> 60 * MINUTE;
        };
    }

    /** Duration of a timed spell buff in ticks; 0 = no buff. */
    private static int buffTicks(String k) {
        // A zero result also decides, in apply, whether Share Spells applies and whether the
        // default branch creates a buff at all.
        return switch (k) {
            case "barkskin", "freedom_of_movement", "stoneskin", "armor_of_agathys" -> HOUR;
            case "bless", "holy_aura", "hellish_rebuke", "divine_favor", "heroism",
                 "crusaders_mantle", "aura_of_vitality", "greater_invisibility", "shillelagh" ->
                    MINUTE;
            case "shield_of_faith", "fly", "circle_of_power" -> 10 * MINUTE;
            case "aid", "death_ward" -> 8 * HOUR;
            default -> 0;
        };
    }

    private static void startConc(ServerPlayer p, int idx, int ticks) {
        // Replaces the focus unconditionally; a recast of the same spell also ends up here and
        // drops that spell's old records, but stays silent.
        Conc old = CONC.put(p.getUUID(), new Conc(idx, now + ticks));
        if (old != null) {
            // Clean-up runs even when the index is unchanged, so the records of the previous cast
            // never sit alongside the new ones.
            drop(p, old.idx());         // the old focus’s riders, marks and effects go with it
            if (old.idx() != idx) Classes.tell(p, "You stop concentrating on " + SpellData.NAME[old.idx()] + ".", 0xAAAAAA);
        }
    }

    /** Drop the riders, marks, ongoing effects and buffs a spell was running from this caster. */
    private static void drop(ServerPlayer caster, int idx) {
        java.util.UUID id = caster.getUUID();
        Mark mk = MARKS.get(id);
        // The mark is removed only if it belongs to this spell, so dropping some other focus
        // leaves a Hex or Hunter's Mark untouched; the free-move tag goes with it.
        if (mk != null && mk.idx() == idx) {
            MARKS.remove(id);
            caster.removeTag("dnd.mark_move");
        }
        Rider ri = RIDERS.get(id);
        if (ri != null && ri.idx() == idx) RIDERS.remove(id);
        // Only this caster's records for this spell are removed, each released first so its target
        // is freed.
        ONGOING.removeIf(o -> {
            if (!o.caster.equals(id) || o.idx != idx) return false;
            release(o);
            return true;
        });
        for (var en : BUFFS.entrySet()) {
            Buff b = en.getValue().get(idx);
            // Another caster's buff of the same spell on the same target is kept; emptied inner
            // maps are left for tickWorld to discard.
            if (b != null && b.caster().equals(id)) {
                en.getValue().remove(idx);
                buffEnded(en.getKey(), idx);
            }
        }
    }

    /** End a casting cleanly (concentration expired or was dropped deliberately). */
    private static void endConc(ServerPlayer p, int idx, boolean silent) {
        Conc c = CONC.get(p.getUUID());
        // Does nothing unless the caster is still concentrating on exactly this spell, so late
        // calls from an expiring rider or effect cannot end a newer focus.
        if (c == null || c.idx() != idx) return;
        CONC.remove(p.getUUID());
        drop(p, idx);
        // The concentration-end datapack function runs whether or not the end is announced.
        IxmeLix.runFunction(p, "dnd:conc/end");
        if (!silent) Classes.tell(p, "◎ " + SpellData.NAME[idx] + " ends.", 0xAAAAAA);
    }

    /** A focus breaking: the spell ends and the caster is told why. */
    static void breakConc(ServerPlayer p, String reason) {
        Conc c = CONC.get(p.getUUID());
        if (c == null) return;
        // Ended silently, so the caster sees only the red broken message with its reason, not the
        // plain "ends" line as well.
        endConc(p, c.idx(), true);
        Classes.tell(p, "✖ Concentration broken (" + reason + "): " + SpellData.NAME[c.idx()] + " ends", 0xFF7A7A);
    }

    /** CON save vs damage (DC 10 or half damage, cap 30). Called when you take damage mid-focus. */
    static void concentrationCheck(ServerPlayer p, float taken) {
        Conc c = CONC.get(p.getUUID());
        // No focus, or no real damage, means no save.
        if (c == null || taken <= 0) return;
        if (SpellData.KEY[c.idx()].equals("hunters_mark") && Ranger.relentlessHunter(p)) return;
        // DC is half the damage, at least 10 and at most 30: 7 damage gives 10, 45 gives 22, 80
        // gives 30.
        int dc = Math.min(30, Math.max(10, (int) (taken / 2)));
        if (!Fighter.save(p, 2, dc, "concentration")) breakConc(p, "took " + Math.round(taken) + " damage");
    }

    /** A long rest ends every focus, mark and rider. */
    static void longRest(ServerPlayer p) {
        // The focus ends first, and with it whatever it was running; marks and riders are then
        // cleared even if they belonged to no current focus.
        Conc c = CONC.get(p.getUUID());
        if (c != null) endConc(p, c.idx(), true);
        MARKS.remove(p.getUUID());
        RIDERS.remove(p.getUUID());
    }

    // ───────── mark resolution ─────────

    private static LivingEntity find(ServerPlayer p, java.util.UUID id) {
        // Searches every loaded level by UUID, so a quarry in another dimension is still found;
        // null means it is not loaded anywhere.
        for (var lvl : p.level().getServer().getAllLevels()) {
            if (lvl.getEntity(id) instanceof LivingEntity le) return le;
        }
        return null;
    }

    private static void tickMark(ServerPlayer p) {
        Mark m = MARKS.get(p.getUUID());
        if (m == null) return;
        // An expired mark ends its concentration with the "ends" message, unlike the silent expiry
        // in tickPlayer.
        if (now >= m.expires()) {
            MARKS.remove(p.getUUID());
            endConc(p, m.idx(), false);
            return;
        }
        LivingEntity t = find(p, m.target());
        // Mark removed, tag dnd.mark_move added; concentration kept for the no-slot recast the
        // message describes.
        if (t == null || !t.isAlive()) {
            // quarry died / is gone: move the mark (free cast), concentration intact
            MARKS.remove(p.getUUID());
            p.addTag("dnd.mark_move");
            Classes.tell(p, "➶ Your " + (SpellData.KEY[m.idx()].equals("hex") ? "hexed creature" : "quarry") + " is gone: cast " + SpellData.NAME[m.idx()] + " again to mark a new one (no slot)", 0x8FE38A);
        }
    }

    static boolean marked(ServerPlayer p, LivingEntity t) {
        Mark m = MARKS.get(p.getUUID());
        // Compared by UUID, so the check holds even if the target entity has been reloaded as a
        // new object.
        return m != null && m.target().equals(t.getUUID());
    }

    // ───────── combat hooks ─────────

    /** Outgoing damage: empowered spells, mark dice, Bless d4, Bardic Inspiration, weapon buffs and riders. */
    static float dealt(ServerPlayer p, LivingEntity target, DamageSource src, float amount) {
        float weapon = amount;      // the weapon's own damage, before the bonuses below
        // empowered spells add the caster's modifier
        if (spellSource(src) && p.entityTags().contains("dnd.mm_emp")) {
            // At least 1 is added even when the modifier is zero or negative.
            amount += Math.max(1, Classes.mod(p, 5));
        }
        // Everything in this block needs an attack roll; plain spell damage without dnd.atkroll
        // gets none of it.
        if (attackRoll(src, p)) {
            // Hex adds a d6 per hit; Hunter's Mark uses the ranger's die, the higher of two
            // rolls with Precise Hunter.
            Mark m = MARKS.get(p.getUUID());
            // The marked creature takes the extra die only from its own caster's hits.
            if (m != null && m.target().equals(target.getUUID())) {
                boolean hunters = SpellData.KEY[m.idx()].equals("hunters_mark");
                int die = hunters ? Ranger.markDie(p) : 6;
                int r = Classes.d(p, die);
                // Precise Hunter rolls the die twice and keeps the higher result: rolls of 2 and 5
                // add 5.
                if (hunters && Ranger.preciseHunter(p)) r = Math.max(r, Classes.d(p, die));
                amount += r;
            }
            // Bless adds 1d4 to the hit's damage here, and blessRoll gives the same die for other
            // rolls.
            if (hasBuff(p, "bless")) amount += Classes.d(p, 4);
            // Bardic Inspiration rides the attack
            if (Bard.holds(p)) {
                // Bardic Inspiration's spent die is added to the damage and then handed to
                // afterAttack with this target.
                int bi = Bard.spend(p, "your attack");
                amount += bi;
                Bard.afterAttack(p, target, bi);
            }
        }
        // Spell attacks stop here; the buffs and the rider below apply only to a weapon hit.
        if (!weaponHit(src, p)) return amount;
        // Melee means the player dealt the blow directly; an arrow hit is a weapon hit but not
        // melee.
        boolean melee = src.getDirectEntity() == p;

        // Divine Favor: extra d4 on weapon hits
        if (hasBuff(p, "divine_favor")) amount += Classes.d(p, 4);
        // Crusader's Mantle: extra d4 on weapon hits
        if (hasBuff(p, "crusaders_mantle")) amount += Classes.d(p, 4);
        // Shillelagh: WIS as the melee mod, d8 (scaling to d12, then 2d6) base
        if (melee && hasBuff(p, "shillelagh")) {
            int lv = Classes.level(p);
            // Shillelagh's die by character level: 1d8 below 5, 1d10 from 5, 1d12 from 11 and 2d6
            // from 17.
            int dice = lv >= 17 ? Classes.dice(p, 2, 6) : Classes.d(p, lv >= 11 ? 12 : lv >= 5 ? 10 : 8);
            // Taking the larger value means Shillelagh never lowers a hit that was already
            // stronger.
            float sh = Math.max(weapon, dice + Math.max(0, Classes.mod(p, 4)));
            amount += sh - weapon;
            weapon = sh;
        }

        // weapon spells: the armed rider resolves on this hit; smites need a melee hit
        Rider r = RIDERS.get(p.getUUID());
        // Smites wait for a melee hit; an arrow hit leaves a smite armed, while other riders such
        // as Hail of Thorns fire on either kind of hit.
        if (r != null && (melee || !SpellData.KEY[r.idx()].endsWith("_smite"))) {
            // The rider is removed before it resolves, so a rider effect that deals damage back
            // into this hook cannot trigger it a second time.
            RIDERS.remove(p.getUUID());
            amount = SpellData.KEY[r.idx()].equals("lightning_arrow")
                    ? rider(p, target, r, weapon) + (amount - weapon) : rider(p, target, r, amount);
        }
        return amount;
    }

    private static float rider(ServerPlayer p, LivingEntity target, Rider r, float base) {
        float amount = base;
        String k = SpellData.KEY[r.idx()];
        // Never negative, because apply stores slot as at least the spell's base level; it adds a
        // die per upcast step in the cases below.
        int up = r.slot() - SpellData.LEVEL[r.idx()];
        switch (k) {
            case "ensnaring_strike" -> {
                runAs(target, "dnd:spell/ensnaring_strike/hit");
                // A successful save ends the whole spell at once (concentration included), and the
                // break leaves the switch with the base damage unchanged.
                if (Classes.creatureSave(target, 0, dc(p), "Ensnaring Strike")) {
                    Classes.tell(p, "✲ Ensnaring Strike: it tears free of the vines", 0xAAAAAA);
                    endConc(p, r.idx(), true); break;
                }
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 140, 6, false, true, true));
                // The restraint deals 1 + up d6 piercing every 6 s until a save, a minute passes
                // or the focus drops.
                ONGOING.add(new Ongoing(Kind.ENSNARE, target, p.getUUID(), r.idx(), 1 + up, dc(p), now + 120, now + MINUTE));
                Classes.tell(p, "✲ Ensnaring Strike: restrained!", 0x6FBF4A);
            }
            case "hail_of_thorns" -> {
                runAs(target, "dnd:spell/hail_of_thorns/hit");
                int dmg = Classes.dice(p, 1 + up, 10);
                // Halved on a save: 7 rolled gives 3.5 to the target.
                float tdmg = Classes.creatureSave(target, 1, dc(p), "Hail of Thorns") ? dmg / 2f : dmg;
                amount += tdmg;
                // The count starts at 1 for the struck target, so the message reports the struck
                // target plus every foe also caught.
                int hit = 1;
                // Creatures within 1 block of the target's box take the same roll, each saving
                // separately, as damage credited to the caster.
                for (LivingEntity near : target.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1))) {
                    if (near == target || !foe(p, near)) continue;
                    spellDamage(p, near, Classes.creatureSave(near, 1, dc(p), "Hail of Thorns") ? dmg / 2f : dmg, "piercing");
                    hit++;
                }
                Classes.tell(p, "✳ Hail of Thorns: " + dmg + " piercing · " + hit + " caught", 0xA8D86B);
            }
            case "lightning_arrow" -> {
                runAs(target, "dnd:spell/lightning_arrow/hit");
                // Lightning Arrow replaces the weapon's damage instead of adding to it: 4 + up d8
                // in place of the base.
                amount = Classes.dice(p, 4 + up, 8);
                int dmg = Classes.dice(p, 2 + up, 8);
                for (LivingEntity near : target.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(2))) {
                    if (near == target || !foe(p, near)) continue;
                    spellDamage(p, near, Classes.creatureSave(near, 1, dc(p), "Lightning Arrow") ? dmg / 2f : dmg, "lightning");
                }
                Classes.tell(p, "➹ Lightning Arrow: " + Math.round(amount) + " lightning, " + dmg + " around it", 0xBFD9FF);
            }
            // ── the smites ──
            case "divine_smite" -> {
                // Fiends and undead take one more d8: a 1st-level smite (up 0) rolls 3d8 against
                // them.
                int extra = Paladin.fiendOrUndead(target) ? 1 : 0;
                int dmg = Classes.dice(p, 2 + up + extra, 8);
                amount += dmg;
                Classes.tell(p, "⚔ Divine Smite: +" + dmg + " radiant (" + (2 + up + extra) + "d8)", 0xFFE680);
                PaladinOaths.inspiringSmite(p);
            }
            case "searing_smite" -> {
                int dmg = Classes.dice(p, 1 + up, 6);
                amount += dmg;
                // The 6 s of fire are set here; the burn record below adds 1d6 fire every 6 s
                // until the target saves.
                target.igniteForSeconds(6);    // the rider; the save-burn ticks in tickWorld
                ONGOING.add(new Ongoing(Kind.BURN, target, p.getUUID(), r.idx(), 1, dc(p), now + 120, now + MINUTE));
                Classes.tell(p, "♨ Searing Smite: +" + dmg + " fire, and it burns", 0xFF8A3A);
            }
            case "thunderous_smite" -> {
                int dmg = Classes.dice(p, 2 + up, 6);
                amount += dmg;
                boolean ok = Classes.creatureSave(target, 0, dc(p), "Thunderous Smite");
                if (!ok) {
                    // Direction from caster to target with the vertical part removed, normalized
                    // and scaled to 1.4, then given a 0.35 upward push.
                    Vec3 fling = target.position().subtract(p.position())
                            .multiply(1, 0, 1).normalize().scale(1.4);
                    target.push(fling.x, 0.35, fling.z);  // shove away from the caster
                    target.needsSync = true;
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 4, false, true, true));
                }
                Classes.tell(p, "≋ Thunderous Smite: +" + dmg + " thunder" + (ok ? " (it holds its ground)" : ", thrown back!"), 0xB8C8FF);
            }
            case "wrathful_smite" -> {
                int dmg = Classes.dice(p, 1 + up, 6);
                amount += dmg;
                boolean ok = Classes.creatureSave(target, 4, dc(p), "Wrathful Smite");
                // Players are never frightened by this; the fear is added with idx -1, so it runs
                // its full minute and no concentration ends with it.
                if (!ok && !(target instanceof ServerPlayer)) turn(p, target, MINUTE, -1);
                Classes.tell(p, "☠ Wrathful Smite: +" + dmg + " necrotic" + (ok ? "" : ", it's frightened!"), 0x9CCB5A);
            }
            case "shining_smite" -> {
                int dmg = Classes.dice(p, 2 + up, 6);
                amount += dmg;
                // "shed light": no invisibility while lit, and everyone can see it
                target.removeEffect(MobEffects.INVISIBILITY);
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, MINUTE, 0, false, false, true));
                Classes.tell(p, "✷ Shining Smite: +" + dmg + " radiant, it shines", 0xFFF6C0);
            }
            case "blinding_smite" -> {
                int dmg = Classes.dice(p, 3 + up, 8);
                amount += dmg;
                boolean ok = Classes.creatureSave(target, 2, dc(p), "Blinding Smite");
                if (!ok) {
                    // Blindness is renewed every 20 ticks by tickWorld and saved against every 6
                    // s.
                    ONGOING.add(new Ongoing(Kind.BLIND, target, p.getUUID(), r.idx(), 0, dc(p), now + 120, now + MINUTE));
                    blind(target);
                }
                Classes.tell(p, "◉ Blinding Smite: +" + dmg + " radiant" + (ok ? "" : ", blinded!"), 0xFFFFFF);
            }
            case "staggering_smite" -> {
                int dmg = Classes.dice(p, 4 + up, 6);
                amount += dmg;
                boolean ok = Classes.creatureSave(target, 4, dc(p), "Staggering Smite");
                // A fixed 120-tick stun with no save, added through stun() with idx -1.
                if (!ok) stun(p, target, 120);
                Classes.tell(p, "✺ Staggering Smite: +" + dmg + " psychic" + (ok ? "" : ", stunned!"), 0xD69CFF);
            }
            case "banishing_smite" -> {
                int dmg = Classes.dice(p, 5 + up, 10);
                amount += dmg;
                // drops it to 50 HP or fewer without killing it: banished
                double after = target.getHealth() - amount;
                boolean ok = after <= 50 && after > 0 && Fighter.dcBonus(target) < 4
                        && !(target instanceof ServerPlayer);
                if (ok) banish(p, target, MINUTE, r.idx());
                Classes.tell(p, "⊛ Banishing Smite: +" + dmg + " force" + (ok ? ", banished!" : ""), 0xC9D6FF);
            }
            case "true_strike" -> {
                int lv = Classes.level(p);
                // Extra radiant dice by character level: 0 below 5, then 1d6, 2d6 from 11, 3d6
                // from 17; with no dice the message notes only that it lands.
                int dmg = Classes.dice(p, lv >= 17 ? 3 : lv >= 11 ? 2 : lv >= 5 ? 1 : 0, 6);
                amount += dmg;
                Classes.tell(p, "⌖ True Strike" + (dmg > 0 ? ": +" + dmg + " radiant" : ": it lands true"), 0xD8DEE8);
            }
            default -> {
            }
        }
        // smites and True Strike play their hit function here
        if (k.endsWith("_smite") || k.equals("true_strike"))
            runAs(target, "dnd:spell/" + k + "/hit");
        return amount;
    }

    private static boolean hasOngoing(java.util.UUID caster, int idx) {
        // Linear scan of the whole list, used to decide whether a concentration should survive the
        // end of one of its riders or effects.
        for (Ongoing o : ONGOING) if (o.caster.equals(caster) && o.idx == idx) return true;
        return false;
    }

    /** Incoming damage on a buffed target: Stoneskin, Holy Aura, Hellish Rebuke, Agathys cold. */
    static float taken(LivingEntity target, DamageSource src, float amount) {
        Map<Integer, Buff> b = BUFFS.get(target);
        // Unbuffed targets, and hits of zero or less, pass through unchanged.
        if (b == null || amount <= 0) return amount;
        if (b.containsKey(idx("stoneskin")) && physical(src, target)) amount *= 0.5f;
        // The two reductions stack: 20 damage becomes 10 with Stoneskin, then 7.5 with Holy Aura.
        if (b.containsKey(idx("holy_aura"))) amount *= 0.75f;
        // Retaliation needs a living attacker other than the target itself, and a server level to
        // deal damage in.
        if (src.getEntity() instanceof LivingEntity atk && atk != target && target.level() instanceof ServerLevel sl) {
            Buff ag = b.get(idx("armor_of_agathys"));
            // Agathys answers only while its temporary HP remains (absorption above 0), and only
            // to a direct, non-spell hit from that attacker, so arrows and spells do not trigger
            // it.
            if (ag != null && target.getAbsorptionAmount() > 0 && src.getDirectEntity() == atk && !spellSource(src)) {
                // A null caster is passed on as-is, so the cold damage then carries no attacker.
                ServerPlayer c = player(sl.getServer(), ag.caster());
                spellDamage(c, atk, ag.value(), "cold");
            }
            // Removed on the first qualifying hit, so Hellish Rebuke answers only once.
            Buff hb = b.remove(idx("hellish_rebuke"));
            if (hb != null) {
                ServerPlayer c = player(sl.getServer(), hb.caster());
                // value is the cast's effective level, giving 2d10 at 1st level and 3d10 from a
                // 2nd-level slot; with the caster offline the damage is 0 and the save is made
                // against 13.
                int dmg = c == null ? 0 : Classes.dice(c, 2 + hb.value() - 1, 10);
                boolean ok = Classes.creatureSave(atk, 1, c == null ? 13 : dc(c), "Hellish Rebuke");
                spellDamage(c, atk, ok ? dmg / 2f : dmg, "fire");
                atk.igniteForSeconds(3);
                if (c != null) Classes.tell(c, "♨ Hellish Rebuke: " + (ok ? dmg / 2 : dmg) + " fire" + (ok ? " (saved)" : ""), 0xFF6A2A);
            }
        }
        return amount;
    }

    /** Falls, or hits from another living attacker that aren't elemental or magical - what Stoneskin halves. */
    static boolean physical(DamageSource s, LivingEntity target) {
        // Falls always count, even with no attacker.
        if (s.is(DamageTypeTags.IS_FALL)) return true;
        // fire, explosions, magic, cold, lightning and armor-bypassing damage are not physical
        if (s.is(DamageTypeTags.IS_FIRE) || s.is(DamageTypeTags.IS_EXPLOSION)
                || s.is(DamageTypeTags.WITCH_RESISTANT_TO) || s.is(DamageTypeTags.IS_FREEZING)
                || s.is(DamageTypeTags.IS_LIGHTNING) || s.is(DamageTypeTags.BYPASSES_ARMOR)) return false;
        var attacker = s.getEntity();
        // Whatever is left counts only with a living attacker other than the target, so
        // environmental damage is not halved.
        return attacker instanceof LivingEntity && attacker != target;
    }

    /** Bless adds a d4 to the roll. */
    static int blessRoll(ServerPlayer p) {
        return hasBuff(p, "bless") ? Classes.d(p, 4) : 0;
    }

    static boolean hasBuff(LivingEntity target, String k) {
        Map<Integer, Buff> b = BUFFS.get(target);
        // Looks the spell up by key through SpellData; any caster's buff counts.
        return b != null && b.containsKey(idx(k));
    }

    /** Holy Aura or Circle of Power grants advantage on saves. */
    static boolean saveAdvantage(ServerPlayer p) {
        return hasBuff(p, "holy_aura") || hasBuff(p, "circle_of_power");
    }

    /** Death Ward, if active, is spent to leave the player at 1 HP instead of dying. */
    static boolean deathWard(ServerPlayer p) {
        Map<Integer, Buff> b = BUFFS.get(p);
        // The ward is used up only if it was present; a true result tells the caller that the
        // player was left at 1 HP.
        if (b != null && b.remove(idx("death_ward")) != null) {
            p.setHealth(1);
            runAs(p, "dnd:class/cleric/intervention");
            Classes.chat(p, "✟ Death Ward: you drop to 1 HP instead.", 0xFFFFFF);
            return true;
        }
        return false;
    }

    // ───────── hold / sleep / fly / buff attributes / tick ─────────

    /** Held and asleep indistinguishably: zeroed speed, no jump, plus the dnd.held tag for mobs (AI off). */
    private static void hold(LivingEntity t, boolean on) {
        if (on) {
            // 30-tick effects; HOLD, STUN and BANISH renew them every 10 ticks in tickWorld, so
            // they wear off shortly after the effect ends even if not removed.
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 10, false, true, true));
            t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 10, false, false, true));
            t.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 30, 200, false, false, false)); // jump heights → negative
            // AI is switched off only on mobs that had it on, and the dnd.held tag marks that, so
            // releasing never turns on AI that something else disabled.
            if (t instanceof Mob m && !m.isNoAi()) { m.setNoAi(true); m.addTag("dnd.held"); }
        } else {
            // Releasing removes these three effects entirely, including any of them applied by
            // other sources.
            t.removeEffect(MobEffects.SLOWNESS);
            t.removeEffect(MobEffects.WEAKNESS);
            t.removeEffect(MobEffects.JUMP_BOOST);
            // AI comes back only where the tag shows this class turned it off.
            if (t instanceof Mob m && m.entityTags().contains("dnd.held")) {
                m.setNoAi(false);
                m.removeTag("dnd.held");
            }
        }
    }

    /** Hold/banish records are in-memory: on load, free anyone we tagged who no longer has a record. */
    static void onLoad(Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        // Untagged entities return at once, before the ongoing list is scanned.
        if (!le.entityTags().contains("dnd.held") && !le.entityTags().contains("dnd.banished")) return;
        // Any ongoing record whose target is this exact entity object leaves it as it is.
        for (Ongoing o : ONGOING) if (o.target == e) return;
        // Unbanishing also calls hold(false), which already removes dnd.held; the check below then
        // finds no tag.
        if (le.entityTags().contains("dnd.banished")) unbanish(le);
        if (le instanceof Mob m && m.entityTags().contains("dnd.held")) {
            m.setNoAi(false);
            m.removeTag("dnd.held");
        }
    }

    static void turn(ServerPlayer p, LivingEntity t, int ticks) {
        // The -1 index means the fear is not linked to any concentration.
        turn(p, t, ticks, -1);
    }

    static void turn(ServerPlayer p, LivingEntity t, int ticks, int idx) {
        // TURN has no DC and no save: next is set to now but never read for this kind, so the fear
        // lasts until expiry, death, caster loss or a dropped focus.
        ONGOING.add(new Ongoing(Kind.TURN, t, p.getUUID(), idx, 0, 0, now, now + ticks));
    }

    /** Banishes a target: hidden, invulnerable and held, tagged so a reload never strands them. */
    static void banish(ServerPlayer caster, LivingEntity t, int ticks, int idx) {
        // An entity already banished is left alone, so a second banishment cannot add a second
        // record or overwrite the invulnerability bookkeeping.
        if (t.entityTags().contains("dnd.banished")) return;
        ONGOING.add(new Ongoing(Kind.BANISH, t, caster.getUUID(), idx, 0, 0, now, now + ticks));
        runAs(t, "dnd:spell/banishment/vanish");
        t.addTag("dnd.banished");
        t.setInvisible(true);
        if (!t.isInvulnerable()) {   // leave invulnerability the entity already had alone
            t.setPermanentlyInvulnerable(true);
            // dnd.banished_inv records that invulnerability was granted here, so unbanish removes
            // only what this method added.
            t.addTag("dnd.banished_inv");
        }
        hold(t, true);           // zero speed + no-ai; re-applied every 10 ticks in tickWorld
        // Clearing the mob's target stops it from pursuing anything while it is gone.
        if (t instanceof Mob m) m.setTarget(null);
    }

    private static void unbanish(LivingEntity t) {
        t.removeTag("dnd.banished");
        t.setInvisible(false);
        // Invulnerability that was already there before banishment is kept.
        if (t.entityTags().contains("dnd.banished_inv")) {
            t.setPermanentlyInvulnerable(false);
            t.removeTag("dnd.banished_inv");
        }
        hold(t, false);
        // The return function runs after the entity is visible and freed again.
        runAs(t, "dnd:spell/banishment/return");
    }

    static boolean banished(LivingEntity t) {
        return t.entityTags().contains("dnd.banished");
    }

    /** Entities carrying dnd.sdis until their deadline passes or they die. */
    private static final Map<LivingEntity, Long> UNSETTLED = new HashMap<>();

    /**
     * Calling this again on the same entity moves its deadline rather than adding a second entry;
     * tickWorld clears the tag on a 10-tick beat once the deadline passes or the entity dies.
     */
    static void unsettle(LivingEntity foe, int ticks) {
        foe.addTag("dnd.sdis");
        UNSETTLED.put(foe, now + ticks);
    }

    /** Blindness, and a mob loses its target. */
    private static void blind(LivingEntity t) {
        // 40 ticks of blindness, so the 20-tick renewal in tickWorld keeps it unbroken.
        t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, true, true));
        if (t instanceof Mob m) m.setTarget(null);
    }

    /** Stuns a target for the given ticks, with no saves to end it early. */
    static void stun(ServerPlayer p, LivingEntity t, int ticks) {
        // idx -1 and dc 0: no repeat saves, no concentration link, and it lasts exactly the given
        // ticks unless the target dies or the caster leaves.
        ONGOING.add(new Ongoing(Kind.STUN, t, p.getUUID(), -1, 0, 0, now, now + ticks));
        hold(t, true);
    }

    /** Undo an ongoing effect on its target before the record is dropped. */
    private static void release(Ongoing o) {
        // Called exactly once per record just before it is dropped, from wipe, drop or tickWorld;
        // BURN has nothing to undo.
        switch (o.kind) {
            case ENSNARE -> o.target.removeEffect(MobEffects.SLOWNESS);
            case HOLD, STUN -> hold(o.target, false);     // every hold unfreezes here
            case TURN -> o.target.removeEffect(MobEffects.WEAKNESS);
            case BLIND -> o.target.removeEffect(MobEffects.BLINDNESS);
            case BANISH -> unbanish(o.target);     // unmark/uninvulnerable/unhide in one
            default -> {
            }
        }
    }

    /** World tick: advances the clock, expires and refreshes buffs, and runs ongoing effects (saves every 6s). */
    static void tickWorld(MinecraftServer server) {
        // The clock moves first, so every check below in this tick sees the new value.
        now++;
        if (now % 5 == 0) SorcererOrigins.tickVexes(server);
        if (!UNSETTLED.isEmpty() && now % 10 == 0) {
            UNSETTLED.entrySet().removeIf(en -> {
                // Entries stay while their deadline is ahead and the entity lives; dead or expired
                // ones lose dnd.sdis and are removed.
                if (now < en.getValue() && en.getKey().isAlive()) return false;
                en.getKey().removeTag("dnd.sdis");
                return true;
            });
        }
        // buffs: expire, then refresh their effects
        Iterator<Map.Entry<LivingEntity, Map<Integer, Buff>>> it = BUFFS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            LivingEntity t = en.getKey();
            Map<Integer, Buff> b = en.getValue();
            // A dead or removed target loses every buff at once, each undone through buffEnded.
            boolean gone = !t.isAlive() || t.isRemoved();
            Iterator<Buff> buffIt = b.values().iterator();
            while (buffIt.hasNext()) {
                Buff bf = buffIt.next();
                if (gone || now >= bf.expires()
                        || (bf.idx() == idx("armor_of_agathys") && t.getAbsorptionAmount() <= 0)) {
                    buffIt.remove();
                    buffEnded(t, bf.idx());     // flight, greater invis, attributes → gone with the buff
                }
            }
            // Attribute modifiers are refreshed every half second as well as when a buff ends.
            if (now % 10 == 0) attrBuffs(t);
            // Freedom of Movement, re-asserted
            if (b.containsKey(idx("freedom_of_movement")) && now % 5 == 0) {
                t.removeEffect(MobEffects.SLOWNESS);
                t.removeTag("dnd.entangled");
            }
            // setFlight returns early when flight is already granted, so this renewal acts only if
            // something else turned flight off.
            if (b.containsKey(idx("fly")) && now % 20 == 0) setFlight(t, true);
            if (b.containsKey(idx("greater_invisibility")) && now % 20 == 0)
                t.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false, true));
            // Heroism: temp HP refreshed at the start of each turn (~6s)
            Buff hero = b.get(idx("heroism"));
            // Heroism's temporary HP comes back every 120 ticks (6 s), for 140 ticks, so the next
            // renewal arrives before it wears off.
            if (hero != null && now % 120 == 0) Classes.tempHp(t, hero.value(), 140);
            // Aura of Vitality: heal the most-wounded player in the aura at the start of each turn
            if (b.containsKey(idx("aura_of_vitality")) && now % 120 == 0) {
                vitality(t);
            }
            // Removed through the outer iterator so the map can shrink during the loop.
            if (b.isEmpty()) it.remove();
        }
        Iterator<Ongoing> oit = ONGOING.iterator();
        while (oit.hasNext()) {
            Ongoing o = oit.next();
            ServerPlayer c = player(server, o.caster);
            // An effect ends when its target dies or is removed, when it expires, or when its
            // caster is not online, and in that last case the switch below never reads the null
            // caster.
            boolean done = !o.target.isAlive() || o.target.isRemoved() || now >= o.expires || c == null;
            if (!done) switch (o.kind) {
                case ENSNARE -> {
                    if (now >= o.next) {
                        o.next = now + 120;
                        // The damage comes before the save, so a restrained target takes a round
                        // of dice even on the tick it breaks free.
                        spellDamage(c, o.target, Classes.dice(c, o.dice, 6), "piercing");
                        if (Classes.creatureSave(o.target, 0, o.dc, "Ensnaring Strike")) done = true;
                        else o.target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 140, 6, false, true, true));
                    }
                }
                case HOLD -> {
                    // The hold is renewed every 10 ticks, before its 30-tick effects run out.
                    if (now % 10 == 0) hold(o.target, true);
                    if (now >= o.next) {
                        o.next = now + 120;
                        // NAME is looked up with o.idx; HOLD records always come from apply with a
                        // real spell index.
                        if (Classes.creatureSave(o.target, 4, o.dc, SpellData.NAME[o.idx])) {
                            done = true;
                            Classes.tell(c, SpellData.NAME[o.idx] + ": it breaks free", 0xAAAAAA);
                        }
                    }
                }
                case TURN -> {
                    if (now % 10 == 0) {
                        o.target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 10, false, true, true));
                        // Every 10 ticks the fleeing target is made weak again and sent away from
                        // the caster's current position.
                        Cleric.flee(o.target, c.position());
                    }
                }
                case STUN -> {
                    if (now % 10 == 0) hold(o.target, true);
                    // stun() records have dc 0 and idx -1, so this branch, and its NAME lookup,
                    // only runs for Power Word Stun records.
                    if (o.dc > 0 && now >= o.next) {           // re-save only when a DC was set (Power Word Stun)
                        o.next = now + 120;
                        if (Classes.creatureSave(o.target, 2, o.dc, SpellData.NAME[o.idx])) done = true;
                    }
                }
                case BURN -> {
                    if (now >= o.next) {
                        o.next = now + 120;
                        // 1d6 fire credited to the caster each 6 s, then a save that ends the burn
                        // on success.
                        spellDamage(c, o.target, Classes.dice(c, o.dice, 6), "fire");
                        o.target.igniteForSeconds(2);
                        if (Classes.creatureSave(o.target, 2, o.dc, "Searing Smite")) done = true;
                    }
                }
                case BLIND -> {
                    if (now % 20 == 0) blind(o.target);
                    if (now >= o.next) {
                        o.next = now + 120;
                        if (Classes.creatureSave(o.target, 2, o.dc, "Blinding Smite")) done = true;
                    }
                }
                case BANISH -> {
                    // Every 10 ticks a banished target is held again and a mob's attack target
                    // cleared again.
                    if (now % 10 == 0) {
                        hold(o.target, true);
                        if (o.target instanceof Mob m) m.setTarget(null);
                    }
                }
            }
            if (done) {
                // The record leaves the list before release and the concentration check run, so
                // hasOngoing no longer counts it.
                oit.remove();
                release(o);             // free anything we held before dropping the record
                // The focus ends only when this was the last remaining record of that spell;
                // because hasOngoing has just found none, the drop inside endConc finds no ongoing
                // record to remove.
                if (c != null && o.idx >= 0 && concentrating(c) == o.idx && !hasOngoing(o.caster, o.idx)) endConc(c, o.idx, true);
            }
        }
    }

    /** Aura of Vitality: the most-wounded player within 6 blocks (or the bearer) heals 2d6. */
    private static void vitality(LivingEntity bearer) {
        LivingEntity best = null;
        // Starting at 1 means a player is picked only below full health: one at 50 % health is
        // picked over one at 80 %, and a group all at full is skipped.
        float worst = 1f;
        for (ServerPlayer p : bearer.level().getEntitiesOfClass(ServerPlayer.class,
                bearer.getBoundingBox().inflate(6),
                pl -> pl.isAlive() && !pl.isSpectator())) {        // 30-foot aura ≈ 6 blocks
            float ratio = p.getHealth() / p.getMaxHealth();
            if (ratio < worst) {
                worst = ratio;
                best = p;
            }
        }
        // The bearer is healed only when no nearby player is hurt and the bearer itself is hurt.
        if (best == null && bearer.getHealth() < bearer.getMaxHealth()) best = bearer;
        if (best == null) return;
        // Two rolls of nextInt(6) each give 0 to 5, so the heal is 2 to 12.
        best.heal(2 + bearer.getRandom().nextInt(6) + bearer.getRandom().nextInt(6));
        runAs(best, "dnd:class/paladin/lay_on_hands");
    }

    /** Continuous attribute buffs (re-applied by the refresh tick): Barkskin floor, Shield of Faith, Aid. */
    private static void attrBuffs(LivingEntity t) {
        Map<Integer, Buff> b = BUFFS.get(t);
        boolean bark = b != null && b.containsKey(idx("barkskin"));
        Buff aid = b == null ? null : b.get(idx("aid"));
        // Shield of Faith is a flat +4 armor while the buff exists, and 0, which removes the
        // modifier, otherwise.
        setMod(t, Attributes.ARMOR, MOD_SHIELD_OF_FAITH, b != null && b.containsKey(idx("shield_of_faith")) ? 4 : 0);
        // Aid raises maximum health by the buff's value, 5 per step from 2nd level upward.
        setMod(t, Attributes.MAX_HEALTH, MOD_AID, aid == null ? 0 : aid.value());
        // Barkskin is a floor: never lower natural armor, just raise it to 14
        AttributeInstance inst = t.getAttribute(Attributes.ARMOR);
        if (inst == null) return;
        AttributeModifier own = inst.getModifier(MOD_BARKSKIN);
        // Armor without this class's own Barkskin modifier, so the floor is worked out from the
        // armor the entity would have on its own.
        double natural = inst.getValue() - (own == null ? 0 : own.amount());   // armor minus OUR floor
        // Adds just enough to reach 14: natural armor 10 gets +4, natural 16 gets nothing; with
        // the buff gone the modifier is set to 0 and removed.
        setMod(t, Attributes.ARMOR, MOD_BARKSKIN, bark ? Math.max(0, 14 - natural) : 0);
    }

    private static void setMod(LivingEntity t, Holder<Attribute> attr, Identifier id, double amount) {
        AttributeInstance inst = t.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        // A zero amount removes the modifier, so callers clear a buff simply by passing 0.
        if (amount == 0) {
            if (cur != null) inst.removeModifier(id);
        } else if (cur == null || cur.amount() != amount) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void buffEnded(LivingEntity t, int idx) {
        String k = SpellData.KEY[idx];
        switch (k) {
            // Recomputing from BUFFS clears whichever attribute modifier belonged to the ended
            // buff, since its record is already gone.
            case "barkskin", "shield_of_faith", "aid" -> attrBuffs(t);
            case "fly" -> setFlight(t, false);
            case "greater_invisibility" -> t.removeEffect(MobEffects.INVISIBILITY);
            default -> {
            }
        }
        // After Aid's extra maximum health is removed, current health is cut back to the lower
        // maximum.
        if (k.equals("aid") && t.getHealth() > t.getMaxHealth()) t.setHealth(t.getMaxHealth());
    }

    /** Grants or removes survival flight for Fly, easing the landing when it ends. */
    private static void setFlight(LivingEntity t, boolean on) {
        // Only non-creative, non-spectator players are affected; other entities pass through
        // unchanged.
        if (t instanceof ServerPlayer sp && !sp.isCreative() && !sp.isSpectator()) {
            if (sp.getAbilities().mayfly == on) return;     // only act on a change; the refresh tick calls this repeatedly
            sp.getAbilities().mayfly = on;
            if (!on) {
                // Landing is forced and 200 ticks of slow falling added, so the player is not left
                // airborne with flight switched off.
                sp.getAbilities().flying = false;
                // ten seconds of slow falling so the flight doesn't end in a fall
                sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, true, true));
            }
            // Pushes the changed abilities to the player so flight turns on or off for them.
            sp.onUpdateAbilities();
        }
    }

    static boolean held(LivingEntity t) {
        for (Ongoing o : ONGOING) {
            // Compared by identity; only HOLD counts, so banished or stunned targets do not count
            // as held here.
            if (o.target == t && o.kind == Kind.HOLD) return true;
        }
        return false;
    }

    static boolean stunned(LivingEntity t) {
        for (Ongoing o : ONGOING) {
            if (o.target == t && o.kind == Kind.STUN) return true;
        }
        return false;
    }

    /** Frightened and fleeing. */
    static boolean turned(LivingEntity t) {
        for (Ongoing o : ONGOING) {
            if (o.target == t && o.kind == Kind.TURN) return true;
        }
        return false;
    }

    static boolean riderReady(ServerPlayer p) {
        // True while any rider is armed, whatever the spell.
        return RIDERS.containsKey(p.getUUID());
    }

    /** The armed rider's spell index, or -1. */
    static int rider(ServerPlayer p) {
        Rider r = RIDERS.get(p.getUUID());
        // Only reports the rider; dealt is what consumes it.
        return r == null ? -1 : r.idx();
    }

}
