// Stand-in for the game's MultiPlayerGameMode (not available here): the client's side of the game
// mode; the local player's mode (and the abilities it grants) is the one the server last sent.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
        mode.updatePlayerAbilities(minecraft.player.getAbilities());
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }
}
