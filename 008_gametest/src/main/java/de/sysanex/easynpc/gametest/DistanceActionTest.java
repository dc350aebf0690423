/*
 * Binds three GameTest methods on the 3x3x3 template to DistanceActionTestHelper checks on a
 * humanoid NPC. They check that distance actions fire per range, run once per player, and fire
 * again after the player leaves. Each method marks success only after its helper returns.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/** GameTest entry points for {@link DistanceActionTestHelper}. */
public class DistanceActionTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDistanceActionsTriggerPerRange(GameTestHelper gameTestHelper) {
    DistanceActionTestHelper.assertDistanceActionsTriggerPerRange(
        gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDistanceActionsRunOncePerPlayer(GameTestHelper gameTestHelper) {
    DistanceActionTestHelper.assertDistanceActionsRunOncePerPlayer(
        gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDistanceActionsTriggerAgainAfterLeaving(GameTestHelper gameTestHelper) {
    DistanceActionTestHelper.assertDistanceActionsTriggerAgainAfterLeaving(
        gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }
}
