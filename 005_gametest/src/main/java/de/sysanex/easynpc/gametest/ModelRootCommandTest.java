/*
 * Registers game tests for the scale, rotate and position commands. Three target the root part and
 * one targets the regular head part, each on a humanoid NPC in the 3x3x3 template. The checks live
 * in ModelRootCommandTestHelper, and succeed is called after each helper method returns.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Live execution of {@code /easy_npc scale|rotate|position} with the {@code root} part and a
 * regular model part against a spawned NPC. Implementations live in {@link
 * ModelRootCommandTestHelper}.
 */
public class ModelRootCommandTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testScaleCommandAcceptsRoot(GameTestHelper helper) {
    ModelRootCommandTestHelper.assertScaleCommandAcceptsRoot(helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRotateCommandAcceptsRoot(GameTestHelper helper) {
    ModelRootCommandTestHelper.assertRotateCommandAcceptsRoot(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testPositionCommandAcceptsRoot(GameTestHelper helper) {
    ModelRootCommandTestHelper.assertPositionCommandAcceptsRoot(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * This is the contrast case: a regular part must switch the pose to custom, which the root tests
   * forbid.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testScaleCommandOnModelPartSetsCustomPose(GameTestHelper helper) {
    ModelRootCommandTestHelper.assertScaleCommandOnModelPartSetsCustomPose(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }
}
