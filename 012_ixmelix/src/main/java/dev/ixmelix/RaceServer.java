/*
 * Applies race choices and racial effects to a server player, keeping all state in scoreboard
 * values: "dnd.race", "dnd.height", "dnd.rcu" for ability uses left and "dnd.rct" for ticks of
 * active ability left. choose records a one-time pick, and useAbility spends a use and starts the
 * timer. tick counts that timer down, runs the off function when it ends and rebuilds six
 * attribute modifiers from the scores on every call, so a changed score takes effect on the next
 * call. onEffect intercepts poison on Dwarves, halving its length or cancelling it after a save.
 */
package dev.ixmelix;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

// ======================= Races =========================================

public final class RaceServer {

    private RaceServer() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    /**
     * tick and clear address the same six modifier ids, so any modifier added to one must be added
     * to the other.
     */
    private static final Identifier MOD_HEIGHT = id("race_height");
    private static final Identifier MOD_SPEED = id("race_speed");
    private static final Identifier MOD_BUILD = id("powerful_build");
    private static final Identifier MOD_LARGE = id("large_form");
    private static final Identifier MOD_LARGE_SPEED = id("large_form_speed");
    private static final Identifier MOD_LARGE_MINE = id("large_form_mining");

    static int score(ServerPlayer sp, String stat) {
        return IxmeLix.score(sp, stat);
    }

    static void set(ServerPlayer sp, String objective, int value) {
        IxmeLix.setScore(sp, objective, value);
    }

    /** Current race id (0 = unpicked). */
    public static int race(ServerPlayer sp) {
        return score(sp, "dnd.race");
    }

    /** Colored message over the hotbar. */
    private static void tell(ServerPlayer sp, String text, int color) {
        sp.sendOverlayMessage(
                Component.literal(text).withStyle(style -> style.withColor(color)));
    }

    /** Sets one player attribute modifier. */
    private static void mod(ServerPlayer sp, Holder<Attribute> attribute, Identifier id,
            double amount, AttributeModifier.Operation operation) {
        IxmeLix.modifier(sp, attribute, id, amount, operation);
    }

    /** Stores race and height, and resets the racial ability's uses and timer. */
    static void setRace(ServerPlayer sp, int race, int height) {
        set(sp, "dnd.race", race);
        set(sp, "dnd.height", height);
        set(sp, "dnd.rcu", Race.maxUses(race, score(sp, "dnd.level"), score(sp, "dnd.prof")));
        set(sp, "dnd.rct", 0);
    }

    static void choose(ServerPlayer sp, int race, int height) {
        if (!IxmeLix.isCreated(sp)) return;
        // Once any valid race is stored, this returns early, so choose cannot change an existing
        // race. It also refuses a height outside the new race's range.
        if (Race.valid(race(sp)) || !Race.validHeight(race, height)) return;
        setRace(sp, race, height);
        // The function runs only after race and height are written, so it sees the new race.
        IxmeLix.runFunction(sp, "dnd:level/apply");
        sp.sendSystemMessage(Component.literal("✦ You are a " + Race.NAME[race]
                + ", " + Race.feet(height) + " tall.")
                .withStyle(style -> style.withColor(0xFFD86B)));
    }

    static void tick(ServerPlayer sp, int ticks) {
        int race = race(sp);
        if (!Race.valid(race)) {             // unpicked / demoted: unwind everything
            // clear zeroes all six modifiers and the hidden night vision, so a player without a
            // race keeps no racial size, speed, mining or knockback change.
            clear(sp);
            return;
        }
        int height = score(sp, "dnd.height");
        if (!Race.validHeight(race, height)) // invalid height: use the mid pick
            height = Race.midHeight(race);

        // rct counts down once per call. The off function runs only on the call that takes it from
        // 1 to 0, because later calls see 0 and skip this branch.
        int abilityTicks = score(sp, "dnd.rct");
        if (abilityTicks > 0) {
            abilityTicks--;
            set(sp, "dnd.rct", abilityTicks);
            if (abilityTicks == 0)
                IxmeLix.runFunction(sp, race == Race.GOLIATH ? "dnd:race/large_off"
                        : "dnd:race/stone_off");
        }
        // This uses the value after the decrement, so the size and speed bonuses drop on the same
        // call that runs large_off.
        boolean large = race == Race.GOLIATH && abilityTicks > 0;

        // Six modifiers, recomputed from the live data on every call.
        mod(sp, Attributes.SCALE, MOD_HEIGHT, Race.scale(height) - 1,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // ADD_MULTIPLIED_TOTAL applies after the base multipliers, so Large Form multiplies the
        // height scale. A 90-inch Goliath goes from 1.25 to 1.25 × 1.5 = 1.875.
        mod(sp, Attributes.SCALE, MOD_LARGE, large ? 0.5 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Goliath 35 ft over the 30 base = +1/6; Large Form adds +10 ft more.
        mod(sp, Attributes.MOVEMENT_SPEED, MOD_SPEED,
                (Race.speedFt(race) - 30) / 30.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Both speed modifiers are ADD_MULTIPLIED_BASE, so they add together. A Large Goliath gets
        // 1 + 1/6 + 1/3 = 1.5 times base speed, which is 45 ft.
        mod(sp, Attributes.MOVEMENT_SPEED, MOD_LARGE_SPEED, large ? 1 / 3.0 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Faster mining while Large: +25% break speed.
        mod(sp, Attributes.BLOCK_BREAK_SPEED, MOD_LARGE_MINE, large ? 0.25 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // This is a flat ADD_VALUE of 0.25 knockback resistance, which is 0 for every race but
        // Goliath.
        mod(sp, Attributes.KNOCKBACK_RESISTANCE, MOD_BUILD,
                race == Race.GOLIATH ? 0.25 : 0, AttributeModifier.Operation.ADD_VALUE);

        // Drop the darkvision helper when it no longer fits (e.g. after a demotion).
        if (ticks % 20 == 0) dropDarkvision(sp);
        // Vanilla phantom spawning is driven by the TIME_SINCE_REST stat. Resetting it every 200
        // ticks keeps an Elf far below that threshold.
        if (race == Race.ELF && ticks % 200 == 0)
            sp.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)); // Trance
    }

    static void clear(ServerPlayer sp) {
        // Zero-amount ADD_VALUE modifiers change nothing, whatever operation tick used for the
        // same ids.
        for (Identifier m : new Identifier[] { MOD_HEIGHT, MOD_LARGE })
            mod(sp, Attributes.SCALE, m, 0, AttributeModifier.Operation.ADD_VALUE);
        for (Identifier m : new Identifier[] { MOD_SPEED, MOD_LARGE_SPEED })
            mod(sp, Attributes.MOVEMENT_SPEED, m, 0, AttributeModifier.Operation.ADD_VALUE);
        mod(sp, Attributes.BLOCK_BREAK_SPEED, MOD_LARGE_MINE, 0, AttributeModifier.Operation.ADD_VALUE);
        mod(sp, Attributes.KNOCKBACK_RESISTANCE, MOD_BUILD, 0, AttributeModifier.Operation.ADD_VALUE);
        dropDarkvision(sp);
    }

    /** Removes the darkvision night vision (infinite, ambient and hidden). */
    private static void dropDarkvision(ServerPlayer sp) {
        MobEffectInstance vision = sp.getEffect(MobEffects.NIGHT_VISION);
        // Only an infinite, ambient, hidden night vision is removed, so finite or visible night
        // vision, such as from potions, stays.
        if (vision != null && vision.isInfiniteDuration() && vision.isAmbient() && !vision.isVisible())
            sp.removeEffect(MobEffects.NIGHT_VISION);
    }

    /**
     * Activates the race's ability (Stonecunning or Large Form). Pressing again
     * while Large Form is active ends it early; while Stonecunning is active it
     * shows the time left.
     */
    static void useAbility(ServerPlayer sp) {
        int race = race(sp);
        String name = Race.abilityName(race);
        if (name.isEmpty()) {
            // The message depends on whether a race has been picked yet.
            tell(sp, Race.valid(race)
                    ? "Your race has no activated trait yet."
                    : "Choose your race on the Character Sheet (K).", 0xAAAAAA);
            return;
        }
        // The level check comes before the timer check, so a Goliath under level 5 can never reach
        // the early-end branch.
        if (race == Race.GOLIATH && score(sp, "dnd.level") < Race.LARGE_FORM_LEVEL) {
            tell(sp, "Large Form unlocks at level " + Race.LARGE_FORM_LEVEL + ".", 0xAAAAAA);
            return;
        }
        int abilityTicks = score(sp, "dnd.rct");
        if (abilityTicks > 0) {
            // Zeroing rct here makes tick's countdown branch skip, so large_off runs only once.
            if (race == Race.GOLIATH) {       // end Large Form early
                set(sp, "dnd.rct", 0);
                IxmeLix.runFunction(sp, "dnd:race/large_off");
            } else {
                // This rounds up to whole seconds: 12000 ticks shows "10:00" and 1 tick shows
                // "0:01".
                int left = (abilityTicks + 19) / 20;
                tell(sp, "⛏ Stonecunning is active (" + (left / 60) + ":"
                        + String.format("%02d", left % 60) + " left).", 0xD8B47A);
            }
            return;
        }
        if (score(sp, "dnd.rcu") <= 0) {
            tell(sp, "✖ " + name + " is spent (recovers with a long rest).", 0xFF7A7A);
            return;
        }
        if (race == Race.GOLIATH) {
            // Growing 1.5× needs standing room — a ceiling under the grown
            // head rejects it instead of clipping into the block above.
            var box = sp.getBoundingBox();
            // The grown box keeps the feet and centre but is 1.5 times as wide and tall. For
            // example, a 0.6 × 1.8 box becomes 0.9 × 2.7.
            double s = Race.LARGE_FORM_SCALE, hw = box.getXsize() * s / 2;
            double cx = (box.minX + box.maxX) / 2, cz = (box.minZ + box.maxZ) / 2;
            var grown = new AABB(cx - hw, box.minY, cz - hw,
                    cx + hw, box.minY + box.getYsize() * s, cz + hw);
            // A blocked space returns before any use is spent.
            if (!sp.level().noCollision(sp, grown)) {
                tell(sp, "Not enough room to grow here.", 0xAAAAAA);
                return;
            }
        }
        set(sp, "dnd.rcu", score(sp, "dnd.rcu") - 1);
        set(sp, "dnd.rct", Race.ABILITY_TICKS);
        IxmeLix.runFunction(sp, race == Race.GOLIATH ? "dnd:race/large_on" : "dnd:race/stone_on");
    }

    // ---- Dwarven Resilience: advantage on saves vs poison ----

    /** Dwarf poison: a save can stop it; otherwise it lasts half as long at the
     *  same amplifier. Returns true when the incoming effect is cancelled (saved,
     *  or replaced by the halved one). */
    static boolean onEffect(ServerPlayer sp, MobEffectInstance instance, Entity origin) {
        // applying is true only during the addEffect call below. If that call comes back into this
        // method, the halved poison is let through instead of being handled again.
        if (applying || race(sp) != Race.DWARF
                || !instance.getEffect().is(MobEffects.POISON)) return false;
        if (!IxmeLix.isCreated(sp) || sp.isCreative() || sp.isSpectator()) return false;
        // CON save with advantage, DC 12 + the source's DC bonus.
        // Already-poisoned never re-rolls.
        if (origin != null && origin != sp && !sp.hasEffect(MobEffects.POISON)) {
            // A projectile's owner is used as the source, so the shooter's DC bonus applies.
            Entity source = origin instanceof Projectile p && p.getOwner() != null
                    ? p.getOwner() : origin;
            // A successful save returns true, which cancels the effect entirely.
            if (Fighter.save(sp, 2, 12 + Fighter.dcBonus(source),
                    "Poison", true)) return true;
        }
        // Infinite poison is neither halved nor cancelled once the save is passed over.
        if (instance.isInfiniteDuration()) return false;
        applying = true;                                            // half duration
        try {
            // A 200-tick poison becomes 100 ticks, and a 1-tick poison stays at 1 because of
            // Math.max.
            sp.addEffect(new MobEffectInstance(instance.getEffect(),
                    Math.max(1, instance.getDuration() / 2), instance.getAmplifier(),
                    instance.isAmbient(), instance.isVisible(), instance.showIcon()), origin);
        } finally { applying = false; }
        // Returning true cancels the original full-length effect, leaving only the halved one.
        return true;
    }
    /**
     * This static flag is shared by every player and is set only for the span of one addEffect
     * call.
     */
    static boolean applying;

}
