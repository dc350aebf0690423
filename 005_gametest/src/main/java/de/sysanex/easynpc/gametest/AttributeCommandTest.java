/*
 * Registers four game tests for the attribute command, two for light level and two for max health,
 * each run in the 3x3x3 template with a humanoid NPC. Each test hands the checks to the matching
 * AttributeCommandTestHelper method and calls succeed only after that method returns.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Live execution of {@code /easy_npc attribute} against a spawned NPC, covering the light level
 * and max health attributes. Implementations live in {@link AttributeCommandTestHelper}.
 */
public class AttributeCommandTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testLightLevelCommandSetsLightLevel(GameTestHelper helper) {
    AttributeCommandTestHelper.assertLightLevelCommandSetsLightLevel(
        helper, GameTestEntityTypes.humanoid());
    // Success is reported only after the helper has run the command and all of its checks, so the
    // whole test runs within this call.
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testLightLevelOutOfRangeIsRejected(GameTestHelper helper) {
    AttributeCommandTestHelper.assertLightLevelOutOfRangeIsRejected(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testMaxHealthCommandSetsMaxHealthAndHealth(GameTestHelper helper) {
    AttributeCommandTestHelper.assertMaxHealthCommandSetsMaxHealthAndHealth(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testMaxHealthOutOfRangeIsRejected(GameTestHelper helper) {
    AttributeCommandTestHelper.assertMaxHealthOutOfRangeIsRejected(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }
}
