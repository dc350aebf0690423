// Stand-in for the game's ListTag (the game isn't available here): an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.AbstractList;
import java.util.List;
import java.util.Optional;

/**
 * Of the game's typed element getters for a list, only the compound ones are here. An index
 * outside the list gives an empty result, the same as an element of another kind.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this.list = new ArrayList<>();
    }

    public ListTag(List<Tag> list) {
        this.list = new ArrayList<>(list);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    private Optional<Tag> at(int index) {
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index).flatMap(Tag::asCompound);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
