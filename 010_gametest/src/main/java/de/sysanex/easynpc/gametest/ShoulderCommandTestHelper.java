/*
 * Drives the "easy_npc shoulder" command with its sit, dismount, info, enable, disable and offset
 * forms, then checks the resulting state through EasyNPCShoulderHandler, EasyNPCObjectiveHandler
 * and the NPC's interaction attributes. Each public assertion builds its own fixtures: an NPC
 * mocked at NPC_POSITION and saved to NPC storage, and one or more players at PLAYER_POSITION.
 * Most commands run from the console; the ownership check runs them from player command sources
 * instead. Accepted commands are expected to return 1 and the rejected one 0. Where only
 * dismounting is under test, the NPC is first put on the shoulder with sitOnShoulder directly
 * rather than by command.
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

import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;

public class ShoulderCommandTestHelper {

  /**
   * NPC_POSITION is also the position of the console command source in executeConsoleCommand;
   * PLAYER_POSITION sits one block further along x (2.0 against 1.0).
   */
  private static final class_243 NPC_POSITION = new class_243(1.0, 2.0, 1.0);
  private static final class_243 PLAYER_POSITION = new class_243(2.0, 2.0, 1.0);
  /**
   * Passed as the last argument of the dismount command; the expected remount game time is the
   * game time read before the command plus this, e.g. 500 + 20 = 520.
   */
  private static final int REMOUNT_COOLDOWN_TICKS = 20;

  /**
   * Only static helpers, so no instances.
   */
  private ShoulderCommandTestHelper() {}

  /** Mocks a player that stands on the ground. */
  private static class_3222 mockGroundedPlayer(class_4516 helper, String playerName) {
    class_3222 serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, playerName);
    serverPlayer.method_24830(true);
    return serverPlayer;
  }

  /** Mocks an NPC and saves it to the NPC storage. */
  private static EasyNPC<?> mockStoredNPC(class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    // Every public assertion uses this instead of mockEasyNPC alone, so each NPC is saved in
    // NPCEntityManager before any command or sitOnShoulder call refers to it by UUID.
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  /**
   * Returns the command's integer result as reported by GameTestHelpers; callers compare it with 1
   * for an accepted command.
   */
  private static int executeConsoleCommand(class_4516 helper, String command) {
    return GameTestHelpers.executeCommand(
        helper, GameTestHelpers.consoleCommandSource(helper, NPC_POSITION), command);
  }

  /**
   * False both when the left shoulder holds nothing (empty Optional) and when it holds an NPC with
   * a different UUID.
   */
  private static boolean isOnLeftShoulder(class_3222 serverPlayer, UUID entityUUID) {
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    return shoulderUUID.isPresent() && shoulderUUID.get().equals(entityUUID);
  }

  /**
   * Checks both sides of the sit: the player's left shoulder slot must name the NPC, and the
   * shoulder handler must also record the NPC as being on a shoulder.
   */
  public static void assertSitCommandPutsNPCOnShoulder(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder_sit");
    UUID entityUUID = easyNPC.getEntityUUID();

    int result =
        executeConsoleCommand(
            helper, "easy_npc shoulder sit " + entityUUID + " " + serverPlayer.method_5820());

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

  /**
   * Mounts the NPC through the handler, then dismounts it by command naming the player, the side
   * "left" and a cooldown of REMOUNT_COOLDOWN_TICKS. It expects the left slot to be empty, the NPC
   * to be findable in the world again, and its remount time to equal the captured game time plus
   * the cooldown.
   */
  public static void assertDismountCommandUsesSideAndCooldown(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder_down");
    UUID entityUUID = easyNPC.getEntityUUID();

    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer));

    // Read right before the command, which runs within the same tick, so adding
    // REMOUNT_COOLDOWN_TICKS gives the exact expected value.
    long dismountGameTime = helper.method_35943().method_75260();
    int result =
        executeConsoleCommand(
            helper,
            "easy_npc shoulder dismount "
                + serverPlayer.method_5820()
                + " left "
                + REMOUNT_COOLDOWN_TICKS);

    GameTestHelpers.assertEquals(helper, "Shoulder dismount command result", 1, result);

    GameTestHelpers.assertTrue(
        helper,
        "Left shoulder still holds the NPC after the dismount command",
        serverPlayer.method_74074().method_33133());
    // Looked up in the world by UUID rather than reusing easyNPC, so the cooldown is read from
    // whichever entity the dismount left in the world. A null result fails the test before the
    // cooldown comparison.
    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943());
    GameTestHelpers.assertNotNull(
        helper, "Dismounted NPC " + entityUUID + " was not found in the world", dismountedNPC);
    GameTestHelpers.assertEquals(
        helper,
        "Dismount command ignores the remount cooldown",
        dismountGameTime + REMOUNT_COOLDOWN_TICKS,
        EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC));
  }

  /**
   * Fills both shoulders with two NPCs, then dismounts with only the player name and no side; both
   * shoulder slots must be empty afterwards.
   */
  public static void assertDismountCommandWithoutSideFreesBothShoulders(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> leftNPC = mockStoredNPC(helper, entityType);
    EasyNPC<?> rightNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder_both");

    // The && short-circuits, so if the first sit fails the second is never attempted and the test
    // fails with this one message.
    GameTestHelpers.assertTrue(
        helper,
        "Two NPCs did not sit on both shoulders",
        EasyNPCShoulderHandler.sitOnShoulder(leftNPC, serverPlayer)
            && EasyNPCShoulderHandler.sitOnShoulder(rightNPC, serverPlayer));

    int result =
        executeConsoleCommand(
            helper, "easy_npc shoulder dismount " + serverPlayer.method_5820());

    GameTestHelpers.assertEquals(helper, "Shoulder dismount command result", 1, result);

    GameTestHelpers.assertTrue(
        helper,
        "A shoulder still holds an NPC after the dismount command",
        serverPlayer.method_74074().method_33133()
            && serverPlayer.method_74075().method_33133());
  }

  /**
   * A second player, mocked in survival mode and not through mockGroundedPlayer, tries to dismount
   * the owner's left shoulder from its own command source. That must return 0 and leave the NPC in
   * place. The owner's own info query must then return 1.
   */
  public static void assertShoulderCommandOnlyControlsOwnPlayer(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 owner = mockGroundedPlayer(helper, "shoulder_owner");
    class_3222 otherPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "shoulder_other");
    UUID entityUUID = easyNPC.getEntityUUID();

    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, owner));

    // A player command source is used here, not the console, because the rule under test concerns
    // one player naming another.
    int otherPlayerResult =
        GameTestHelpers.executeCommand(
            helper,
            GameTestHelpers.playerCommandSource(otherPlayer),
            "easy_npc shoulder dismount " + owner.method_5820() + " left");
    GameTestHelpers.assertEquals(
        helper, "Dismount command of another player result", 0, otherPlayerResult);

    GameTestHelpers.assertTrue(
        helper,
        "Another player put NPC " + entityUUID + " down from the owner's shoulder",
        isOnLeftShoulder(owner, entityUUID));

    // The owner's successful info query shows that the earlier 0 came from targeting another
    // player, and not from player command sources being refused in general.
    int ownerResult =
        GameTestHelpers.executeCommand(
            helper,
            GameTestHelpers.playerCommandSource(owner),
            "easy_npc shoulder info " + owner.method_5820());
    GameTestHelpers.assertEquals(helper, "Shoulder info command of the owner result", 1, ownerResult);
  }

  /**
   * Enable runs before disable, so disable is tested on an NPC that really holds the
   * SIT_ON_OWNER_SHOULDER objective, not on one that never had it.
   */
  public static void assertEnableCommandTogglesObjective(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);

    int enableResult = executeConsoleCommand(helper, "easy_npc shoulder enable " + easyNPC.getEntityUUID());
    GameTestHelpers.assertEquals(helper, "Shoulder enable command result", 1, enableResult);
    GameTestHelpers.assertTrue(
        helper,
        "Shoulder enable command did not add the shoulder objective",
        EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER));

    int disableResult = executeConsoleCommand(helper, "easy_npc shoulder disable " + easyNPC.getEntityUUID());
    GameTestHelpers.assertEquals(helper, "Shoulder disable command result", 1, disableResult);
    GameTestHelpers.assertTrue(
        helper,
        "Shoulder disable command did not remove the shoulder objective",
        !EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER));
  }

  /**
   * Reads the offset through the attribute data chain on each call, so it reflects the NPC's
   * current attribute value.
   */
  private static class_243 shoulderOffset(EasyNPC<?> easyNPC) {
    return easyNPC
        .getEasyNPCAttributeData()
        .getEntityAttributes()
        .getInteractionAttributes()
        .shoulderOffset();
  }

  /**
   * Sets the offset before any ride, then mounts and dismounts the NPC. It reads the offset from
   * the NPC found in the world to confirm the value survived the ride, then resets it by command
   * and checks it again.
   */
  public static void assertOffsetCommandTravelsOverShoulder(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder_offset");
    UUID entityUUID = easyNPC.getEntityUUID();

    int offsetResult =
        executeConsoleCommand(helper, "easy_npc shoulder offset " + entityUUID + " 0.1 -0.25 0.5");
    GameTestHelpers.assertEquals(helper, "Shoulder offset command result", 1, offsetResult);

    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer));
    // Dismounts through the handler, not by command, so only the offset command's effect is under
    // test here.
    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " was not put down from the shoulder",
        EasyNPCShoulderHandler.dismount(serverPlayer));

    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943());
    GameTestHelpers.assertNotNull(
        helper, "Dismounted NPC " + entityUUID + " was not found in the world", dismountedNPC);
    GameTestHelpers.assertEquals(
        helper,
        "Shoulder offset after a ride on the shoulder",
        new class_243(0.1, -0.25, 0.5),
        shoulderOffset(dismountedNPC));

    // "reset" replaces the three numbers; the expected value is class_243.field_1353, read from
    // the same dismountedNPC reference.
    int resetResult = executeConsoleCommand(helper, "easy_npc shoulder offset " + entityUUID + " reset");
    GameTestHelpers.assertEquals(helper, "Shoulder offset reset command result", 1, resetResult);
    GameTestHelpers.assertEquals(
        helper,
        "Shoulder offset after a reset",
        class_243.field_1353,
        shoulderOffset(dismountedNPC));
  }
}
