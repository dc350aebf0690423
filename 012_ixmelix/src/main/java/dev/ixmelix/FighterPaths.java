/*
 * Runs the samurai and Ender Dragon knight path features through the SubKit hooks: activating the
 * ability at index 3, scaling damage dealt and taken, cheating death, rest resets, per-tick upkeep
 * and the attack speed modifier. State is held in static maps keyed by player UUID that store
 * expiry times checked against Classes.now, in once-per-rest flags read through Classes.flag, and
 * in one cloud list shared by all players. ability writes the timers and flags. dealt, taken,
 * stats and tick read them. longRest and shortRest clear the flags, and forget drops the
 * per-player maps.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Samurai and Ender Dragon knight path features.
 *
 * <ul>
 *   <li><b>Samurai</b> — Fighting Spirit grants temporary hit points and
 *       stronger weapon hits for a round; from 15 it also speeds attacks.
 *       Level 10 Tireless Spirit regains a use when combat begins;
 *       18 Strength Before Death.</li>
 *   <li><b>Ender Dragon knight</b> — Ender Step teleports behind the sighted
 *       creature.  Level 7 Dragon's Breath leaves a poison cloud and recharges
 *       on a short rest.  Level 10 End Resilience turns aside fall damage,
 *       levitation and the void.  15 a crouched fall is slowed.  18 Avatar of
 *       the End makes the step free now and then.</li>
 * </ul>
 */
final class FighterPaths implements SubKit {

    /**
     * Flag slots passed to Classes.flag and setFlag, each marking a once-per-rest feature as
     * spent; longRest clears all three, shortRest only FLAG_BREATH.
     */
    private static final int FLAG_BEFORE_DEATH = 8;
    private static final int FLAG_VOID = 9;
    private static final int FLAG_BREATH = 10;

    /**
     * One fixed id, so every stats call targets the same attack speed modifier.
     */
    private static final Identifier MOD_RAPID =
            Identifier.fromNamespaceAndPath("dungeons_and_crafting", "samurai_rapid_strike");

    /**
     * Expiry times for Fighting Spirit and for the Strength Before Death window; active only
     * compares them, so stale entries stay until overwritten or forgotten.
     */
    private static final Map<UUID, Long> spirit = new HashMap<>();
    private static final Map<UUID, Long> beforeDeath = new HashMap<>();
    /** Open Dragon's Breath clouds: level, centre, knight, expiry in ticks. */
    private record Cloud(ServerLevel level, Vec3 at, UUID knight, long until) {}

    /**
     * Shared by every player; tick removes expired clouds during anyone's pass but pulses a cloud
     * only during its own knight's pass.
     */
    private static final List<Cloud> clouds = new ArrayList<>();
    /**
     * safe holds a knight's last on-ground position for the void rescue; fighting holds each
     * samurai's last sampled combat state, so tick can detect entering combat.
     */
    private static final Map<UUID, Vec3> safe = new HashMap<>();
    private static final Map<UUID, Boolean> fighting = new HashMap<>();

    /** Drop a player's samurai and knight state when they leave play. */
    static void forget(UUID id) {
        spirit.remove(id);
        beforeDeath.remove(id);
        safe.remove(id);
        fighting.remove(id);
    }

    private static boolean active(Map<UUID, Long> map, ServerPlayer player) {
        Long until = map.get(player.getUUID());
        // A missing entry counts as inactive, and a timer ends as soon as now reaches its expiry.
        return until != null && Classes.now(player) < until;
    }

    @Override
    public int resMax(ServerPlayer player, String path, int index, int level) {
        // Only index 3 has a pool: the samurai gets a fixed 3, the knight one per proficiency
        // bonus, and any other path none.
        if (index != 3) {
            return 0;
        }
        return switch (path) {
            case "samurai" -> 3;
            case "knight_ender_dragon" -> Classes.prof(player); // one charge per proficiency bonus
            default -> 0;
        };
    }

    @Override
    public boolean handlesB(ServerPlayer player, String path) {
        // True for every path other than "champion", including paths that ability below rejects.
        return !path.equals("champion");
    }

    @Override
    public boolean ability(ServerPlayer player, String path, int index) {
        if (index != 3) {
            return false;
        }
        int level = Classes.level(player);
        // Crouching picks the knight's Dragon's Breath; standing picks Ender Step.
        boolean shift = player.isShiftKeyDown() || player.isCrouching();
        switch (path) {
            case "samurai" -> {
                // Returning before spending means a second press while Spirit burns costs nothing.
                if (active(spirit, player)) {
                    Classes.tell(player, "Fighting Spirit is already burning.", 0xAAAAAA);
                    return true;
                }
                // When spendOrSay refuses, true is still returned, so the press counts as handled
                // and nothing further runs.
                if (!Classes.spendOrSay(player, 3, 1)) {
                    return true;
                }
                spirit.put(player.getUUID(), Classes.now(player) + 120L);
                // Temporary hit points step with level: level 9 gets 5, level 12 gets 10, level 15
                // and up gets 15.
                Classes.tempHp(player, level >= 15 ? 15 : level >= 10 ? 10 : 5, 1200);
                IxmeLix.runFunction(player, "dnd:class/fighter/spirit");
                Classes.tell(player, "⚑ Fighting Spirit: your blows fall true (1 round)", 0xFF7A7A);
            }
            case "knight_ender_dragon" -> {
                if (shift) {
                    if (level < 7) {
                        Classes.tell(player, "Dragon's Breath unlocks at level 7.", 0xAAAAAA);
                        return true;
                    }
                    // The flag is set before breath runs, so the use is spent even if breath
                    // returns early off a server level.
                    if (Classes.flag(player, FLAG_BREATH)) {
                        Classes.tell(player, "✖ Dragon's Breath comes back with a short rest.",
                                0xFF7A7A);
                        return true;
                    }
                    Classes.setFlag(player, FLAG_BREATH, true);
                    breath(player);
                } else {
                    LivingEntity victim = Classes.lookTarget(player, 6);
                    if (victim == null) {
                        Classes.tell(player,
                                "Ender Step: look at a creature within 30 ft.", 0xAAAAAA);
                        return true;
                    }
                    // Short-circuiting means the Avatar check is tried only from level 18, and the
                    // pool is spent only when that check fails.
                    boolean avatar = level >= 18 && Classes.use(player, "knight.avatar", 120);
                    if (!avatar && !Classes.spendOrSay(player, 3, 1)) {
                        return true;
                    }
                    // The victim's facing is flattened to the horizontal, normalised and stepped
                    // back 1.2 blocks. For example, a victim at (10, 64, 10) facing +z gives a
                    // landing point of (10, 64, 8.8), with the victim's own Y kept on teleport.
                    Vec3 behind = victim.position().subtract(
                            victim.getLookAngle().multiply(1, 0, 1).normalize().scale(1.2));
                    // The effect function runs once before the teleport and once after, at the
                    // departure point and the arrival point.
                    SpellEffects.runAs(player, "dnd:class/fighter/ender_step");
                    player.teleportTo(behind.x, victim.getY(), behind.z);
                    player.lookAt(EntityAnchorArgument.Anchor.EYES, victim.getEyePosition());
                    SpellEffects.runAs(player, "dnd:class/fighter/ender_step");
                    Classes.tell(player, "◈ Ender Step" + (avatar ? " (Avatar of the End)" : ""),
                            0xC9A0FF);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A short cone of poison breath, lingering as a cloud for 100 ticks. */
    private static void breath(ServerPlayer player) {
        // Off a server level nothing happens, but the caller has already spent the flag.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Set<LivingEntity> caught = new HashSet<>();
        // Five sample points at 1, 1.5, 2, 2.5 and 3 blocks along the look. Each box grows by 0.4
        // + 0.35 × distance, from 0.75 to 1.45, which widens the reach into a cone. The set keeps
        // a mob caught by several boxes from being hit twice.
        for (double distance = 1; distance <= 3; distance += 0.5) {
            Vec3 core = origin.add(look.scale(distance));
            for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(core, core).inflate(0.4 + distance * 0.35),
                    e -> SpellEffects.foe(player, e))) {
                caught.add(mob);
            }
        }
        // The damage is rolled once and shared by every victim, and a successful save halves it,
        // so a roll of 14 deals 7.
        int damage = Classes.dice(player, 4, 6);
        int dc = Classes.dc(player, 2);
        for (LivingEntity victim : caught) {
            SpellEffects.spellDamage(player, victim,
                    Classes.creatureSave(victim, 2, dc, "Dragon's Breath")
                            ? damage / 2f : damage, "poison");
        }
        // The cloud sits 2.5 blocks out from the eyes and lasts 100 game ticks from now.
        Vec3 cloudAt = origin.add(look.scale(2.5));
        clouds.add(new Cloud(level, cloudAt, player.getUUID(), level.getGameTime() + 100));
        IxmeLix.runFunction(player, "dnd:class/fighter/breath");
        Classes.tell(player, "◈ Dragon's Breath: " + damage + " poison · " + caught.size()
                + " caught", 0xC9A0FF);
    }

    @Override
    public float dealt(ServerPlayer player, String path, LivingEntity target,
            DamageSource source, float amount, boolean weapon) {
        // Only weapon hits while Spirit is active gain 20%, so 10 becomes 12; the weapon argument
        // plays no part.
        if (path.equals("samurai") && active(spirit, player)
                && SpellEffects.weaponHit(source, player)) {
            return amount * 1.2f;
        }
        return amount;
    }

    @Override
    public float taken(ServerPlayer player, String path, DamageSource source, float amount,
            Entity attacker) {
        if (path.equals("knight_ender_dragon") && Classes.level(player) >= 10) {
            // Fall damage is zeroed from level 10 whatever the height, before the void check is
            // reached.
            if ((source.is(DamageTypeTags.IS_FALL))) {
                return 0; // End Resilience: no fall damage
            }
            // End Resilience: once per long rest, falling into the void returns to the last safe spot.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    && player.getY() < player.level().getMinY()
                    && !Classes.flag(player, FLAG_VOID)) {
                Vec3 back = safe.get(player.getUUID());
                if (back != null) {
                    Classes.setFlag(player, FLAG_VOID, true);
                    player.teleportTo(back.x, back.y, back.z);
                    // Slow falling for 100 ticks cushions the drop back onto the safe spot.
                    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0,
                            false, true, true));
                    Classes.tell(player, "◈ End Resilience: the void throws you back",
                            0xC9A0FF);
                    return 0;
                }
            }
        }
        // During the Strength Before Death window every hit on the samurai is zeroed, void damage
        // included.
        if (path.equals("samurai") && active(beforeDeath, player)) {
            return 0;
        }
        return amount;
    }

    @Override
    public boolean cheatDeath(ServerPlayer player, String path) {
        // Once per long rest from level 18, death is refused, health is set to 1, and a 120-unit
        // window opens in which taken returns 0.
        if (path.equals("samurai") && Classes.level(player) >= 18
                && !Classes.flag(player, FLAG_BEFORE_DEATH)) {
            Classes.setFlag(player, FLAG_BEFORE_DEATH, true);
            player.setHealth(1);
            beforeDeath.put(player.getUUID(), Classes.now(player) + 120L);
            IxmeLix.runFunction(player, "dnd:class/fighter/spirit");
            Classes.chat(player, "⚑ Strength Before Death: one more round!", 0xFF7A7A);
            return true;
        }
        return false;
    }

    @Override
    public int extraSaves(ServerPlayer player, String path, int level) {
        return path.equals("samurai") && level >= 7 ? 16 : 0;
    }

    @Override
    public void longRest(ServerPlayer player, String path) {
        // The flags are cleared whatever the path, so a path change does not keep a spent flag.
        for (int flag : new int[]{FLAG_BEFORE_DEATH, FLAG_VOID, FLAG_BREATH}) {
            Classes.setFlag(player, flag, false);
        }
    }

    @Override
    public boolean shortRestPending(ServerPlayer player, String path) {
        // Only a knight with Dragon's Breath spent has anything to recover on a short rest.
        return path.equals("knight_ender_dragon") && Classes.flag(player, FLAG_BREATH);
    }

    @Override
    public String shortRest(ServerPlayer player, String path) {
        // With nothing pending, the method returns without touching any flag; otherwise it clears
        // the breath flag and returns its name.
        if (!shortRestPending(player, path)) {
            return "";
        }
        Classes.setFlag(player, FLAG_BREATH, false);
        return "Dragon's Breath";
    }

    @Override
    public void tick(ServerPlayer player, String path, int ticks) {
        UUID id = player.getUUID();
        // Every 20 ticks the combat state is compared with the last sample. Only the step from out
        // of combat into combat, at level 10 or higher with the pool at 0, restores exactly one
        // use.
        if (path.equals("samurai") && ticks % 20 == 0) {
            boolean now = Fighter.inCombat(player);
            boolean before = fighting.getOrDefault(id, false);
            fighting.put(id, now);
            if (now && !before && Classes.level(player) >= 10 && Classes.res(player, 3) == 0) {
                Classes.setRes(player, 3, 1); // Tireless Spirit
                Classes.tell(player, "⚑ Tireless Spirit", 0xFF7A7A);
            }
        }
        if (path.equals("knight_ender_dragon")) {
            int level = Classes.level(player);
            // The safe spot is refreshed every 20 ticks while the knight stands on the ground.
            if (level >= 10 && ticks % 20 == 0 && player.onGround()) {
                safe.put(id, player.position());
            }
            if (level >= 10 && player.hasEffect(MobEffects.LEVITATION)) {
                // Checked every tick, so levitation is removed almost as soon as it lands.
                player.removeEffect(MobEffects.LEVITATION); // End Resilience: immune to levitation
            }
            // Level 15: crouching while falling slows the descent.
            if (level >= 15 && !player.onGround() && (player.isShiftKeyDown() || player.isCrouching())
                    && player.getDeltaMovement().y < 0 && !player.getAbilities().flying) {
                // A 10-tick effect renewed each tick while crouch-falling; it lapses soon after
                // the knight lets go, and is never applied while flying.
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false, false));
            }
        }
        // This runs in every player's tick regardless of path. Expired clouds are removed by
        // whichever pass reaches them, while a live cloud pulses particles and d6 poison damage
        // within 1.5 blocks only in its owner's pass, using that knight as the source and foe
        // filter.
        if (!clouds.isEmpty() && ticks % 20 == 0) {
            clouds.removeIf(cloud -> {
                if (cloud.level().getGameTime() >= cloud.until()) {
                    return true;
                }
                if (!cloud.knight().equals(id)) {
                    return false;
                }
                cloud.level().sendParticles(PowerParticleOption.create(
                                ParticleTypes.DRAGON_BREATH, 1f), cloud.at().x, cloud.at().y - 0.8,
                        cloud.at().z, 20, 1.2, 0.3, 1.2, 0.01);
                for (LivingEntity mob : cloud.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(cloud.at(), cloud.at()).inflate(1.5),
                        e -> SpellEffects.foe(player, e))) {
                    SpellEffects.spellDamage(player, mob, Classes.d(player, 6), "poison");
                }
                return false;
            });
        }
    }

    @Override
    public void stats(ServerPlayer player, String path, boolean applied) {
        // The modifier is written every call, set to 0 unless applied is true and a level 15 or
        // higher samurai has Spirit active; 0.5 with ADD_MULTIPLIED_TOTAL makes the total attack
        // speed 1.5 times as large.
        boolean frenzy = applied && path.equals("samurai")
                && Classes.level(player) >= 15 && active(spirit, player);
        IxmeLix.modifier(player, Attributes.ATTACK_SPEED, MOD_RAPID, frenzy ? 0.5 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
