// Stand-in for the game's Options (not available here): the client's settings; here only its key
// mappings (of the vanilla ones only the inventory key; mods' ones are added by KeyMappingHelper).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyInventory =
            new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, InputConstants.KEY_E, KeyMapping.Category.INVENTORY);
    public KeyMapping[] keyMappings = {keyInventory};
}
