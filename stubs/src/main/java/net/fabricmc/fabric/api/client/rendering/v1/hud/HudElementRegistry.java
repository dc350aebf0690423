// Stand-in for Fabric API's HudElementRegistry (not available here): the HUD elements by id, in drawing
// order. It starts with the game's own elements, which draw nothing here; mods attach theirs relative to
// them. The host extracts them all, in order, with extractAll(...).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Entry> ELEMENTS = new ArrayList<>();

    static {
        // The game's chat, which isn't modelled: it extracts nothing.
        ELEMENTS.add(new Entry(VanillaHudElements.CHAT, (graphics, deltaTracker) -> {
        }));
    }

    private HudElementRegistry() {
    }

    /** Adds the element just before the element beforeThis; each id can be attached once. */
    public static void attachElementBefore(Identifier beforeThis, Identifier identifier, HudElement element) {
        synchronized (ELEMENTS) {
            int at = indexOf(beforeThis);
            if (at < 0) throw new IllegalArgumentException("No HUD element with id " + beforeThis);
            if (indexOf(identifier) >= 0) throw new IllegalArgumentException("A HUD element with id " + identifier + " is already registered");
            ELEMENTS.add(at, new Entry(identifier, element));
        }
    }

    /** Host (and Gui.extractRenderState): extracts every HUD element in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<Entry> elements;
        synchronized (ELEMENTS) {
            elements = List.copyOf(ELEMENTS);
        }
        for (Entry e : elements) e.element().extractRenderState(graphics, deltaTracker);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) if (ELEMENTS.get(i).id().equals(id)) return i;
        return -1;
    }

    private record Entry(Identifier id, HudElement element) {
    }
}
