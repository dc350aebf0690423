/*
 * Asks FabricLoader whether a mod with id easy_npc is loaded, and fails with the given message if
 * it is not.
 */
package de.sysanex.easynpc.gametest;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.gametest.framework.GameTestHelper;

public class SmokeTest {

  @GameTest(structure = "easy_npc:gametest.1x1x1")
  public void testModRegistered(final GameTestHelper helper) {
    GameTestHelpers.assertTrue(helper, "Mod easy_npc is not available!",
        FabricLoader.getInstance().isModLoaded("easy_npc"));
    helper.succeed();
  }

}
