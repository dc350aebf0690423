/*
 * Defines the hooks each subclass kit answers, with every hook taking the player and the active
 * subclass key k. The do-nothing defaults return neutral values (0, false, "" or the incoming
 * amount), so a kit overrides only the hooks it uses.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** One kit of subclass features. Every hook has a do-nothing default. */
interface SubKit {
    /**
     * Size of the subclass's pool for resource res at the given level; 0 means no pool.
     */
    default int resMax(ServerPlayer p, String k, int res, int level) { return 0; }
    /** Extra ability. True if consumed. */
    default boolean ability(ServerPlayer p, String k, int slot) { return false; }
    /** True if this kit makes the B key do something. */
    default boolean handlesB(ServerPlayer p, String k) { return false; }
    default void onAttack(ServerPlayer p, String k, Entity target) {}
    /**
     * Returns the damage after the kit's changes; the default passes amount through unchanged.
     */
    default float dealt(ServerPlayer p, String k, LivingEntity target, DamageSource src, float amount, boolean weapon) { return amount; }
    default float taken(ServerPlayer p, String k, DamageSource src, float amount, Entity attacker) { return amount; }
    default void tick(ServerPlayer p, String k, int phase) {}
    /**
     * applied false means the kit's stat effects should be off; SubclassFeatures.stats also sends
     * it with an empty key to kits not in use.
     */
    default void stats(ServerPlayer p, String k, boolean applied) {}
    default int saveBonus(ServerPlayer p, String k, int stat) { return 0; }
    default boolean saveAdvantage(ServerPlayer p, String k, int stat, String cause) { return false; }
    default int extraSaves(ServerPlayer p, String k, int level) { return 0; }
    default boolean rescueSave(ServerPlayer p, String k, int stat) { return false; }
    /** True if the kit lets the save be re-rolled. */
    default boolean rerollSave(ServerPlayer p, String k, int stat) { return false; }
    default boolean fearless(ServerPlayer p, String k) { return false; }
    default boolean cheatDeath(ServerPlayer p, String k) { return false; }
    default void longRest(ServerPlayer p, String k) {}
    default boolean shortRestPending(ServerPlayer p, String k) { return false; }
    default String shortRest(ServerPlayer p, String k) { return ""; }
    default int state(ServerPlayer p, String k) { return 0; }
}
