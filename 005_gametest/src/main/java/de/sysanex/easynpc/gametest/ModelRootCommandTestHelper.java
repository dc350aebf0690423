/*
 * Spawns an NPC and runs model transform commands against it by UUID. It then checks the command
 * result, the stored transform and the resulting model pose. The three root tests share a check
 * that the pose did not become CUSTOM. The head scale test requires CUSTOM, so it separates root
 * transforms from part transforms.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.model.ModelPartType;
import de.sysanex.easynpc.data.model.ModelPose;
import de.sysanex.easynpc.data.position.CustomPosition;
import de.sysanex.easynpc.data.scale.CustomScale;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.data.ModelDataCapable;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ModelRootCommandTestHelper {

  /**
   * The same point serves as the spawn position and the command source position.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1, 2, 1);

  private ModelRootCommandTestHelper() {}

  private static EasyNPC<?> mockSpawnedNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    easyNPC.registerEasyNPCDefaultData();
    return easyNPC;
  }

  /**
   * commandName picks scale, rotate or position, and partAndValues starts with the part name. For
   * example, "scale" and "root 2" give "easy_npc scale <uuid> root 2".
   */
  private static int executeModelCommand(
      GameTestHelper helper, String commandName, EasyNPC<?> easyNPC, String partAndValues) {
    return GameTestHelpers.executeCommand(
        helper,
        GameTestHelpers.consoleCommandSource(helper, NPC_POSITION),
        "easy_npc " + commandName + " " + easyNPC.getEntityUUID() + " " + partAndValues);
  }

  // Root transforms must not switch the NPC to the custom pose.
  private static void assertPoseIsNotCustom(GameTestHelper helper, ModelDataCapable<?> modelData) {
    // The message includes the actual pose for diagnosis. The check passes for any pose other than
    // CUSTOM.
    GameTestHelpers.assertTrue(
        helper,
        "Root transform must not force the custom pose, but was " + modelData.getModelPose(),
        modelData.getModelPose() != ModelPose.CUSTOM);
  }

  // --- Root transform -------------------------------------------------------

  /** {@code /easy_npc scale <uuid> root <n>} must scale the root part. */
  public static void assertScaleCommandAcceptsRoot(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    int result = executeModelCommand(helper, "scale", easyNPC, "root 2");

    ModelDataCapable<?> modelData = easyNPC.getEasyNPCModelData();
    GameTestHelpers.assertEquals(helper, "Root scale command result", 1, result);
    // The single value 2 must become the uniform scale (2, 2, 2). It is read back through the root
    // data record, not through getModelPartScale.
    GameTestHelpers.assertEquals(
        helper, "Root scale", new CustomScale(2f, 2f, 2f), modelData.getModelRootData().scale());
    assertPoseIsNotCustom(helper, modelData);
  }

  /** {@code /easy_npc rotate <uuid> root <x> <y> <z>} must rotate the root part and the entity. */
  public static void assertRotateCommandAcceptsRoot(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    // The arguments are x, y, z, so "0 90 0" rotates only around y by 90.
    int result = executeModelCommand(helper, "rotate", easyNPC, "root 0 90 0");

    ModelDataCapable<?> modelData = easyNPC.getEasyNPCModelData();
    GameTestHelpers.assertEquals(helper, "Root rotate command result", 1, result);
    GameTestHelpers.assertEquals(
        helper, "Root rotation y", 90f, modelData.getModelRootData().rotation().y());
    // The root y rotation must also be applied to the entity itself, so its yaw must read 90 too.
    GameTestHelpers.assertEquals(helper, "Entity y rotation", 90f, easyNPC.getEntity().getYRot());
    assertPoseIsNotCustom(helper, modelData);
  }

  /** {@code /easy_npc position <uuid> root <x> <y> <z>} must set the root part position. */
  public static void assertPositionCommandAcceptsRoot(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    int result = executeModelCommand(helper, "position", easyNPC, "root 0 0.5 0");

    ModelDataCapable<?> modelData = easyNPC.getEasyNPCModelData();
    GameTestHelpers.assertEquals(helper, "Root position command result", 1, result);
    // Root position is read through the general part accessor with ModelPartType.ROOT, unlike
    // scale and rotation, which come from getModelRootData.
    GameTestHelpers.assertEquals(
        helper,
        "Root position",
        new CustomPosition(0f, 0.5f, 0f),
        modelData.getModelPartPosition(ModelPartType.ROOT));
    assertPoseIsNotCustom(helper, modelData);
  }

  /** Scaling a regular model part must switch the NPC to the custom pose. */
  public static void assertScaleCommandOnModelPartSetsCustomPose(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    // Same single-value form as the root scale test, so only the part name differs between the
    // two.
    int result = executeModelCommand(helper, "scale", easyNPC, "head 2");

    ModelDataCapable<?> modelData = easyNPC.getEasyNPCModelData();
    GameTestHelpers.assertEquals(helper, "Head scale command result", 1, result);
    GameTestHelpers.assertEquals(
        helper,
        "Head scale",
        new CustomScale(2f, 2f, 2f),
        modelData.getModelPartScale(ModelPartType.HEAD));
    // The head scale must switch the pose to CUSTOM, the opposite of the three root checks.
    GameTestHelpers.assertEquals(
        helper, "Model pose", de.sysanex.easynpc.data.model.ModelPose.CUSTOM, modelData.getModelPose());
  }
}
