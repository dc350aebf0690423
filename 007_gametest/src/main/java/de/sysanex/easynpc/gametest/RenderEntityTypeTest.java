/*
 * Runs three game tests that call RenderEntityTypeTestHelper assertions with only the
 * GameTestHelper and no NPC entity type, then mark each test passed once that call returns.
 */
package de.sysanex.easynpc.gametest;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class RenderEntityTypeTest {

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBatIsAvailableAsRenderEntity(final GameTestHelper helper) {
    // If this assertion throws, succeed() below is never reached and the test does not pass.
    RenderEntityTypeTestHelper.assertBatIsAvailableAsRenderEntity(helper);
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testPathfinderMobLookupStaysTypeSafe(final GameTestHelper helper) {
    RenderEntityTypeTestHelper.assertPathfinderMobLookupStaysTypeSafe(helper);
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testRenderEntityIsReusedPerEntityType(final GameTestHelper helper) {
    RenderEntityTypeTestHelper.assertRenderEntityIsReusedPerEntityType(helper);
    helper.succeed();
  }

}
