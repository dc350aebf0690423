// Stand-in for the game's ValueOutput (not available here): where an entity writes its saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    /** Writes the value under the key in the codec's form; a value the codec can't encode is skipped. */
    <T> void store(String key, Codec<T> codec, T value);
}
