// Stand-in for the game's GameTestHelper (not available here): what a running game test sees, and how
// it reports that it succeeded or failed.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    public void fail(Component message) {
        throw new GameTestAssertException(message.getString());
    }
}
