/*
 * Registers four game tests in the 3x3x3 structure on how dialog buttons and actions are told
 * apart: equal button labels locking per dialog, equal labels reaching an execution limit per
 * dialog, equal actions reaching a limit per button, and a bank teller that locks withdrawals by
 * balance. Each test calls succeed only after its helper method has returned.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class DialogButtonIdentityTest {

  /**
   * Resolves the humanoid type passed to the first three tests.
   */
  private static EntityType<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testEqualButtonLabelsLockPerDialog(GameTestHelper helper) {
    DialogButtonIdentityTestHelper.assertEqualButtonLabelsLockPerDialog(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testEqualButtonLabelsReachExecutionLimitPerDialog(GameTestHelper helper) {
    DialogButtonIdentityTestHelper.assertEqualButtonLabelsReachExecutionLimitPerDialog(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testEqualActionsReachExecutionLimitPerButton(GameTestHelper helper) {
    DialogButtonIdentityTestHelper.assertEqualActionsReachExecutionLimitPerButton(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBankTellerLocksWithdrawalsByBalance(GameTestHelper helper) {
    // Unlike the other three checks, the bank teller check receives no entity type and builds its
    // own setup.
    DialogButtonIdentityTestHelper.assertBankTellerLocksWithdrawalsByBalance(helper);
    helper.succeed();
  }
}
