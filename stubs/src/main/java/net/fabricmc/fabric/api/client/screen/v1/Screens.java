// Stand-in for Fabric API's Screens (not available here): access to a screen's widgets from outside it.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** A live list: widgets added to it are extracted and take input like the screen's own. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgetList();
    }
}
