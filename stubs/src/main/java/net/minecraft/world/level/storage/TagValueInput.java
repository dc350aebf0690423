// Stand-in for the game's TagValueInput (not available here): a ValueInput that reads from a
// CompoundTag, with the registries for values that name registry entries. Problems go to the reporter,
// which here can only discard them.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(DynamicOps<Tag> ops, CompoundTag input) {
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(lookup.createSerializationContext(NbtOps.INSTANCE), input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }
}
