/*
 * Defines six game tests that check the InteractionResult returned when a survival player
 * right-clicks an Easy NPC with the main hand, each run in the easy_npc:gametest.3x3x3 structure.
 * Every test only delegates to the matching InteractionResultTestHelper method, passing the
 * humanoid entity type where an NPC is needed, and then calls succeed().
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class InteractionResultTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInteractionActionConsumesTheClick(GameTestHelper helper) {
    InteractionResultTestHelper.assertInteractionActionConsumesTheClick(helper,
        GameTestEntityTypes.humanoid());
    // succeed() comes after the helper call, so the test is only marked passed once all of that
    // helper's checks have run.
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInteractionWithoutActionPasses(GameTestHelper helper) {
    InteractionResultTestHelper.assertInteractionWithoutActionPasses(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInteractionWithToolItemPasses(GameTestHelper helper) {
    InteractionResultTestHelper.assertInteractionWithToolItemPasses(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testPassInteractionTagContainsWeapons(GameTestHelper helper) {
    // Inspects only the item tag, so no NPC entity type is passed here.
    InteractionResultTestHelper.assertPassInteractionTagContainsWeapons(helper);
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testPassInteractionItemWithoutActionPasses(GameTestHelper helper) {
    InteractionResultTestHelper.assertPassInteractionItemWithoutActionPasses(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInteractionActionTakesPrecedenceOverPassInteractionItem(GameTestHelper helper) {
    InteractionResultTestHelper.assertInteractionActionTakesPrecedenceOverPassInteractionItem(
        helper, GameTestEntityTypes.humanoid());
    helper.succeed();
  }
}
