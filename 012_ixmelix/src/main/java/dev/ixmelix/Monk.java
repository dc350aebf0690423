/*
 * Implements the Monk class kit. ability() spends Focus (resource 0) or a shared once-per-round
 * free use to start timed states, which are kept in static per-player maps and in state bits.
 * tick() counts those states down every tick and handles the combat-start and level-20 features.
 * stats() turns the current states into attribute modifiers. onAttack() records swing strength,
 * which dealt() later reads to scale martial-arts damage, and taken() reduces incoming damage.
 * forget() drops a player's map entries, and waterWalk() decides whether a sprinting player stays
 * afloat on water.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;

/**
 * 5e Monk: martial arts, Focus Points, and the unarmored monk's defenses and
 * movement.
 */
public final class Monk implements ClassKit {

    /** State bits used with Classes.state / Classes.setState. */
    static final int FLURRY = 0, STUN_ON = 1, PATIENT = 2, SUPERIOR = 3, STEP = 4;
    /**
     * Indices for Classes.flag/setFlag. Metabolism stays set until longRest() clears it. Body and
     * Mind stays set so its +4 is applied only once.
     */
    private static final int FLAG_METABOLISM = 0;
    private static final int FLAG_BODY_MIND = 1;

    /**
     * Builds an identifier in the dungeons_and_crafting namespace. Each attribute modifier in
     * stats() is applied under its own id below.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }
    private static final Identifier MOD_UNARMORED = id("monk_unarmored_defense");
    private static final Identifier MOD_MOVE = id("monk_unarmored_movement");
    private static final Identifier MOD_FIST = id("monk_martial_arts");
    private static final Identifier MOD_FLURRY = id("monk_flurry");
    private static final Identifier MOD_KB = id("monk_disengage");

    /** Attack strength recorded at the moment of each swing. */
    private static final Map<UUID, Float> charge = new HashMap<>();
    /** Timed states: Patient Defense / Step of the Wind. */
    private static final Map<UUID, Integer> patient = new HashMap<>(), step = new HashMap<>();
    /** Superior Defense: half damage for 1 minute. */
    private static final Map<UUID, Integer> superior = new HashMap<>();
    /** Combat state at the last check, for detecting the start of a fight. */
    private static final Map<UUID, Boolean> fighting = new HashMap<>();

    /**
     * The maps are static and shared by all players, keyed by UUID, so a departing player's
     * entries stay in them until this removes them.
     */
    static void forget(UUID id) {
        charge.remove(id);
        patient.remove(id);
        step.remove(id);
        superior.remove(id);
        fighting.remove(id);
    }

    static boolean is(ServerPlayer sp) {
        // The same 11 is passed to SubclassFeatures in resMax() and ability().
        return Classes.is(sp, 11);
    }

    /**
     * Returns the martial arts die size: d6 at levels 1–4, d8 at 5–10, d10 at 11–16 and d12 from
     * 17.
     */
    static int martialDie(int level) {
        return level >= 17 ? 12 : level >= 11 ? 10 : level >= 5 ? 8 : 6;
    }

    /**
     * Save DC used against targets of Stunning Strike and Deflect Attacks.
     */
    static int dc(ServerPlayer sp) {
        return Classes.dc(sp, 4);
    }

    /** Unarmored and shield-free. */
    static boolean unarmored(LivingEntity v) {
        // Only the chest slot and the offhand are checked, so a helmet, leggings or boots still
        // count as unarmored.
        return v.getItemBySlot(EquipmentSlot.CHEST).isEmpty() && !Fighter.isShield(v.getOffhandItem());
    }

    /** The monk's weapons: swords, axes, spears, and the bare hand. */
    static boolean monkWeapon(ItemStack hand) {
        return hand.isEmpty() || hand.is(ItemTags.SWORDS) || hand.is(ItemTags.AXES) || hand.is(ItemTags.SPEARS);
    }

    /**
     * All three must hold. Otherwise dealt() leaves melee damage unchanged.
     */
    static boolean martialArts(ServerPlayer sp) {
        return is(sp) && unarmored(sp) && monkWeapon(sp.getMainHandItem());
    }

    /**
     * Returns bonus feet: 0 at level 1, 10 at 2–5, 15 at 6–9, 20 at 10–13, 25 at 14–17 and 30 from
     * 18. stats() divides this by 30, so level 10 adds about 0.67 of base speed.
     */
    static int movementFeet(int level) {
        return level >= 18 ? 30 : level >= 14 ? 25 : level >= 10 ? 20 : level >= 6 ? 15 : level >= 2 ? 10 : 0;
    }

    @Override
    public int resMax(ServerPlayer sp, int idx, int level, int sub) {
        // The Focus pool (index 0) equals monk level from level 2 and is empty before that. Every
        // other index is left to the subclass.
        if (idx == 0) return level >= 2 ? level : 0;
        return SubclassFeatures.resMax(sp, 11, idx, level, sub);
    }

    @Override
    public int state(ServerPlayer sp) {
        // The kit's state is the player's dnd.cst score.
        return Classes.score(sp, "dnd.cst");
    }

    @Override
    public void ability(ServerPlayer sp, int slot) {
        int level = Classes.level(sp);
        // Sneaking selects the alternate action on slots 1 and 2. The toggle branches are tested
        // before the plain ones, so their order matters.
        boolean toggle = sp.isShiftKeyDown() || sp.isCrouching();
        if (slot == 1 && toggle) {
            if (level < 5) { Classes.tell(sp, "Stunning Strike unlocks at level 5.", 0xAAAAAA); return; }
            // Turning this on costs nothing; dealt() pays the Focus on a hit.
            boolean on = !Classes.state(sp, STUN_ON);
            Classes.setState(sp, STUN_ON, on);
            Classes.tell(sp, on ? "☯ Stunning Strike ready: your next martial-arts hit each round spends 1 Focus" : "Stunning Strike off",
                    on ? 0x7FD1E8 : 0xAAAAAA);
            return;
        }
        if (slot == 1) {
            if (level < 2) { Classes.tell(sp, "Flurry of Blows unlocks at level 2.", 0xAAAAAA); return; }
            // If Focus can't be paid, nothing below runs.
            if (!Classes.spendOrSay(sp, 0, 1)) return;
            // The attack speed it grants is the MOD_FLURRY attribute in stats()
            int dur = level >= 10 ? 100 : 60;
            Classes.setState(sp, FLURRY, true);
            // tick() counts this timer down and clears the FLURRY bit at zero.
            Classes.setTimer(sp, dur);
            IxmeLix.runFunction(sp, "dnd:class/monk/flurry");
            Classes.tell(sp, "☯ Flurry of Blows: a storm of strikes (" + dur / 20 + " s)", 0x7FD1E8);
        } else if (slot == 2 && toggle) {
            if (level < 18) { Classes.tell(sp, "Superior Defense unlocks at level 18.", 0xAAAAAA); return; }
            if (!Classes.spendOrSay(sp, 0, 3)) return;
            // 1200 ticks is one minute. taken() checks for this map entry, and tick() clears the
            // SUPERIOR bit when the countdown ends.
            superior.put(sp.getUUID(), 1200);
            Classes.setState(sp, SUPERIOR, true);
            IxmeLix.runFunction(sp, "dnd:class/monk/superior");
            Classes.tell(sp, "☯ Superior Defense: half damage from everything but force (1 min)", 0x7FD1E8);
        } else if (slot == 2) {
            // Patient Defense for 1 Focus, or the free Disengage once per round.
            boolean spent = level >= 2 && Classes.spend(sp, 0, 1);
            // Focus is tried only from level 2. Otherwise the "monk.free" use is tried, and
            // because Dash shares that key, the free Disengage and the free Dash together allow
            // one use per 120 ticks.
            if (!spent && !Classes.use(sp, "monk.free", 120)) {
                Classes.tell(sp, "✖ No Focus Points: the free Disengage is once per round.", 0xFF7A7A);
                return;
            }
            patient.put(sp.getUUID(), 60);
            // The PATIENT bit is set only when Focus was paid. taken() halves damage only with
            // both the bit and the map entry, so a free Disengage gives only the knockback
            // resistance from stats().
            Classes.setState(sp, PATIENT, spent);
            // From level 10, a paid Patient Defense also grants two martial dice of temporary hit
            // points.
            if (spent && level >= 10) Classes.tempHp(sp, Classes.dice(sp, 2, martialDie(level)), 200);
            IxmeLix.runFunction(sp, "dnd:class/monk/patient");
            Classes.tell(sp, spent ? "☯ Patient Defense: Disengage and Dodge (3 s)"
                    : "☯ Disengage (free): no knockback for 3 s", 0x7FD1E8);
        } else if (slot == 3) {
            // A subclass may take this button first; the defaults below apply otherwise.
            if (Classes.sub(sp) > 0 && SubclassFeatures.handlesB(sp)) {
                SubclassFeatures.ability(sp, 11, slot);
                return;
            }
            // Step of the Wind for 1 Focus, or the free Dash once per round.
            boolean spent = level >= 2 && Classes.spend(sp, 0, 1);
            if (!spent && !Classes.use(sp, "monk.free", 120)) {
                Classes.tell(sp, "✖ No Focus Points: the free Dash is once per round.", 0xFF7A7A);
                return;
            }
            // A paid Step gives Speed amplifier 1, the free Dash gives amplifier 0. Only a paid
            // Step adds Jump Boost and the step entry that stats() turns into knockback
            // resistance.
            sp.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, spent ? 1 : 0, false, false, true));
            if (spent) {
                sp.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 60, 1, false, false, true));
                step.put(sp.getUUID(), 60);
            }
            IxmeLix.runFunction(sp, "dnd:class/monk/step");
            Classes.tell(sp, spent ? "☯ Step of the Wind: Dash, Disengage, high jumps (3 s)" : "☯ Dash (free)", 0x7FD1E8);
        }
    }

    @Override
    public void onAttack(ServerPlayer sp, Entity target) {
        // Stored so dealt() can scale its roll by how charged the swing was. The next swing
        // overwrites it.
        charge.put(sp.getUUID(), sp.getAttackStrengthScale(0.5f));
    }

    @Override
    public float dealt(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, boolean melee) {
        if (!melee || !martialArts(sp)) return amount;
        int level = Classes.level(sp);
        // Martial arts die + DEX replaces the hit when higher, scaled by the
        // attack strength recorded at the swing.
        float strength = charge.getOrDefault(sp.getUUID(), 1.0f);
        // Removed so one recorded swing scales only one hit. A hit with no record uses full
        // strength, 1.0.
        charge.remove(sp.getUUID());
        // The scale is 0.2 + 0.8·strength². For example, at strength 0.5 the scale is 0.4, so a d8
        // roll of 5 plus DEX 3 gives 3.2, and the larger of that and the incoming amount is kept.
        // A negative DEX modifier counts as 0.
        float dmg = Math.max(amount, (Classes.d(sp, martialDie(level)) + Math.max(0, Classes.mod(sp, 1))) * (0.2f + strength * strength * 0.8f));
        // Stunning Strike: 1 Focus, once per round
        if (level >= 5 && Classes.state(sp, STUN_ON) && Classes.res(sp, 0) >= 1 && Classes.ready(sp, "monk.stun")) {
            Classes.spend(sp, 0, 1);
            Classes.cool(sp, "monk.stun", 120);
            // A successful save only slows the target (Slowness amplifier 1, 60 ticks). A failed
            // save stuns it for 60 ticks.
            if (Classes.creatureSave(target, 2, dc(sp), "Stunning Strike")) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true));
                Classes.tell(sp, "☯ Stunning Strike: it reels but keeps its feet (slowed)", 0xAAAAAA);
            } else {
                SpellEffects.stun(sp, target, 60);
                SpellEffects.runAs(target, "dnd:class/monk/stunned");
                Classes.tell(sp, "☯ Stunning Strike: stunned!", 0x7FD1E8);
            }
        }
        return dmg;
    }

    @Override
    public float taken(ServerPlayer sp, DamageSource source, float amount, Entity attacker) {
        int level = Classes.level(sp);
        // Slow Fall: falling damage reduced by 5 x monk level.
        if (level >= 4 && source.is(DamageTypeTags.IS_FALL)) {
            // From level 4, fall damage drops by 5 per level. For example, at level 6 a 12-damage
            // fall becomes 0 and returns at once, skipping Deflect.
            amount = Math.max(0, amount - 5 * level);
            if (amount <= 0) return 0;
        }
        // Excludes non-living sources and self-damage.
        boolean hasAttacker = attacker instanceof LivingEntity && attacker != sp;
        // Superior Defense — half from everything but force
        if (superior.containsKey(sp.getUUID()) && !source.getMsgId().equals("dnd.force")) {
            amount *= 0.5f;
        } else if (hasAttacker && Classes.state(sp, PATIENT) && patient.containsKey(sp.getUUID())) {
            amount *= 0.5f;
        }
        // Deflect Attacks (3): reduce by d10 + DEX + level; reduced to 0, it
        // can be sent back for 1 Focus. Physical hits only until level 13.
        if (hasAttacker && level >= 3 && amount > 0
                && (level >= 13 || SpellEffects.physical(source, sp))
                && Classes.use(sp, "monk.deflect", 120)) {
            // For example, a d10 roll of 4 plus DEX 3 plus level 5 reduces by 12, so a 9-damage
            // hit drops to 0.
            int reduce = Classes.d(sp, 10) + Math.max(0, Classes.mod(sp, 1)) + level;
            amount = Math.max(0, amount - reduce);
            IxmeLix.runFunction(sp, "dnd:class/monk/deflect");
            // The counter needs the hit reduced to 0 and 1 Focus paid. The cast holds because
            // hasAttacker already checked for LivingEntity.
            if (amount <= 0 && Classes.spend(sp, 0, 1)) {
                LivingEntity foe = (LivingEntity) attacker;
                // The counter deals two martial dice plus DEX. It counts as piercing when a
                // projectile delivered the hit, and as force otherwise.
                int counter = Classes.dice(sp, 2, martialDie(level)) + Math.max(0, Classes.mod(sp, 1));
                boolean dodged = Classes.creatureSave(foe, 1, dc(sp), "Deflect Attacks");
                if (!dodged) {
                    SpellEffects.spellDamage(sp, foe, counter,
                            source.getDirectEntity() instanceof Projectile ? "piercing" : "force");
                }
                Classes.tell(sp, "☯ Deflected and sent back" + (dodged ? " (it dodges)" : ": " + counter + " damage"), 0x7FD1E8);
            } else {
                Classes.tell(sp, "☯ Deflect Attacks: " + reduce + " less" + (amount <= 0 ? " (caught it!)" : ""), 0x7FD1E8);
            }
        }
        return amount;
    }

    @Override
    public boolean evasion(ServerPlayer sp) {
        return Classes.level(sp) >= 7;
    }

    @Override
    public int extraSaves(ServerPlayer sp, int level, int sub) {
        // Returns all six low bits set from level 14 and none below. sub is ignored.
        return level >= 14 ? 0b111111 : 0; // Diamond Soul
    }

    @Override
    public boolean rerollSave(ServerPlayer sp, int ability) {
        // Short-circuiting means Focus is spent only from level 14.
        return Classes.level(sp) >= 14 && Classes.spend(sp, 0, 1);
    }

    @Override
    public void longRest(ServerPlayer sp) {
        // Uncanny Metabolism recharges on a long rest.
        Classes.setFlag(sp, FLAG_METABOLISM, false);
    }

    @Override
    public void tick(ServerPlayer sp, int tick) {
        int level = Classes.level(sp);
        UUID id = sp.getUUID();

        // Flurry of Blows: count down its timer and show the aura; the speed
        // is the MOD_FLURRY attribute in stats().
        if (Classes.state(sp, FLURRY)) {
            // The timer only runs while FLURRY is set. Once the bit clears, the next stats() call
            // sets the MOD_FLURRY bonus to 0.
            int left = Classes.timer(sp) - 1;
            Classes.setTimer(sp, left);
            if (left <= 0) Classes.setState(sp, FLURRY, false);
            else if (tick % 5 == 0) IxmeLix.runFunction(sp, "dnd:class/monk/flurry_aura");
        }

        // The 60-tick patient and step entries last 60 ticks, one per call.
        countDown(patient, id);
        countDown(step, id);
        // countDown() returns 0 only on the tick that removes the entry, so the fade message is
        // sent once.
        if (countDown(superior, id) == 0 && Classes.state(sp, SUPERIOR)) {
            Classes.setState(sp, SUPERIOR, false);
            Classes.tell(sp, "Superior Defense fades.", 0xAAAAAA);
        }
        // Keeps the PATIENT bit from outliving its map entry.
        if (!patient.containsKey(id) && Classes.state(sp, PATIENT)) Classes.setState(sp, PATIENT, false);

        // Uncanny Metabolism and Perfect Focus (15): checked once a second,
        // triggered when combat starts.
        if (tick % 20 == 0) {
            // Combat is sampled every 20 ticks. A fight starts when this sample is true and the
            // previous one was false.
            boolean now = Fighter.inCombat(sp);
            boolean before = fighting.getOrDefault(id, false);
            fighting.put(id, now);
            if (now && !before && level >= 2) {
                // Uncanny Metabolism fires only once per long rest and only when Focus is below
                // its maximum. Otherwise, from level 15, Perfect Focus raises Focus to 4.
                if (!Classes.flag(sp, FLAG_METABOLISM) && Classes.res(sp, 0) < Classes.resMax(sp, 0)) {
                    Classes.setFlag(sp, FLAG_METABOLISM, true);
                    Classes.setRes(sp, 0, Classes.resMax(sp, 0));
                    // Heals one martial die plus monk level.
                    sp.heal(Classes.d(sp, martialDie(level)) + level);
                    Classes.tell(sp, "☯ Uncanny Metabolism: Focus restored, wounds close", 0x7FD1E8);
                } else if (level >= 15 && Classes.res(sp, 0) < 4) {
                    Classes.setRes(sp, 0, 4);
                    Classes.tell(sp, "☯ Perfect Focus: 4 Focus Points", 0x7FD1E8);
                }
            }
            // Purity of Body
            if (level >= 10) {
                // From level 10, these effects are removed once a second.
                sp.removeEffect(MobEffects.POISON);
                sp.removeEffect(MobEffects.NAUSEA);
                sp.removeEffect(MobEffects.HUNGER);
            }
        }

        // Body and Mind
        if (level >= 20 && !Classes.flag(sp, FLAG_BODY_MIND)) {
            // The flag is set first so the bonus is never applied twice. +4 is capped at 25, but
            // the outer max never lowers a higher score: DEX 23 becomes 25, and DEX 26 stays 26.
            Classes.setFlag(sp, FLAG_BODY_MIND, true);
            for (String a : new String[]{"dnd.dex", "dnd.wis"}) {
                Classes.set(sp, a, Math.max(Classes.score(sp, a), Math.min(25, Classes.score(sp, a) + 4)));
            }
            IxmeLix.runFunction(sp, "dnd:level/apply");
            Classes.chat(sp, "☯ Body and Mind: +4 Dexterity and Wisdom", 0xFFD86B);
        }
    }

    /**
     * Returns -1 when there is no entry. It returns 0 when it removes an entry at 1 or below, and
     * otherwise returns the remaining count.
     */
    private static int countDown(Map<UUID, Integer> map, UUID id) {
        Integer left = map.get(id);
        if (left == null) return -1;
        if (left <= 1) { map.remove(id); return 0; }
        map.put(id, left - 1);
        return left - 1;
    }

    @Override
    public void stats(ServerPlayer sp, boolean on) {
        int level = Classes.level(sp);
        // With on false, every bonus below is 0, which is how stats() takes them away.
        boolean unarmored = on && unarmored(sp);
        // Unarmored Defense: armor from DEX + WIS while unarmored and shieldless.
        int def = unarmored ? Math.max(0, Classes.mod(sp, 1) + Classes.mod(sp, 4)) : 0;
        IxmeLix.modifier(sp, Attributes.ARMOR, MOD_UNARMORED, 2.0 * def, AttributeModifier.Operation.ADD_VALUE);
        // Unarmored Movement: bonus feet as a fraction of a 30-foot base speed
        IxmeLix.modifier(sp, Attributes.MOVEMENT_SPEED, MOD_MOVE,
                unarmored ? movementFeet(level) / 30.0 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Bare fists swing at sword speed
        IxmeLix.modifier(sp, Attributes.ATTACK_SPEED, MOD_FIST,
                on && sp.getMainHandItem().isEmpty() ? -2.4 : 0, AttributeModifier.Operation.ADD_VALUE);
        // Flurry of Blows: faster swings, more so from level 10
        boolean flurry = on && Classes.state(sp, FLURRY);
        // As a multiplied-total modifier, 1.0 doubles attack speed and 1.5 makes it 2.5 times.
        double flurryBonus = flurry ? level >= 10 ? 1.5 : 1.0 : 0;
        IxmeLix.modifier(sp, Attributes.ATTACK_SPEED, MOD_FLURRY,
                flurryBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Patient Defense / Step of the Wind: Disengage (no knockback)
        boolean dodging = on && (patient.containsKey(sp.getUUID()) || step.containsKey(sp.getUUID()));
        // Full knockback resistance while either a patient or a step entry exists.
        IxmeLix.modifier(sp, Attributes.KNOCKBACK_RESISTANCE, MOD_KB, dodging ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // Stops FLURRY staying set once the player has no class; bit 0 of another class is its own.
        if (!on && Classes.state(sp, FLURRY) && Classes.cls(sp) == 0) Classes.setState(sp, FLURRY, false);
    }

    /**
     * Water walking: a sprinting, non-sneaking player on water stays afloat.
     * On the client this follows {@link #clientWaterWalk} for the local player;
     * on the server it needs a monk of level 9 or higher with nothing on the chest.
     */
    public static boolean waterWalk(LivingEntity mover, FluidState fluid) {
        // On the client, only the local player can walk, following clientWaterWalk. On the server,
        // the player needs monk level 9 and an empty chest slot.
        if (mover instanceof Player pl
                && pl.isSprinting() && !pl.isShiftKeyDown() && fluid.is(FluidTags.WATER)) {
            if (mover.level().isClientSide()) return pl.isLocalPlayer() && clientWaterWalk;
            return mover instanceof ServerPlayer sp && is(sp) && Classes.level(sp) >= 9
                    && sp.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        }
        return false;
    }

    /** Client-side flag: whether the local player may currently water walk. */
    public static volatile boolean clientWaterWalk = false;
}
