/*
 * Spawns an NPC, runs the attribute command against it by UUID from a console source, and checks
 * both the command's int result and the stored value. The light level and max health pairs each
 * test one accepted value and one rejected value. In the rejected case, the stored value must
 * match what was there before the rejection.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.display.DisplayAttributeType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.handler.AttributeHandler;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class AttributeCommandTestHelper {

  /**
   * The same point serves as the spawn position and the command source position.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1, 2, 1);

  private AttributeCommandTestHelper() {}

  private static EasyNPC<?> mockSpawnedNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    // Default data is registered right after spawning, so the command and the getters below act on
    // an NPC whose data is already set up.
    easyNPC.registerEasyNPCDefaultData();
    return easyNPC;
  }

  /**
   * Builds a line such as "easy_npc attribute <uuid> light_level 15" and returns the command's int
   * result. The tests read 1 as accepted and 0 as rejected.
   */
  private static int executeAttributeCommand(
      GameTestHelper helper, EasyNPC<?> easyNPC, String attributeAndValue) {
    return GameTestHelpers.executeCommand(
        helper,
        GameTestHelpers.consoleCommandSource(helper, NPC_POSITION),
        "easy_npc attribute " + easyNPC.getEntityUUID() + " " + attributeAndValue);
  }

  // --- Light level ----------------------------------------------------------

  public static void assertLightLevelCommandSetsLightLevel(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    int result = executeAttributeCommand(helper, easyNPC, "light_level 15");

    GameTestHelpers.assertEquals(helper, "Light level command result", 1, result);
    GameTestHelpers.assertEquals(
        helper,
        "Light level",
        15,
        easyNPC
            .getEasyNPCDisplayAttributeData()
            .getDisplayIntAttribute(DisplayAttributeType.LIGHT_LEVEL));
  }

  public static void assertLightLevelOutOfRangeIsRejected(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);
    // Sets a known in-range baseline of 7 first, so the final check can tell that the later
    // rejected values left it unchanged.
    executeAttributeCommand(helper, easyNPC, "light_level 7");

    // 16 is one above 15, the value the set test expects to be accepted.
    int result = executeAttributeCommand(helper, easyNPC, "light_level 16");
    GameTestHelpers.assertEquals(helper, "Out of range light level command result", 0, result);
    // Calls the handler directly with 20, without going through the command. The negation means
    // setDisplayAttribute must return false, so the handler itself has to refuse the value.
    GameTestHelpers.assertTrue(
        helper,
        "Light level handler must reject 20",
        !AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.LIGHT_LEVEL, 20));
    // Neither 16 through the command nor 20 through the handler may overwrite the baseline, so 7
    // must remain.
    GameTestHelpers.assertEquals(
        helper,
        "Light level after rejected values",
        7,
        easyNPC
            .getEasyNPCDisplayAttributeData()
            .getDisplayIntAttribute(DisplayAttributeType.LIGHT_LEVEL));
  }

  // --- Max health -----------------------------------------------------------

  public static void assertMaxHealthCommandSetsMaxHealthAndHealth(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    // The command must change both the base max health attribute and the current health.
    int result = executeAttributeCommand(helper, easyNPC, "max_health 40");

    LivingEntity livingEntity = easyNPC.getLivingEntity();
    GameTestHelpers.assertEquals(helper, "Max health command result", 1, result);
    GameTestHelpers.assertEquals(
        helper, "Max health", 40D, livingEntity.getAttributeBaseValue(Attributes.MAX_HEALTH));
    // Health is compared as the float 40F and base max health as the double 40D, matching what the
    // two getters return.
    GameTestHelpers.assertEquals(helper, "Health", 40F, livingEntity.getHealth());
  }

  public static void assertMaxHealthOutOfRangeIsRejected(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);
    LivingEntity livingEntity = easyNPC.getLivingEntity();
    // Capturing the base value before the command keeps the check independent of the entity type's
    // default max health.
    double maxHealth = livingEntity.getAttributeBaseValue(Attributes.MAX_HEALTH);

    // 2000 is expected to fall outside the accepted range, so the result must be 0 and the base
    // value must be left as captured.
    int result = executeAttributeCommand(helper, easyNPC, "max_health 2000");

    GameTestHelpers.assertEquals(helper, "Out of range max health command result", 0, result);
    GameTestHelpers.assertEquals(
        helper,
        "Max health after rejected value",
        maxHealth,
        livingEntity.getAttributeBaseValue(Attributes.MAX_HEALTH));
  }
}
