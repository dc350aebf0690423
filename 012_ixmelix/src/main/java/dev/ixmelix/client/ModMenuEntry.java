/*
 * Gives Mod Menu a factory that builds the HUD settings screen, with the calling screen as its
 * parent to return to.
 */
package dev.ixmelix.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu integration: opens the HUD settings as the config screen. */
public class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return HudEditScreen::new;
    }
}
