package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;

/** Assertions for the mod's game tests; a failed one fails the test with its message. */
public final class GameTestHelpers {

  private GameTestHelpers() {}

  public static void assertTrue(GameTestHelper helper, String message, boolean condition) {
    if (!condition) {
      helper.fail(Component.literal(message));
    }
  }
}
