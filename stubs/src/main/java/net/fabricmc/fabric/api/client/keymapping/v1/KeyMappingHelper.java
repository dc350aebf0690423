// Stand-in for Fabric API's KeyMappingHelper (not available here): adds a mod's key mapping to the
// client's options, where the host finds and presses it.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /**
     * Appends the mapping to Minecraft.getInstance().options.keyMappings, so the client must exist
     * before client entrypoints run (as in the game). A second mapping of the same name is refused.
     */
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        Minecraft client = Minecraft.getInstance();
        if (client == null)
            throw new IllegalStateException("No client: create the Minecraft before running client entrypoints");
        Options options = client.options;
        for (KeyMapping existing : options.keyMappings)
            if (existing.getName().equals(keyMapping.getName()))
                throw new IllegalArgumentException("Key mapping " + keyMapping.getName() + " is already registered");
        KeyMapping[] grown = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        grown[grown.length - 1] = keyMapping;
        options.keyMappings = grown;
        return keyMapping;
    }
}
