/*
 * Binds four GameTest methods on the 3x3x3 template to checks in DialogButtonIdentityTestHelper.
 * The first three check that buttons sharing a label or id keep their lock state and execution
 * limits per dialog, and that equal actions keep their limits per button. Each method runs its
 * helper and marks the test successful only after the helper returns.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/** GameTest entry points for {@link DialogButtonIdentityTestHelper}. */
public class DialogButtonIdentityTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testEqualButtonLabelsLockPerDialog(GameTestHelper gameTestHelper) {
    DialogButtonIdentityTestHelper.assertEqualButtonLabelsLockPerDialog(
        gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testEqualButtonLabelsReachExecutionLimitPerDialog(GameTestHelper gameTestHelper) {
    DialogButtonIdentityTestHelper.assertEqualButtonLabelsReachExecutionLimitPerDialog(
        gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testEqualActionsReachExecutionLimitPerButton(GameTestHelper gameTestHelper) {
    DialogButtonIdentityTestHelper.assertEqualActionsReachExecutionLimitPerButton(
        gameTestHelper, GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  /**
   * No entity type is passed here, because the helper takes the NPC type from the bank teller
   * preset it imports.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testBankTellerLocksWithdrawalsByBalance(GameTestHelper gameTestHelper) {
    DialogButtonIdentityTestHelper.assertBankTellerLocksWithdrawalsByBalance(gameTestHelper);
    gameTestHelper.succeed();
  }
}
