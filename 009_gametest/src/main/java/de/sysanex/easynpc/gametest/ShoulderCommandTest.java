/*
 * Registers six game tests for the easy_npc shoulder command, each running in the 3x3x3 structure
 * template with an allay as the NPC type. Every test hands all setup and checks to
 * ShoulderCommandTestHelper and then marks itself as succeeded on the helper.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class ShoulderCommandTest {

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testSitCommandPutsNPCOnShoulder(GameTestHelper helper) {
    ShoulderCommandTestHelper.assertSitCommandPutsNPCOnShoulder(helper, GameTestEntityTypes.allay());
    // Ends the test as passed; without this call the framework would keep waiting until the test
    // times out.
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testDismountCommandUsesSideAndCooldown(GameTestHelper helper) {
    ShoulderCommandTestHelper.assertDismountCommandUsesSideAndCooldown(
        helper, GameTestEntityTypes.allay());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testDismountCommandWithoutSideFreesBothShoulders(GameTestHelper helper) {
    ShoulderCommandTestHelper.assertDismountCommandWithoutSideFreesBothShoulders(
        helper, GameTestEntityTypes.allay());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testShoulderCommandOnlyControlsOwnPlayer(GameTestHelper helper) {
    ShoulderCommandTestHelper.assertShoulderCommandOnlyControlsOwnPlayer(
        helper, GameTestEntityTypes.allay());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testEnableCommandTogglesObjective(GameTestHelper helper) {
    ShoulderCommandTestHelper.assertEnableCommandTogglesObjective(
        helper, GameTestEntityTypes.allay());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testOffsetCommandTravelsOverShoulder(GameTestHelper helper) {
    ShoulderCommandTestHelper.assertOffsetCommandTravelsOverShoulder(
        helper, GameTestEntityTypes.allay());
    helper.m_177412_();
  }
}
