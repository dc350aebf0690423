// Stand-in for the game's EntitySpawnReason (not available here).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND,
    MOB_SUMMONED,
    TRIGGERED,
    LOAD
}
