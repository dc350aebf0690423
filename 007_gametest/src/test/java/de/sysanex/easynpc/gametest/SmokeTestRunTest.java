/*
 * Runs the game tests and expects their whole result list to be exactly one pass of
 * SmokeTest.testModRegistered.
 */
package de.sysanex.easynpc.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.gametest.framework.GameTestServer;
import org.junit.jupiter.api.Test;

class SmokeTestRunTest {

  @Test
  void smokeTestPassesWithTheModLoaded() {
    assertEquals("[PASSED SmokeTest.testModRegistered]", GameTestServer.runTests().toString());
  }
}
