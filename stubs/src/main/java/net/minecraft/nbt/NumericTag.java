// Stand-in for the game's NumericTag (the game isn't available here): a tag holding a number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
