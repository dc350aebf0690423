// Stand-in for Fabric API's ScreenEvents (not available here): AFTER_INIT for every screen, and per-screen
// events fired around that screen's extraction (by GameRenderer.extractGui). A screen's own events are
// dropped each time it is laid out again, before AFTER_INIT fires, so its listeners are not doubled.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private static final Map<Screen, PerScreen> PER_SCREEN = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** Fired after a screen was laid out (Screen.init(width, height)). */
    public static final Event<AfterInit> AFTER_INIT = Event.create(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, scaledWidth, scaledHeight);
    });

    /** Fired before the screen's render state is extracted. */
    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return perScreen(screen).beforeExtract;
    }

    /** Fired after the screen's render state is extracted. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return perScreen(screen).afterExtract;
    }

    /**
     * The host's part (Fabric does it from its hooks in the game): called by Screen.init(width, height)
     * once the screen is laid out; drops the screen's own events, then fires AFTER_INIT.
     */
    public static void afterScreenInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        synchronized (PER_SCREEN) {
            PER_SCREEN.remove(screen);
        }
        AFTER_INIT.invoker().afterInit(client, screen, scaledWidth, scaledHeight);
    }

    private static PerScreen perScreen(Screen screen) {
        synchronized (PER_SCREEN) {
            return PER_SCREEN.computeIfAbsent(screen, s -> new PerScreen());
        }
    }

    private static final class PerScreen {
        final Event<BeforeExtract> beforeExtract = Event.create(listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
            for (BeforeExtract listener : listeners) listener.beforeExtract(screen, graphics, mouseX, mouseY, tickDelta);
        });
        final Event<AfterExtract> afterExtract = Event.create(listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterExtract listener : listeners) listener.afterExtract(screen, graphics, mouseX, mouseY, tickDelta);
        });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
