// Stand-in for the game's MobCategory (not available here): the spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
