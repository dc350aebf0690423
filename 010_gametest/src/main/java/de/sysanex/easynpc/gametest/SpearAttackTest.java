/*
 * Registers three spear game tests in the easy_npc:gametest.3x3x3 structure, each handing its
 * checks to SpearAttackTestHelper and then calling helper.method_36036. The two hit tests use the
 * humanoid NPC type; the tag test needs no entity.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.class_1299;
import net.minecraft.class_4516;

public class SpearAttackTest {

  private static class_1299<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSpearsAreInPassInteractionTag(class_4516 helper) {
    SpearAttackTestHelper.assertSpearsAreInPassInteractionTag(helper);
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testAttackableNPCCanBeHitBySpear(class_4516 helper) {
    SpearAttackTestHelper.assertAttackableNPCCanBeHitBySpear(helper, humanoid());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testInvulnerableNPCCannotBeHitBySpear(class_4516 helper) {
    SpearAttackTestHelper.assertInvulnerableNPCCannotBeHitBySpear(helper, humanoid());
    helper.method_36036();
  }
}
