package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.api.handler.EasyNPCEntityHandler;
import de.sysanex.easynpc.api.handler.EasyNPCShoulderHandler;
import de.sysanex.easynpc.data.npc.NPCRemovalReason;
import de.sysanex.easynpc.data.npc.ShoulderSide;
import de.sysanex.easynpc.entity.LivingEntityManager;
import de.sysanex.easynpc.entity.NPCEntityManager;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Game test coverage for the /easy_npc respawn and /easy_npc revive commands.
 *
 * <p>The NPCs used here are mocked and saved into the NPC entity storage before the commands run.
 */
public class NPCLifecycleCommandTestHelper {

  /**
   * The player stands one block beside the NPC along x, so a player-issued command runs next to
   * the NPC.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1, 2, 1);
  private static final Vec3 PLAYER_POSITION = new Vec3(2, 2, 1);

  /** Maximum squared distance accepted between the requested and the revived position. */
  private static final double POSITION_TOLERANCE = 1.0E-6D;

  private NPCLifecycleCommandTestHelper() {}

  /**
   * The NPC is saved to the NPC entity storage first, so the spawn, respawn and revive commands
   * can find it by UUID.
   */
  private static EasyNPC<?> mockStoredNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  /**
   * Only the UUID is returned, and the revive tests look the NPC up again by it. The helper fails
   * the test if despawn returns false.
   */
  private static UUID despawnAsKilled(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    GameTestHelpers.assertTrue(
        helper,
        "Failed to remove the NPC as killed",
        EasyNPCEntityHandler.despawn(easyNPC, NPCRemovalReason.KILLED));
    return easyNPC.getEntityUUID();
  }

  /**
   * Runs from the console, placed at NPC_POSITION. The tests expect a return value of 1 for an
   * accepted command and 0 for a rejected one.
   */
  private static int executeConsoleCommand(GameTestHelper helper, String command) {
    return GameTestHelpers.executeCommand(
        helper, GameTestHelpers.consoleCommandSource(helper, NPC_POSITION), command);
  }

  /**
   * Null means no loaded server NPC has this UUID. The tests use that to tell whether the NPC is
   * back in the world.
   */
  private static EasyNPC<?> getLoadedNPC(GameTestHelper helper, java.util.UUID entityUUID) {
    return LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.getLevel());
  }

  /**
   * Respawn must succeed, remove the old entity, and leave a different instance with the same UUID
   * in the world.
   */
  public static void assertRespawnCommandReplacesNPC(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    java.util.UUID entityUUID = easyNPC.getEntityUUID();

    int result = executeConsoleCommand(helper, "easy_npc respawn " + entityUUID);
    GameTestHelpers.assertEquals(helper, "Respawn command result", 1, result);

    // Respawn must discard the old instance ...
    GameTestHelpers.assertTrue(
        helper, "Respawned NPC was not removed", easyNPC.getEntity().isRemoved());
    // ... and spawn a fresh instance of the same NPC.
    EasyNPC<?> respawnedNPC = getLoadedNPC(helper, entityUUID);
    GameTestHelpers.assertNotNull(
        helper, "Respawned NPC " + entityUUID + " was not found in the world", respawnedNPC);
    // This compares by identity: the UUID stays the same, so only a new object shows that the NPC
    // was replaced.
    GameTestHelpers.assertTrue(
        helper, "Respawn command kept the old NPC instance", respawnedNPC != easyNPC);
  }

  /**
   * A killed NPC must be refused by spawn, which returns 0, but accepted by revive.
   */
  public static void assertReviveCommandRevivesKilledNPC(
      GameTestHelper helper, EntityType<?> entityType) {
    java.util.UUID entityUUID = despawnAsKilled(helper, entityType);

    // A killed NPC must not be spawned ...
    int spawnResult = executeConsoleCommand(helper, "easy_npc spawn " + entityUUID);
    GameTestHelpers.assertEquals(helper, "Spawn command result for a killed NPC", 0, spawnResult);

    // ... but revive brings it back.
    int reviveResult = executeConsoleCommand(helper, "easy_npc revive " + entityUUID);
    GameTestHelpers.assertEquals(helper, "Revive command result", 1, reviveResult);
    GameTestHelpers.assertNotNull(
        helper, "Revived NPC " + entityUUID + " was not found in the world", getLoadedNPC(helper, entityUUID));
  }

  public static void assertReviveCommandUsesGivenPosition(
      GameTestHelper helper, EntityType<?> entityType) {
    java.util.UUID entityUUID = despawnAsKilled(helper, entityType);
    // The command takes world coordinates, so the structure-relative point is made absolute. It
    // lies at block centres in x and z.
    Vec3 revivePosition = helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D));

    // Each coordinate is rounded to three decimals, an error of at most 0.0005 per axis. Over
    // three axes that is at most 3 × 0.0005² = 7.5E-7, which stays within POSITION_TOLERANCE.
    int result =
        executeConsoleCommand(
            helper,
            String.format(
                Locale.ROOT,
                "easy_npc revive %s %.3f %.3f %.3f",
                entityUUID,
                revivePosition.x,
                revivePosition.y,
                revivePosition.z));
    GameTestHelpers.assertEquals(helper, "Revive command result", 1, result);

    EasyNPC<?> revivedNPC = getLoadedNPC(helper, entityUUID);
    GameTestHelpers.assertNotNull(
        helper, "Revived NPC " + entityUUID + " was not found in the world", revivedNPC);
    Vec3 revivedPosition = revivedNPC.getEntity().position();
    GameTestHelpers.assertTrue(
        helper,
        "Revived NPC is at " + revivedPosition + " instead of " + revivePosition,
        revivedPosition.distanceToSqr(revivePosition) <= POSITION_TOLERANCE);
  }

  /**
   * The player is never made owner of the NPC. The revive must return 0 and leave the NPC absent
   * from the world.
   */
  public static void assertReviveCommandRequiresAccess(
      GameTestHelper helper, EntityType<?> entityType) {
    java.util.UUID entityUUID = despawnAsKilled(helper, entityType);
    ServerPlayer serverPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "revive_stranger");

    int result =
        GameTestHelpers.executeCommand(
            helper, GameTestHelpers.playerCommandSource(serverPlayer), "easy_npc revive " + entityUUID);
    GameTestHelpers.assertEquals(helper, "Revive command result of a stranger", 0, result);

    GameTestHelpers.assertTrue(
        helper,
        "A stranger revived NPC " + entityUUID,
        getLoadedNPC(helper, entityUUID) == null);
  }

  /**
   * This NPC is alive on a shoulder, not killed. Revive must return 0 and leave it seated.
   */
  public static void assertReviveCommandRejectsNPCOnShoulder(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, "revive_shoulder");
    serverPlayer.setOnGround(true);
    java.util.UUID entityUUID = easyNPC.getEntityUUID();

    // Seat the NPC on the player's shoulder.
    GameTestHelpers.assertTrue(
        helper,
        "NPC " + entityUUID + " did not sit on the shoulder",
        EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer));

    int result = executeConsoleCommand(helper, "easy_npc revive " + entityUUID);
    GameTestHelpers.assertEquals(helper, "Revive command result for an NPC on a shoulder", 0, result);

    // An invalid revive must not take the NPC from its shoulder.
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    GameTestHelpers.assertTrue(
        helper,
        "Revive command took NPC " + entityUUID + " from the shoulder",
        shoulderUUID.isPresent() && shoulderUUID.get().equals(entityUUID));
  }
}
