// Stand-in for the game's RegistryFriendlyByteBuf (not available here): a buffer that knows the
// registries, for codecs that write registry entries.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }
}
