// Stand-in for the game's ServerboundPlayerActionPacket (not available here): only its actions on a
// block that the server's game mode handles.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public enum Action {
        START_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK
    }
}
