// Stand-in for the game's MutableComponent (the game isn't available here): a component whose style
// and siblings can be changed in place; the with/append methods return the same component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style)
                && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return (contents.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(contents.toString());
        if (!style.isEmpty()) out.append(", style=").append(style);
        if (!siblings.isEmpty()) out.append(", siblings=").append(siblings);
        return out.toString();
    }
}
