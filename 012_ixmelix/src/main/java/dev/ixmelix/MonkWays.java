/*
 * Implements the Monk's three subclass Ways behind the SubKit hooks, chosen by the key string
 * "mercy", "shadow" or "astral_self". ability handles the active power on slot 3, dealt adds
 * damage on direct martial-arts hits, tick applies passive effects every 10 ticks, and stats sets the
 * attribute modifiers for the astral arms. Two static maps keyed by player UUID carry state
 * between these hooks. The arms deadline is written by ability and read by dealt, tick, stats and
 * fearless. The shadow-step flag is set by ability and consumed by dealt. forget clears both maps.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The Monk's three Ways: Warrior of Mercy, Shadow and the Astral Self.
 */
final class MonkWays implements SubKit {

    /**
     * Builds an identifier in the "dungeons_and_crafting" namespace, for example
     * id("astral_reach") gives dungeons_and_crafting:astral_reach.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    /**
     * Fixed identifiers, one per attribute, passed to IxmeLix.modifier on every stats
     * call.
     */
    private static final Identifier MOD_REACH = id("astral_reach");
    private static final Identifier MOD_ARMOR = id("astral_armor");
    private static final Identifier MOD_SPEED = id("astral_speed");

    /* Per-player ways state. */
    private static final Map<UUID, Long> arms = new HashMap<>();   // astral arms deadline
    private static final Map<UUID, Boolean> shadowStep = new HashMap<>(); // shadow step: next hit true

    /** Drop a player's way data. */
    static void forget(UUID id) {
        arms.remove(id);
        shadowStep.remove(id);
    }

    /**
     * Flag index passed to Classes.flag and Classes.setFlag. It is set when the ultimate heal
     * fires and cleared only by longRest.
     */
    private static final int FLAG_ULTIMATE = 8; // Mercy L17 ultimate used (1/long rest)

    /**
     * The deadline is absolute, set to Classes.now plus 12000 at summoning. The check is strictly
     * less-than, so the arms already count as gone on the deadline tick itself.
     */
    private static boolean armsOut(ServerPlayer p) {
        Long deadline = arms.get(p.getUUID());
        return deadline != null && Classes.now(p) < deadline;
    }

    /** The monk martial die for the level. */
    private static int die(ServerPlayer p) {
        return Monk.martialDie(Classes.level(p));
    }

    /** Wisdom modifier floored at 0. */
    private static int wis(ServerPlayer p) {
        // A modifier of -1 yields 0 and a modifier of 3 yields 3, so a low stat never shrinks a
        // heal or a hit.
        return Math.max(0, Classes.mod(p, 4));
    }

    /**
     * The key is ignored. Either sneak check is enough to claim the B input.
     */
    @Override
    public boolean handlesB(ServerPlayer player, String key) {
        // Claims B while sneaking.
        return player.isShiftKeyDown() || player.isCrouching();
    }

    /**
     * Once a known key matches, this always returns true, even when the pool spend fails, so the
     * press counts as handled. Unknown keys and other slots return false.
     */
    @Override
    public boolean ability(ServerPlayer player, String key, int slot) {
        // Each way's ability sits on slot 3.
        if (slot != 3) return false;
        int level = Classes.level(player);
        switch (key) {
            case "mercy": {
                /* Hand of Healing (1 from pool 0): heals the ally in front, or
                   yourself, for a martial die + WIS; L6 also purges
                   poison/blindness/nausea. L17, once per long rest on a target
                   below a quarter health: 4d10 + WIS and cures more effects. */
                LivingEntity focus = Classes.lookTarget(player, 3.0);
                // Falls back to healing the caster when nothing is within 3 blocks of the look ray
                // or the target is not an ally.
                LivingEntity patient = (focus != null && Cleric.ally(player, focus)) ? focus : player;
                // Decided before spending. For example, with a max health of 20 the target must be
                // below 5. Exactly 5 gets the normal heal.
                boolean ultimate = level >= 17 && !Classes.flag(player, FLAG_ULTIMATE)
                        && patient.getHealth() < patient.getMaxHealth() / 4f;
                // The cost is taken only after the patient is chosen. If it fails, nothing is
                // healed and no flag is set.
                if (!Classes.spendOrSay(player, 0, 1)) return true;
                int heal = ultimate ? Classes.dice(player, 4, 10) + wis(player)
                        : Classes.d(player, die(player)) + wis(player);
                patient.heal(heal);
                // The ultimate purges these three effects even below level 6, because it is itself
                // gated at level 17.
                if (level >= 6 || ultimate) {
                    for (Holder<net.minecraft.world.effect.MobEffect> e
                            : List.of(MobEffects.POISON, MobEffects.BLINDNESS, MobEffects.NAUSEA)) {
                        patient.removeEffect(e);
                    }
                }
                // Setting the flag here blocks further ultimates until longRest clears it. Later
                // uses fall back to the normal heal.
                if (ultimate) {
                    Classes.setFlag(player, FLAG_ULTIMATE, true);
                    for (Holder<net.minecraft.world.effect.MobEffect> e : List.of(MobEffects.WITHER,
                            MobEffects.WEAKNESS, MobEffects.SLOWNESS, MobEffects.DARKNESS,
                            MobEffects.MINING_FATIGUE)) {
                        patient.removeEffect(e);
                    }
                }
                SpellEffects.runAs(patient, "dnd:class/monk/mercy");
                Classes.tell(player, (ultimate ? "☯ Hand of Ultimate Mercy: " : "☯ Hand of Healing: ")
                        + patient.getName().getString() + " heals " + heal, 0x7FD1A8);
                return true;
            }
            case "shadow": {
                // A raw local brightness of 7 or less counts as dark.
                boolean dark = player.level()
                        .getMaxLocalRawBrightness(player.blockPosition()) <= 7;
                // The free Shadow Step returns before the pool spend, so darkness at level 6 and
                // above always chooses the step over Shadow Arts.
                if (level >= 6 && dark) {
                    DruidCircles.blink(player, 12.0); // Shadow Step, free in the dark
                    shadowStep.put(player.getUUID(), true);
                    Classes.tell(player, "☯ Shadow Step: your next hit lands true", 0x8A6AB8);
                    return true;
                }
                // Shadow Arts costs 2. The 200-tick effects last 10 seconds, and clearing a Mob's
                // target makes it drop its current aggro.
                if (!Classes.spendOrSay(player, 0, 2)) return true;
                for (LivingEntity foe : player.level().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(3.0),
                        e -> SpellEffects.foe(player, e))) {
                    foe.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0, false, true, true));
                    foe.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0, false, true, true));
                    if (foe instanceof net.minecraft.world.entity.Mob m) m.setTarget(null);
                }
                IxmeLix.runFunction(player, "dnd:class/monk/shadow_arts");
                Classes.tell(player, "☯ Shadow Arts: darkness swallows your foes"
                        + (level >= 6 ? " (Shadow Step needs the dark)" : ""), 0x8A6AB8);
                return true;
            }
            case "astral_self": {
                // A second use while the arms are out dismisses them early without refunding the
                // point.
                if (armsOut(player)) {
                    arms.remove(player.getUUID());
                    Classes.tell(player, "☯ The astral arms fade.", 0xAAAAAA);
                    return true;
                }
                if (!Classes.spendOrSay(player, 0, 1)) return true;
                // 12000 ticks at 20 ticks per second is 10 minutes.
                arms.put(player.getUUID(), Classes.now(player) + 12000L); // 10 min
                // One roll of two martial dice is shared by every foe within 2 blocks.
                int dice = Classes.dice(player, 2, die(player));
                for (LivingEntity foe : player.level().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(2.0),
                        e -> SpellEffects.foe(player, e))) {
                    // Damage is dealt only to foes that fail the save against Monk.dc.
                    if (!Classes.creatureSave(foe, 1, Monk.dc(player),
                            "Arms of the Astral Self"))
                        SpellEffects.spellDamage(player, foe, dice, "force");
                }
                IxmeLix.runFunction(player, "dnd:class/monk/astral");
                Classes.tell(player, "☯ Arms of the Astral Self (10 minutes)", 0x9FE8F8);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public float dealt(ServerPlayer p, String key, LivingEntity target, DamageSource src, float amount, boolean direct) {
        // Everything below needs a direct hit with martial arts, so otherwise the amount comes back
        // unchanged.
        if (!direct || !Monk.martialArts(p)) return amount;
        int level = Classes.level(p);
        switch (key) {
            case "mercy":
                /* Hand of Harm (free at L11, else 1 from pool 0): bare hands
                   add a martial die + WIS; L6 also poisons. */
                if (Classes.state(p, Monk.FLURRY) && p.getMainHandItem().isEmpty()
                        && Classes.ready(p, "mercy.harm") && (level >= 11 || Classes.spend(p, 0, 1))) {
                    // Restarts the mercy.harm cooldown at 120 only after the bonus is granted.
                    Classes.cool(p, "mercy.harm", 120);
                    amount += Classes.d(p, die(p)) + wis(p);
                    if (level >= 6) target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0, false, true, true));
                    SpellEffects.runAs(target, "dnd:class/monk/harm");
                }
                break;
            case "shadow":
                /* Shadow Step's next hit adds a martial die. */
                if (shadowStep.remove(p.getUUID()) != null) amount += Classes.d(p, die(p));
                break;
            case "astral_self":
                // Adds the modifier that wis() uses minus modifier 1, floored at 0. For example, 3
                // and 1 give +2, and 1 and 2 give nothing.
                if (armsOut(p)) amount += Math.max(0, Classes.mod(p, 4)
                        - Classes.mod(p, 1));
                break;
            default: break;
        }
        return amount;
    }

    @Override
    public float taken(ServerPlayer p, String key, DamageSource src, float amount, Entity attacker) {
        return amount;
    }

    @Override
    public boolean fearless(ServerPlayer p, String key) {
        // Only the astral Way at level 6 or above with the arms out is fearless.
        return key.equals("astral_self") && Classes.level(p) >= 6 && armsOut(p);
    }

    @Override
    public void longRest(ServerPlayer player, String key) {
        // Clears the ultimate flag for every key, which lets a Mercy monk use it again.
        Classes.setFlag(player, FLAG_ULTIMATE, false);
    }

    @Override
    public void tick(ServerPlayer player, String key, int tick) {
        // Only every 10th tick runs. The 30-tick invisibility therefore outlasts the interval and
        // stays on while the monk keeps sneaking in dim light.
        if (tick % 10 != 0) return;
        int level = Classes.level(player);

        /* Shadow L17: sneaking in dim light grants invisibility. */
        if (key.equals("shadow") && level >= 17
                && (player.isShiftKeyDown() || player.isCrouching())
                && player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7) {
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false, true));
        }
        // At every level, a Shadow monk has Darkness stripped on each 10-tick pass.
        if (key.equals("shadow"))
            player.removeEffect(MobEffects.DARKNESS); // immune to darkness
        if (key.equals("astral_self")) {
            /* L6 blindsight: darkness and blindness cannot touch you. */
            if (level >= 6 && armsOut(player)) {
                player.removeEffect(MobEffects.DARKNESS);
                player.removeEffect(MobEffects.BLINDNESS);
            }
            /* Periodic astral aura while the arms are out. */
            if (armsOut(player) && tick % 20 == 0) {
                IxmeLix.runFunction(player, "dnd:class/monk/astral_aura");
            }
        }
    }

    @Override
    public void stats(ServerPlayer player, String key, boolean active) {
        // When inactive or on another key, all three modifiers are written with value 0, which
        // cancels any earlier bonus. With the arms out you get +2 reach, +2 armor from level 11,
        // and +50% total attack speed from level 17.
        boolean arms = active && key.equals("astral_self") && armsOut(player);
        int level = Classes.level(player);
        IxmeLix.modifier(player, Attributes.ENTITY_INTERACTION_RANGE, MOD_REACH,
                arms ? 2.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        IxmeLix.modifier(player, Attributes.ARMOR, MOD_ARMOR,
                arms && level >= 11 ? 2.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        IxmeLix.modifier(player, Attributes.ATTACK_SPEED, MOD_SPEED,
                arms && level >= 17 ? 0.5 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
