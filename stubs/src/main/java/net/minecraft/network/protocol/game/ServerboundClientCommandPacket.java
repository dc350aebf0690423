// Stand-in for the game's ServerboundClientCommandPacket (not available here): the client's request
// to respawn its dead player.
package net.minecraft.network.protocol.game;

public class ServerboundClientCommandPacket {
    private final Action action;

    public ServerboundClientCommandPacket(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        PERFORM_RESPAWN
    }
}
