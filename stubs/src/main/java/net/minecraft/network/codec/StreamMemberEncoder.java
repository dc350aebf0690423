// Stand-in for the game's StreamMemberEncoder (not available here): an encoder written as a method of the value.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
