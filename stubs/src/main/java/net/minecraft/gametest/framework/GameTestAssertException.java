// Stand-in for the game's GameTestAssertException (not available here): a game test that failed.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
