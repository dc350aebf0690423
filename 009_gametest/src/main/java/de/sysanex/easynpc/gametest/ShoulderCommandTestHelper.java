/*
 * Exercises the easy_npc shoulder command and the shoulder handler on NPCs saved through the NPC
 * entity manager, next to players standing on the ground. The checks cover sitting down,
 * dismounting one or both shoulders with a remount cooldown, and whether another player may run
 * the command. They also cover the enable and disable switch that adds or removes the shoulder
 * objective, and a shoulder offset surviving a sit-and-dismount cycle. Shoulder state is read from
 * the player's left and right shoulder data and from the handler's lookup by NPC UUID. After a
 * dismount, the NPC is looked up again in the test level by UUID before its data is checked.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.api.handler.EasyNPCObjectiveHandler;
import de.sysanex.easynpc.api.handler.EasyNPCShoulderHandler;
import de.sysanex.easynpc.data.npc.ShoulderSide;
import de.sysanex.easynpc.data.objective.ObjectiveType;
import de.sysanex.easynpc.entity.LivingEntityManager;
import de.sysanex.easynpc.entity.NPCEntityManager;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ShoulderCommandTestHelper {

  private static final Vec3 NPC_POSITION = new Vec3(1.0D, 2.0D, 1.0D);
  /**
   * The player stands one block along x from the NPC, at the same height.
   */
  private static final Vec3 PLAYER_POSITION = new Vec3(2.0D, 2.0D, 1.0D);

  /**
   * Cooldown passed to the dismount command; the expected remount time is the game time at the
   * dismount plus these 20 ticks.
   */
  private static final int REMOUNT_COOLDOWN_TICKS = 20;

  private ShoulderCommandTestHelper() {}

  private static ServerPlayer mockGroundedPlayer(GameTestHelper helper, String playerName) {
    ServerPlayer serverPlayer = GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, playerName);
    // Sets the player's on-ground flag to true before any shoulder action is attempted.
    serverPlayer.m_6853_(true);
    return serverPlayer;
  }

  private static EasyNPC<?> mockStoredNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    // Unlike the objective checks, the NPC is saved through NPCEntityManager before use rather
    // than having its default data registered.
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  private static int executeConsoleCommand(GameTestHelper helper, String command) {
    return GameTestHelpers.executeCommand(
        helper, GameTestHelpers.consoleCommandSource(helper, NPC_POSITION), command);
  }

  private static boolean isOnLeftShoulder(ServerPlayer serverPlayer, UUID entityUUID) {
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    // An empty Optional or a different UUID both give false, so this checks the left shoulder
    // only.
    return shoulderUUID.isPresent() && shoulderUUID.get().equals(entityUUID);
  }

  public static void assertSitCommandPutsNPCOnShoulder(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder_sit");
    UUID entityUUID = easyNPC.getEntityUUID();

    // The player is addressed by its name; after sitting, the NPC is expected on the left
    // shoulder.
    int result =
        executeConsoleCommand(
            helper, "easy_npc shoulder sit " + entityUUID + " " + serverPlayer.m_6302_());
    GameTestHelpers.assertEquals(helper, "Shoulder sit command result", 1, result);

    GameTestHelpers.assertTrue(
        helper,
        "Left shoulder does not hold NPC " + entityUUID + " after the sit command",
        isOnLeftShoulder(serverPlayer, entityUUID));
    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " is not stored as sitting on a shoulder",
        EasyNPCShoulderHandler.isOnShoulder(entityUUID));
  }

  public static void assertDismountCommandUsesSideAndCooldown(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder_down");
    UUID entityUUID = easyNPC.getEntityUUID();

    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer));

    // Read before the command so the expected remount time can be derived, e.g. a game time of 100
    // gives 120; this assumes the command runs within the same tick.
    long dismountGameTime = helper.m_177100_().m_46467_();

    int result =
        executeConsoleCommand(
            helper,
            "easy_npc shoulder dismount "
                + serverPlayer.m_6302_()
                + " left "
                + REMOUNT_COOLDOWN_TICKS);
    GameTestHelpers.assertEquals(helper, "Shoulder dismount command result", 1, result);

    // With the side set the command should dismount the left shoulder and apply the given
    // cooldown.
    GameTestHelpers.assertTrue(
        helper,
        "Left shoulder still holds the NPC after the dismount command",
        serverPlayer.m_36331_().m_128456_());

    // The NPC is looked up again by UUID in the test level, and the cooldown is read from that
    // entity.
    EasyNPC<?> dismountedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(
        entityUUID, helper.m_177100_());
    GameTestHelpers.assertNotNull(
        helper, "Dismounted NPC " + entityUUID + " was not found in the world", dismountedNPC);
    GameTestHelpers.assertEquals(
        helper,
        "Dismount command ignores the remount cooldown",
        dismountGameTime + REMOUNT_COOLDOWN_TICKS,
        EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC));
  }

  public static void assertDismountCommandWithoutSideFreesBothShoulders(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> leftNPC = mockStoredNPC(helper, entityType);
    EasyNPC<?> rightNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder_both");

    // With &&, the second sit is skipped if the first fails; the second NPC is expected to take
    // the shoulder still free.
    GameTestHelpers.assertTrue(
        helper,
        "Two NPCs did not sit on both shoulders",
        EasyNPCShoulderHandler.sitOnShoulder(leftNPC, serverPlayer)
            && EasyNPCShoulderHandler.sitOnShoulder(rightNPC, serverPlayer));

    // No side argument is given, so both shoulders must end up empty.
    int result =
        executeConsoleCommand(
            helper, "easy_npc shoulder dismount " + serverPlayer.m_6302_());
    GameTestHelpers.assertEquals(helper, "Shoulder dismount command result", 1, result);

    GameTestHelpers.assertTrue(
        helper,
        "A shoulder still holds an NPC after the dismount command",
        serverPlayer.m_36331_().m_128456_() && serverPlayer.m_36332_().m_128456_());
  }

  public static void assertShoulderCommandOnlyControlsOwnPlayer(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer owner = mockGroundedPlayer(helper, "shoulder_owner");
    // This player is created in survival mode and is not grounded, and below it runs the command
    // from its own player source instead of the console.
    ServerPlayer otherPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "shoulder_other");
    UUID entityUUID = easyNPC.getEntityUUID();

    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, owner));

    // Another player executing the dismount command may not put NPCs down from the owner's
    // shoulder.
    int otherPlayerResult =
        GameTestHelpers.executeCommand(
            helper,
            GameTestHelpers.playerCommandSource(otherPlayer),
            "easy_npc shoulder dismount " + owner.m_6302_() + " left");
    // The command from the other player must return 0, and the owner's left shoulder must still
    // hold the NPC.
    GameTestHelpers.assertEquals(
        helper, "Dismount command of another player result", 0, otherPlayerResult);
    GameTestHelpers.assertTrue(
        helper,
        "Another player put NPC " + entityUUID + " down from the owner's shoulder",
        isOnLeftShoulder(owner, entityUUID));

    // The owner may query its own shoulder information.
    int ownerResult =
        GameTestHelpers.executeCommand(
            helper,
            GameTestHelpers.playerCommandSource(owner),
            "easy_npc shoulder info " + owner.m_6302_());
    GameTestHelpers.assertEquals(helper, "Shoulder info command of the owner result", 1, ownerResult);
  }

  public static void assertEnableCommandTogglesObjective(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);

    int enableResult =
        executeConsoleCommand(helper, "easy_npc shoulder enable " + easyNPC.getEntityUUID());
    GameTestHelpers.assertEquals(helper, "Shoulder enable command result", 1, enableResult);
    GameTestHelpers.assertTrue(
        helper,
        "Shoulder enable command did not add the shoulder objective",
        EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER));

    int disableResult =
        executeConsoleCommand(helper, "easy_npc shoulder disable " + easyNPC.getEntityUUID());
    GameTestHelpers.assertEquals(helper, "Shoulder disable command result", 1, disableResult);
    GameTestHelpers.assertTrue(
        helper,
        "Shoulder disable command did not remove the shoulder objective",
        !EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER));
  }

  private static Vec3 shoulderOffset(EasyNPC<?> easyNPC) {
    return easyNPC
        .getEasyNPCAttributeData()
        .getEntityAttributes()
        .getInteractionAttributes()
        .shoulderOffset();
  }

  public static void assertOffsetCommandTravelsOverShoulder(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder_offset");
    UUID entityUUID = easyNPC.getEntityUUID();

    // Each component is appended with Java's double-to-string conversion, giving the arguments
    // "0.1 -0.25 0.5".
    Vec3 testOffset = new Vec3(0.1D, -0.25D, 0.5D);
    int offsetResult =
        executeConsoleCommand(
            helper,
            "easy_npc shoulder offset "
                + entityUUID
                + " "
                + testOffset.f_82479_
                + " "
                + testOffset.f_82480_
                + " "
                + testOffset.f_82481_);
    GameTestHelpers.assertEquals(helper, "Shoulder offset command result", 1, offsetResult);

    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer));
    // The dismount goes through the handler directly, not the command, so only the offset
    // command's effect is under test.
    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " was not put down from the shoulder",
        EasyNPCShoulderHandler.dismount(serverPlayer));

    // The offset set before the ride has to be kept by the NPC put down from the shoulder.
    EasyNPC<?> dismountedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(
        entityUUID, helper.m_177100_());
    GameTestHelpers.assertNotNull(
        helper, "Dismounted NPC " + entityUUID + " was not found in the world", dismountedNPC);
    // The offset is compared by Vec3 equality against the exact values sent by the command.
    GameTestHelpers.assertEquals(
        helper, "Shoulder offset after a ride on the shoulder", testOffset,
        shoulderOffset(dismountedNPC));

    // The "reset" keyword must set the offset back to the zero vector, which is checked on the NPC
    // found after the dismount.
    int resetResult =
        executeConsoleCommand(helper, "easy_npc shoulder offset " + entityUUID + " reset");
    GameTestHelpers.assertEquals(helper, "Shoulder offset reset command result", 1, resetResult);
    GameTestHelpers.assertEquals(
        helper, "Shoulder offset after a reset", Vec3.f_82478_, shoulderOffset(dismountedNPC));
  }
}
