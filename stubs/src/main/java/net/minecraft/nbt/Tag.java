// Stand-in for the game's NBT Tag (the game isn't available here): one value of a saved tag tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
