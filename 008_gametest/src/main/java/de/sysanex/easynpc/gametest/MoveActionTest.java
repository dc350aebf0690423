/*
 * Declares seven GameTest cases in the easy_npc:gametest.3x3x3 template. Each passes the humanoid
 * entity type to the MoveActionTestHelper assertion of the matching name and then calls succeed.
 * The class supplies only the template and the entity type; each move scenario is set up and
 * checked inside its helper method.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/** Tests for the move behaviour of the NPC action system. */
public class MoveActionTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testMoveKeepsTheChainRunning(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertMoveKeepsTheChainRunning(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  /**
   * The helper calls for this case and the two that follow are separate, so each test starts with
   * its own setup rather than reusing a chain from the one before.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testMoveAndWaitParksTheChain(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertMoveAndWaitParksTheChain(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testArrivalResumesTheChain(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertArrivalResumesTheChain(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testTimeoutResumesTheChain(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertTimeoutResumesTheChain(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testImmovableNPCDoesNotBlockTheChain(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertImmovableNPCDoesNotBlockTheChain(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testSecondMoveReplacesTheFirstGoal(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertSecondMoveReplacesTheFirstGoal(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testMoveWithoutTargetIsSkipped(final GameTestHelper gameTestHelper) {
    MoveActionTestHelper.assertMoveWithoutTargetIsSkipped(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

}
