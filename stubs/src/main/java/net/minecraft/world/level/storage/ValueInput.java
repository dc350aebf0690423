// Stand-in for the game's ValueInput (not available here): where an entity reads its saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    /** The value under the key; empty when the key is missing or the codec can't decode it. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
