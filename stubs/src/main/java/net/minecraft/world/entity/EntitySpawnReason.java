// Stand-in for the game's EntitySpawnReason (not available here).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    COMMAND,
    MOB_SUMMONED,
    SPAWN_ITEM_USE,
    TRIGGERED,
    LOAD
}
