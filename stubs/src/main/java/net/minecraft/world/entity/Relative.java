// Stand-in for the game's Relative (not available here): which parts of a teleport are relative.
package net.minecraft.world.entity;

public enum Relative {
}
