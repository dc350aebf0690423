package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Per-class hooks; every method has a neutral default. */
public interface ClassKit {
    /** Max uses for class resource 0..3 at the given level and subclass (0 = not unlocked yet). */
    default int resMax(ServerPlayer p, int res, int lvl, int sub) { return 0; }
    /** On-demand ability (slot 1..3) — only the class's own kit runs. */
    default void ability(ServerPlayer p, int slot) {}
    /** The player attacked the target. */
    default void onAttack(ServerPlayer p, Entity target) {}
    /** Damage this player deals, and whether it's a direct hit. */
    default float dealt(ServerPlayer p, LivingEntity target, DamageSource src, float amount, boolean direct) { return amount; }
    /** Damage this player takes. */
    default float taken(ServerPlayer p, DamageSource src, float amount, Entity attacker) { return amount; }
    /** Every tick, for the player's own class. */
    default void tick(ServerPlayer p, int ticks) {}
    /** Effect upkeep for this kit; mine is false when the kit's effects should be stripped. */
    default void stats(ServerPlayer p, boolean mine) {}
    /** Situational bonus to a saving throw. */
    default int saveBonus(ServerPlayer p, int ability) { return 0; }
    /** Minimum roll for a saving throw. */
    default int saveMinimum(ServerPlayer p, int ability) { return 0; }
    /** Turns a failed save into a success. */
    default boolean rescueSave(ServerPlayer p, int ability) { return false; }
    /** Rerolls a failed save. */
    default boolean rerollSave(ServerPlayer p, int ability) { return false; }
    /** Whether the player has Evasion. */
    default boolean evasion(ServerPlayer p) { return false; }
    /** Advantage on a given save. */
    default boolean saveAdvantage(ServerPlayer p, int ability, String tag) { return false; }
    /** Extra proficient save bits. */
    default int extraSaves(ServerPlayer p, int level, int sub) { return 0; }
    /** Lets the player escape a killing blow. */
    default boolean cheatDeath(ServerPlayer p) { return false; }
    /** Long rest: restore spent per-rest uses and any class rider state. */
    default void longRest(ServerPlayer p) {}
    /** True while some kit state is waiting for a short rest. */
    default boolean shortRestPending(ServerPlayer p) { return false; }
    /** Applies the short rest; returns what was recovered, or an empty string. */
    default String shortRest(ServerPlayer p) { return ""; }
    /** Class-specific state bitmask. */
    default int state(ServerPlayer p) { return 0; }
}
