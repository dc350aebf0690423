// Stand-in for the Mod Menu API's ModMenuApi (not available here): a mod's "modmenu" entrypoint, giving
// the factory of its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
