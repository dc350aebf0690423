/*
 * Declares three GameTest cases in the easy_npc:gametest.3x3x3 template, each passing the humanoid
 * entity type to a MoveEasyNPCItemTestHelper assertion before calling succeed. Two cases expect
 * the NPC to be moved, by its owner or by a creative player, and one expects a stranger to fail.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/** Tests for moving an NPC with the move Easy NPC item. */
public class MoveEasyNPCItemTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testOwnerMovesNPC(final GameTestHelper gameTestHelper) {
    MoveEasyNPCItemTestHelper.assertOwnerMovesNPC(gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testCreativePlayerMovesNPC(final GameTestHelper gameTestHelper) {
    MoveEasyNPCItemTestHelper.assertCreativePlayerMovesNPC(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testStrangerCannotMoveNPC(final GameTestHelper gameTestHelper) {
    MoveEasyNPCItemTestHelper.assertStrangerCannotMoveNPC(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

}
