/*
 * Registers three game tests, each run in the 3x3x3 structure, that pass the humanoid NPC type to
 * AssistOwnerTestHelper and call succeed once the helper's checks have returned.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class AssistOwnerTest {

  /**
   * Looks the humanoid type up through ModEntityType on each call instead of caching it in a
   * field.
   */
  private static EntityType<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testAssistOwnerTargetsWhatTheOwnerAttacks(GameTestHelper helper) {
    AssistOwnerTestHelper.assertAssistOwnerTargetsWhatTheOwnerAttacks(helper, humanoid());
    // Reached only after every check in the helper has been made, so the test passes only when the
    // whole scene behaved as expected.
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testAssistOwnerRequiresOwner(GameTestHelper helper) {
    AssistOwnerTestHelper.assertAssistOwnerRequiresOwner(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testOwnerGoalsIgnoreAllies(GameTestHelper helper) {
    AssistOwnerTestHelper.assertOwnerGoalsIgnoreAllies(helper, humanoid());
    helper.succeed();
  }
}
