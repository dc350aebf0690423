// Stand-in for the game's ClientboundGameEventPacket (not available here): the server tells the
// client of a game event with one number, here only a change of the player's game mode (its id).
package net.minecraft.network.protocol.game;

public class ClientboundGameEventPacket {
    public static final Type CHANGE_GAME_MODE = new Type(3);

    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    public Type getEvent() {
        return event;
    }

    public float getParam() {
        return param;
    }

    public static class Type {
        final int id;

        public Type(int id) {
            this.id = id;
        }
    }
}
