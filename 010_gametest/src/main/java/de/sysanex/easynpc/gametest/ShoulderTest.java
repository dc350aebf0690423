/*
 * Registers the shoulder game tests, each running in the easy_npc:gametest.3x3x3 structure and
 * handing all setup and checks to a ShoulderTestHelper assertion along with an NPC entity type.
 * The allay type is used throughout; the size limit test also passes the humanoid type. Tests
 * without maxTicks call helper.method_36036 as soon as the assertion returns. Tests with a
 * maxTicks of 100 or 200 make no such call in their body.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.class_1299;
import net.minecraft.class_4516;

public class ShoulderTest {

  /**
   * Resolves the entity type through ModEntityType on each call instead of caching it in a static
   * field.
   */
  private static class_1299<?> allay() {
    return ModEntityType.getEntityType(ModNPCEntityType.ALLAY);
  }

  private static class_1299<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  /**
   * Same structure for every test here; each one only varies the assertion it calls.
   */
  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSitOnShoulderStoresNPC(class_4516 helper) {
    ShoulderTestHelper.assertSitOnShoulderStoresNPC(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSecondNPCUsesRightShoulder(class_4516 helper) {
    ShoulderTestHelper.assertSecondNPCUsesRightShoulder(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testDismountRespawnsNPC(class_4516 helper) {
    ShoulderTestHelper.assertDismountRespawnsNPC(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testShoulderSizeLimit(class_4516 helper) {
    // Only test passing two types: allay first, humanoid second, in the order the helper's
    // parameters take them.
    ShoulderTestHelper.assertShoulderSizeLimit(helper, allay(), humanoid());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testAttributeTogglesObjective(class_4516 helper) {
    ShoulderTestHelper.assertAttributeTogglesObjective(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testDismountKeepsNPCWhenUUIDTaken(class_4516 helper) {
    ShoulderTestHelper.assertDismountKeepsNPCWhenUUIDTaken(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testDismountKeepsNPCWhenBlocked(class_4516 helper) {
    ShoulderTestHelper.assertDismountKeepsNPCWhenBlocked(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testDismountFallsBackToPlayerPosition(class_4516 helper) {
    ShoulderTestHelper.assertDismountFallsBackToPlayerPosition(helper, allay());
    helper.method_36036();
  }

  /**
   * From here on, several tests set maxTicks to 100 and skip helper.method_36036 in the body,
   * unlike the tests above.
   */
  @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
  public void testVanillaShoulderReleaseRespawnsNPC(class_4516 helper) {
    ShoulderTestHelper.assertVanillaShoulderReleaseRespawnsNPC(helper, allay());
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
  public void testVanillaShoulderReleaseKeepsBlockedNPC(class_4516 helper) {
    ShoulderTestHelper.assertVanillaShoulderReleaseKeepsBlockedNPC(helper, allay());
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
  public void testPlayerDeathPutsNPCDown(class_4516 helper) {
    ShoulderTestHelper.assertPlayerDeathPutsNPCDown(helper, allay());
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
  public void testBlockedNPCStaysOnShoulderAfterRespawn(class_4516 helper) {
    ShoulderTestHelper.assertBlockedNPCStaysOnShoulderAfterRespawn(helper, allay());
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
  public void testOwnerDismountBlocksRemount(class_4516 helper) {
    ShoulderTestHelper.assertOwnerDismountBlocksRemount(helper, allay());
  }

  /**
   * Back to the pattern of no maxTicks and a direct helper.method_36036 call after the assertion.
   */
  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testRemountCooldownSurvivesReload(class_4516 helper) {
    ShoulderTestHelper.assertRemountCooldownSurvivesReload(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testShoulderCooldownFromObjective(class_4516 helper) {
    ShoulderTestHelper.assertShoulderCooldownFromObjective(helper, allay());
    helper.method_36036();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testShoulderGoalRespectsMaxDistance(class_4516 helper) {
    ShoulderTestHelper.assertShoulderGoalRespectsMaxDistance(helper, allay());
    helper.method_36036();
  }

  /**
   * The only test with maxTicks 200, the largest tick budget in this class.
   */
  @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 200)
  public void testShoulderGoalStopsWithoutProgress(class_4516 helper) {
    ShoulderTestHelper.assertShoulderGoalStopsWithoutProgress(helper, allay());
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testShoulderGoalWaitsOutOfCombat(class_4516 helper) {
    ShoulderTestHelper.assertShoulderGoalWaitsOutOfCombat(helper, allay());
    helper.method_36036();
  }

  /**
   * Last test, again allay-only with a direct helper.method_36036 call afterwards.
   */
  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testReviveRejectsNPCOnShoulder(class_4516 helper) {
    ShoulderTestHelper.assertReviveRejectsNPCOnShoulder(helper, allay());
    helper.method_36036();
  }
}
