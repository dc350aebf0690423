package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.api.event.EasyNPCEventRegistry;
import de.sysanex.easynpc.api.event.ShoulderEventListener;
import de.sysanex.easynpc.api.handler.EasyNPCAttributeHandler;
import de.sysanex.easynpc.api.handler.EasyNPCEntityHandler;
import de.sysanex.easynpc.api.handler.EasyNPCObjectiveHandler;
import de.sysanex.easynpc.api.handler.EasyNPCShoulderHandler;
import de.sysanex.easynpc.data.attribute.InteractionAttributeType;
import de.sysanex.easynpc.data.npc.NPCRemovalReason;
import de.sysanex.easynpc.data.npc.ShoulderSide;
import de.sysanex.easynpc.data.objective.ObjectiveDataEntry;
import de.sysanex.easynpc.data.objective.ObjectiveType;
import de.sysanex.easynpc.entity.LivingEntityManager;
import de.sysanex.easynpc.entity.NPCEntityManager;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.ai.goal.SitOnOwnerShoulderGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers which verify the shoulder-sitting rules of {@link EasyNPCShoulderHandler}: both
 * shoulders of a player, what happens when an NPC is dismounted, the shoulder objective and its
 * goal.
 */
public class ShoulderTestHelper {

  /** Remount cooldown in ticks which is used when the test NPCs are dismounted. */
  public static final int REMOUNT_COOLDOWN_TICKS = 20;

  /**
   * Timeout in ticks for the test which checks that the shoulder goal stops without progress
   * ({@link #assertShoulderGoalStopsWithoutProgress}).
   */
  public static final int NO_PROGRESS_TEST_TIMEOUT_TICKS = 200;

  /** Objective cooldown used by the shoulder goal tests. */
  private static final int OBJECTIVE_COOLDOWN_TICKS = 40;

  /** Delay in ticks after which vanilla may release the shoulder entities of a player. */
  private static final int VANILLA_SHOULDER_RELEASE_DELAY_TICKS = 25;

  /** Tick count just past the default cooldown of the shoulder goal. */
  private static final int TICK_COUNT_AFTER_DEFAULT_COOLDOWN = 101;

  /** Maximum distance of the max-distance tests in blocks. */
  private static final float MAX_DISTANCE = 4.0F;

  /** Maximum difference in blocks at which an NPC counts as dismounted at the player height. */
  private static final double POSITION_TOLERANCE = 1.0E-06;

  /**
   * Keys under which saved entity data holds the entity type id and the entity UUID.
   */
  private static final String ENTITY_ID_TAG = "id";
  private static final String ENTITY_UUID_TAG = "UUID";

  /**
   * Only static helpers, so no instances.
   */
  private ShoulderTestHelper() {}

  /** Player which stands on the ground. */
  private static ServerPlayer mockGroundedPlayer(GameTestHelper gameTestHelper,
      String playerName) {
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(gameTestHelper, new Vec3(2.0, 2.0, 1.0), playerName);
    // Shoulder mounting is tested on players on the ground. Vanilla setEntityOnShoulder refuses an
    // entity while the player is not on the ground.
    serverPlayer.setOnGround(true);
    return serverPlayer;
  }

  /** NPC which is stored in the NPC data of the server. */
  private static EasyNPC<?> mockStoredNPC(GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC =
        GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, new Vec3(1.0, 2.0, 1.0));
    // Saving the NPC makes removal reasons and shoulder state available through NPCEntityManager.
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  /** Removal reason which is currently stored for an NPC. */
  private static Optional<NPCRemovalReason> getStoredRemovalReason(UUID entityUUID) {
    // Empty when the NPC is not stored.
    return NPCEntityManager.getNPC(entityUUID)
        .map(savedNPCEntityEntry -> savedNPCEntityEntry.metadata().removalReason());
  }

  /** Sitting on a shoulder must take the NPC out of the world and store it as on the shoulder. */
  public static void assertSitOnShoulderStoresNPC(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(gameTestHelper, "shoulder-sit-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper
          .fail("NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }

    if (!easyNPC.getEntity().isRemoved()) {
      gameTestHelper.fail("NPC is still in the world while it sits on the shoulder");
      return;
    }

    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    // Fails when the shoulder is empty as well as when it holds another NPC.
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      gameTestHelper.fail("Left shoulder holds " + shoulderUUID + " instead of NPC " + entityUUID);
      return;
    }

    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    // An NPC missing from the stored data gives an empty Optional and fails here as well.
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.ON_SHOULDER) {
      gameTestHelper
          .fail("NPC on the shoulder is stored with the removal reason " + removalReason);
      return;
    }

    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      gameTestHelper.fail("NPC " + entityUUID + " is not reported as sitting on a shoulder");
      return;
    }

    // Spawning the stored NPC again has to fail while it sits on a shoulder, or it would exist
    // twice.
    if (EasyNPCEntityHandler.spawn(entityUUID, gameTestHelper.getLevel())) {
      gameTestHelper.fail("NPC on the shoulder was spawned a second time");
    }
  }

  /**
   * A second NPC must take the right shoulder, a third NPC must be rejected while both
   * shoulders are taken.
   */
  public static void assertSecondNPCUsesRightShoulder(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> leftNPC = mockStoredNPC(gameTestHelper, entityType);
    EasyNPC<?> rightNPC = mockStoredNPC(gameTestHelper, entityType);
    EasyNPC<?> thirdNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(gameTestHelper, "shoulder-both-player");

    if (!EasyNPCShoulderHandler.sitOnShoulder(leftNPC, serverPlayer)
        || !EasyNPCShoulderHandler.sitOnShoulder(rightNPC, serverPlayer)) {
      gameTestHelper.fail("Two NPCs did not sit on both shoulders");
      return;
    }

    Optional<UUID> rightUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.RIGHT);
    if (rightUUID.isEmpty() || !rightUUID.get().equals(rightNPC.getEntityUUID())) {
      gameTestHelper
          .fail("Right shoulder holds " + rightUUID + " instead of the second NPC");
      return;
    }

    // Rejection must also leave the third NPC in the world, not just return false.
    if (EasyNPCShoulderHandler.sitOnShoulder(thirdNPC, serverPlayer)
        || thirdNPC.getEntity().isRemoved()) {
      gameTestHelper.fail("A third NPC sat on a player whose shoulders are both taken");
    }
  }

  /**
   * Dismounting must put the NPC back into the world, reset its stored removal reason and fire
   * the dismount event.
   */
  public static void assertDismountRespawnsNPC(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(gameTestHelper, "shoulder-dismount-player");
    UUID entityUUID = easyNPC.getEntityUUID();
    // The anonymous listener can only write into an effectively final holder. The reference stays
    // null until a dismount event arrives.
    AtomicReference<UUID> dismountedUUID = new AtomicReference<>();
    ShoulderEventListener shoulderEventListener = new ShoulderEventListener() {
      @Override
      public void onShoulderMounted(EasyNPC<?> mountedNPC, Player player,
          ShoulderSide shoulderSide) {}

      @Override
      public void onShoulderDismounted(EasyNPC<?> dismountedNPC) {
        dismountedUUID.set(dismountedNPC.getEntityUUID());
      }
    };

    EasyNPCEventRegistry.registerShoulderEventListener(shoulderEventListener);
    // Unregistering on cleanup keeps this listener from firing during later tests.
    GameTestHelpers.addCleanup(gameTestHelper,
        () -> EasyNPCEventRegistry.unregisterShoulderEventListener(shoulderEventListener));

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      gameTestHelper.fail("NPC " + entityUUID + " was not dismounted from the left shoulder");
      return;
    }

    // An empty tag means nothing sits on that shoulder.
    if (!serverPlayer.getShoulderEntityLeft().isEmpty()) {
      gameTestHelper.fail("Left shoulder still holds the NPC after the dismount");
      return;
    }

    EasyNPC<?> spawnedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.getLevel());
    if (spawnedNPC == null) {
      gameTestHelper.fail("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    // After the dismount the stored removal reason has to be reset to NONE, not just dropped. An
    // empty result also counts as failure.
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.NONE) {
      gameTestHelper.fail(
          "Dismounted NPC still uses the removal reason " + removalReason);
      return;
    }

    if (!entityUUID.equals(dismountedUUID.get())) {
      gameTestHelper.fail("Dismount event was not fired for NPC " + entityUUID);
    }
  }

  /** A small NPC must fit on a shoulder, a large NPC must not. */
  public static void assertShoulderSizeLimit(GameTestHelper gameTestHelper,
      EntityType<?> smallEntityType, EntityType<?> largeEntityType) {
    EasyNPC<?> smallNPC = mockStoredNPC(gameTestHelper, smallEntityType);
    EasyNPC<?> largeNPC = mockStoredNPC(gameTestHelper, largeEntityType);

    if (!SitOnOwnerShoulderGoal.fitsOnShoulder(smallNPC.getEntity())) {
      gameTestHelper.fail("Small NPC " + smallEntityType + " does not fit on a shoulder");
      return;
    }

    if (SitOnOwnerShoulderGoal.fitsOnShoulder(largeNPC.getEntity())) {
      gameTestHelper.fail("Large NPC " + largeEntityType + " fits on a shoulder");
    }
  }

  /** Enabling the interaction attribute must add the objective, disabling it must remove it. */
  public static void assertAttributeTogglesObjective(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);

    EasyNPCAttributeHandler.setInteractionAttribute(easyNPC,
        InteractionAttributeType.CAN_SIT_ON_SHOULDER, true);
    if (!EasyNPCObjectiveHandler.hasObjective(easyNPC,
        ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      gameTestHelper.fail("Enabling \"Sit on Shoulder\" did not add the shoulder objective");
      return;
    }

    EasyNPCAttributeHandler.setInteractionAttribute(easyNPC,
        InteractionAttributeType.CAN_SIT_ON_SHOULDER, false);
    if (EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      gameTestHelper.fail("Disabling \"Sit on Shoulder\" did not remove the shoulder objective");
    }
  }

  /**
   * If the entity UUID is taken by another entity, the dismount must fail and the NPC must stay
   * on the shoulder.
   */
  public static void assertDismountKeepsNPCWhenUUIDTaken(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-taken-uuid-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Sitting down removed the NPC from the world, so its UUID is free for the pig. addFreshEntity
    // is expected to accept the pig under that UUID.
    Mob pig = (Mob) EntityType.PIG.create(gameTestHelper.getLevel());
    pig.setUUID(entityUUID);
    // Without AI the pig stays at its position for the whole test.
    pig.setNoAi(true);
    pig.setPos(gameTestHelper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    if (!gameTestHelper.getLevel().addFreshEntity(pig)) {
      gameTestHelper.fail("Unable to occupy the UUID " + entityUUID + " with another entity");
      return;
    }
    // Cleanup is registered only after the pig was actually added to the level.
    GameTestHelpers.addCleanup(gameTestHelper, pig::discard);

    if (EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      gameTestHelper.fail("Dismount succeeded although the UUID " + entityUUID + " is taken");
      return;
    }

    assertStillOnLeftShoulder(gameTestHelper, serverPlayer, entityUUID);
  }

  /**
   * If no position around the player fits the entity size, the dismount must fail and the
   * NPC must stay on the shoulder.
   */
  public static void assertDismountKeepsNPCWhenBlocked(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Block every possible dismount position around the player.
    gameTestHelper.setBlock(new BlockPos(1, 2, 1), Blocks.STONE);
    gameTestHelper.setBlock(new BlockPos(1, 3, 1), Blocks.STONE);

    if (EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      gameTestHelper.fail("Dismount succeeded although every dismount position is blocked");
      return;
    }

    // A failed dismount must not leave the NPC in the world as well as on the shoulder.
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID,
        gameTestHelper.getLevel()) != null) {
      gameTestHelper.fail("NPC " + entityUUID + " was put into a blocked position");
      return;
    }

    assertStillOnLeftShoulder(gameTestHelper, serverPlayer, entityUUID);
  }

  /** Below a low ceiling the NPC must be put down at the height of the player. */
  public static void assertDismountFallsBackToPlayerPosition(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-low-ceiling-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Low ceiling above the player.
    gameTestHelper.setBlock(new BlockPos(1, 3, 1), Blocks.STONE);

    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      gameTestHelper.fail("NPC " + entityUUID + " was not dismounted below a low ceiling");
      return;
    }

    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.getLevel());
    if (dismountedNPC == null) {
      gameTestHelper.fail("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    double dismountedY = dismountedNPC.getEntity().getY();
    // The tolerance of 1.0E-06 only allows for floating point error, so any real height offset
    // fails.
    if (Math.abs(dismountedY - serverPlayer.getY()) > POSITION_TOLERANCE) {
      gameTestHelper.fail("NPC was put down at y=" + dismountedY + " instead of the player y="
          + serverPlayer.getY());
    }
  }

  /**
   * After the owner has dismounted the NPC, the NPC must not immediately want to sit on the
   * shoulder again, even if the objective would otherwise allow it.
   */
  public static void assertOwnerDismountBlocksRemount(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(gameTestHelper, "shoulder-remount-player");
    // An owner is needed for the shoulder goal to have a player to sit on. The reload test skips
    // this because it only compares stored game times.
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(serverPlayer.getUUID());
    Optional<EasyNPC<?>> dismountedNPC =
        sitAndDismountWithCooldown(gameTestHelper, easyNPC, serverPlayer);
    // The helper has already reported the failure, so this only returns.
    if (dismountedNPC.isEmpty()) {
      return;
    }
    // Preparation runs on the NPC returned after the dismount, not the original instance, because
    // the goal is built on the dismounted NPC.
    prepareForShoulderGoal(dismountedNPC.get());
    SitOnOwnerShoulderGoal sitOnOwnerShoulderGoal =
        new SitOnOwnerShoulderGoal(dismountedNPC.get(),
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setCooldownTicks(0));
    if (sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC wants to sit on the shoulder again during the remount cooldown");
      return;
    }

    // Check again right after the remount cooldown is over.
    gameTestHelper.runAfterDelay(REMOUNT_COOLDOWN_TICKS + 1L, () -> {
      if (!sitOnOwnerShoulderGoal.canUse()) {
        gameTestHelper
            .fail("NPC does not want to sit on the shoulder after the remount cooldown");
        return;
      }
      // The check runs in a delayed task, so success is reported from inside it rather than when
      // this method returns.
      gameTestHelper.succeed();
    });
  }

  /** The remount cooldown must survive saving and loading the NPC. */
  public static void assertRemountCooldownSurvivesReload(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(gameTestHelper, "shoulder-reload-player");
    Optional<EasyNPC<?>> dismountedNPC =
        sitAndDismountWithCooldown(gameTestHelper, easyNPC, serverPlayer);
    if (dismountedNPC.isEmpty()) {
      return;
    }

    CompoundTag entityTag = new CompoundTag();
    // Save and create go through a CompoundTag, as the world does when storing and loading an
    // entity. Only data written into the tag can carry the remount time over.
    dismountedNPC.get().getEntity().save(entityTag);
    Optional<Entity> reloadedEntity = EntityType.create(entityTag, gameTestHelper.getLevel());
    if (reloadedEntity.isEmpty() || !(reloadedEntity.get() instanceof EasyNPC<?> reloadedNPC)) {
      gameTestHelper.fail("Dismounted NPC could not be loaded from its saved data");
      return;
    }

    // The original NPC's value is compared as it stands, since sitAndDismountWithCooldown already
    // checked it equals dismount time plus 20. A reload that drops or shifts it shows up as a
    // mismatch.
    long expectedRemountAllowedGameTime =
        EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC.get());
    long reloadedRemountAllowedGameTime =
        EasyNPCShoulderHandler.getRemountAllowedGameTime(reloadedNPC);
    if (reloadedRemountAllowedGameTime != expectedRemountAllowedGameTime) {
      gameTestHelper.fail("Reloaded NPC may remount at " + reloadedRemountAllowedGameTime
          + " instead of " + expectedRemountAllowedGameTime);
    }
  }

  /** The cooldown of the shoulder objective must be honored. */
  public static void assertShoulderCooldownFromObjective(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-objective-cooldown-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, serverPlayer);
    SitOnOwnerShoulderGoal sitOnOwnerShoulderGoal =
        new SitOnOwnerShoulderGoal(easyNPC, new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
            .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    // The cooldown is strict. With a cooldown of 40 the goal must refuse at tick count 40 and
    // accept at 41.
    easyNPC.getMob().tickCount = OBJECTIVE_COOLDOWN_TICKS;
    if (sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC wants to sit on the shoulder before the objective cooldown elapsed");
      return;
    }

    easyNPC.getMob().tickCount = OBJECTIVE_COOLDOWN_TICKS + 1;
    if (!sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC does not want to sit on the shoulder after the objective cooldown");
    }
  }

  /**
   * An NPC must neither start to approach an owner beyond the max distance of its shoulder
   * objective nor keep approaching an owner who moved beyond it.
   */
  public static void assertShoulderGoalRespectsMaxDistance(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-max-distance-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, serverPlayer);
    SitOnOwnerShoulderGoal sitOnOwnerShoulderGoal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setStartDistance(MAX_DISTANCE)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));
    Vec3 nearPosition = serverPlayer.position();
    // The far position is 5 blocks along x, one block past the max distance of 4.
    Vec3 farPosition = nearPosition.add(MAX_DISTANCE + 1.0D, 0.0D, 0.0D);

    serverPlayer.setPos(farPosition);
    if (sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC starts to chase an owner beyond its max distance");
      return;
    }

    serverPlayer.setPos(nearPosition);
    if (!sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC does not start to chase an owner within its max distance");
      return;
    }
    // The goal has to be started so canContinueToUse judges a running chase and not an idle goal.
    sitOnOwnerShoulderGoal.start();

    // The owner moves away while the NPC is already approaching. The NPC must give up the
    // chase.
    serverPlayer.setPos(farPosition);
    // The owner moves while the goal is running, so this checks abort during a chase and not the
    // start condition.
    if (sitOnOwnerShoulderGoal.canContinueToUse()) {
      gameTestHelper.fail("NPC keeps chasing an owner who moved beyond its max distance");
      return;
    }

    // Once the goal stops, the cooldown keeps the chase from restarting next to the owner.
    sitOnOwnerShoulderGoal.stop();
    serverPlayer.setPos(nearPosition);
    if (sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC chases its owner again before the cooldown of the aborted chase");
    }
  }

  /**
   * An NPC which makes no progress towards its owner must eventually stop chasing and begin
   * its cooldown.
   */
  public static void assertShoulderGoalStopsWithoutProgress(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-no-progress-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, serverPlayer);
    SitOnOwnerShoulderGoal sitOnOwnerShoulderGoal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    // The NPC has no AI, so it makes no progress towards its owner.
    if (!sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC does not start to chase its owner");
      return;
    }
    sitOnOwnerShoulderGoal.start();

    // The chase must still run before the progress timeout and must have stopped after it.
    gameTestHelper.runAfterDelay(50L, () -> {
      // This task only reports failure. Success comes from the later task, so the test cannot end
      // before the stop is checked.
      if (!sitOnOwnerShoulderGoal.canContinueToUse()) {
        gameTestHelper.fail("NPC gave up the chase before the progress timeout");
      }
    });
    gameTestHelper.runAfterDelay(101L, () -> {
      if (sitOnOwnerShoulderGoal.canContinueToUse()) {
        gameTestHelper.fail("NPC keeps chasing its owner without getting closer");
        return;
      }

      // Once the goal stops, the cooldown keeps the chase from restarting next to the owner.
      sitOnOwnerShoulderGoal.stop();
      if (sitOnOwnerShoulderGoal.canUse()) {
        gameTestHelper
            .fail("NPC chases its owner again before the cooldown of the aborted chase");
        return;
      }
      gameTestHelper.succeed();
    });
  }

  /**
   * With "only out of combat" an NPC must not sit on the shoulder of an owner who is fighting;
   * without it the NPC may.
   */
  public static void assertShoulderGoalWaitsOutOfCombat(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    ServerPlayer serverPlayer = mockCenteredPlayer(gameTestHelper, "shoulder-combat-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, serverPlayer);
    // Without AI the zombie neither moves nor fights, so only the recorded hurt and attack state
    // takes part in the check.
    Mob attacker = (Mob) GameTestHelpers.spawnEntityType(gameTestHelper, EntityType.ZOMBIE);
    attacker.setNoAi(true);
    attacker.setPos(gameTestHelper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    ObjectiveDataEntry outOfCombatObjective =
        new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setOnlyOutOfCombat(true);
    SitOnOwnerShoulderGoal sitOnOwnerShoulderGoal =
        new SitOnOwnerShoulderGoal(easyNPC, outOfCombatObjective);
    SitOnOwnerShoulderGoal defaultShoulderGoal = new SitOnOwnerShoulderGoal(easyNPC,
        new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER));

    // Only the owner's last attacker differs between the two goals. The default goal accepting the
    // same owner shows that only onlyOutOfCombat makes the first goal refuse.
    serverPlayer.setLastHurtByMob(attacker);
    if (sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC wants to sit on the shoulder of an owner who was just hurt");
      return;
    }
    if (!defaultShoulderGoal.canUse()) {
      gameTestHelper
          .fail("NPC without \"only out of combat\" refuses an owner who was just hurt");
      return;
    }

    // The hurt state is cleared so only the owner attacking a mob is left to block the goal.
    serverPlayer.setLastHurtByMob(null);
    serverPlayer.setLastHurtMob(attacker);
    if (sitOnOwnerShoulderGoal.canUse()) {
      gameTestHelper.fail("NPC wants to sit on the shoulder of an owner who just attacked");
    }
  }

  /**
   * Reviving an entity which sits on a shoulder must not create a second instance of it in
   * the world and must keep the NPC on the shoulder.
   */
  public static void assertReviveRejectsNPCOnShoulder(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockGroundedPlayer(gameTestHelper, "shoulder-revive-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper
          .fail("NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }

    // Revive has to refuse as spawn does, and the NPC has to stay on the left shoulder afterwards.
    if (EasyNPCEntityHandler.revive(entityUUID, gameTestHelper.getLevel())) {
      gameTestHelper.fail("NPC on the shoulder was revived a second time");
      return;
    }

    assertStillOnLeftShoulder(gameTestHelper, serverPlayer, entityUUID);
  }

  /**
   * When vanilla releases the shoulder entities of a flying player, the NPC must appear in the
   * world and must no longer be stored as sitting on a shoulder.
   */
  public static void assertVanillaShoulderReleaseRespawnsNPC(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-vanilla-release-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Wait until vanilla may release the shoulder entities.
    gameTestHelper.runAfterDelay(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      releaseShoulderEntitiesByFlying(serverPlayer);
      EasyNPC<?> spawnedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID,
          gameTestHelper.getLevel());
      if (spawnedNPC == null) {
        gameTestHelper
            .fail("NPC " + entityUUID + " was not put down by the vanilla shoulder release");
        return;
      }

      if (!serverPlayer.getShoulderEntityLeft().isEmpty()) {
        gameTestHelper.fail("Left shoulder still holds data after the NPC was put down");
        return;
      }

      if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
        gameTestHelper.fail("NPC " + entityUUID + " is still stored as sitting on a shoulder");
        return;
      }

      gameTestHelper.succeed();
    });
  }

  /**
   * With no free space around the player the NPC must stay on the shoulder during the vanilla
   * shoulder release, while the parrot on the other shoulder is released as usual.
   */
  public static void assertVanillaShoulderReleaseKeepsBlockedNPC(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockCenteredPlayer(gameTestHelper, "shoulder-vanilla-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    Parrot parrot = (Parrot) EntityType.PARROT.create(gameTestHelper.getLevel());
    CompoundTag parrotTag = new CompoundTag();
    // Vanilla setEntityOnShoulder fills the left shoulder first and the right one only when the
    // left is taken. Since the NPC already holds the left shoulder, the parrot lands on the right
    // one. The call also accepts an entity only while the player is on the ground.
    if (parrot == null || !parrot.save(parrotTag) || !serverPlayer.setEntityOnShoulder(parrotTag)) {
      gameTestHelper.fail("Unable to put a parrot on the right shoulder");
      return;
    }
    UUID parrotUUID = parrot.getUUID();
    // A released parrot is a new entity in the world, so cleanup finds it by UUID. It does nothing
    // if the parrot never appeared.
    GameTestHelpers.addCleanup(gameTestHelper,
        () -> {
          Entity releasedEntity = gameTestHelper.getLevel().getEntity(parrotUUID);
          if (releasedEntity != null) {
            releasedEntity.discard();
          }
        });

    // Block the space around the player.
    gameTestHelper.setBlock(new BlockPos(1, 2, 1), Blocks.STONE);
    gameTestHelper.setBlock(new BlockPos(1, 3, 1), Blocks.STONE);

    gameTestHelper.runAfterDelay(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      releaseShoulderEntitiesByFlying(serverPlayer);
      EasyNPC<?> spawnedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID,
          gameTestHelper.getLevel());
      if (spawnedNPC != null) {
        gameTestHelper.fail("NPC " + entityUUID + " was put into a blocked position");
        return;
      }

      // An empty right shoulder shows the vanilla release still ran for the parrot while the NPC
      // was kept.
      if (!serverPlayer.getShoulderEntityRight().isEmpty()) {
        gameTestHelper.fail("Parrot on the right shoulder was not released");
        return;
      }

      assertStillOnLeftShoulder(gameTestHelper, serverPlayer, entityUUID);
      gameTestHelper.succeed();
    });
  }

  /** When the player dies, the NPC on its shoulder must be put down into the world. */
  public static void assertPlayerDeathPutsNPCDown(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(gameTestHelper, "shoulder-death-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // The kill waits for the same release delay as the flying tests.
    gameTestHelper.runAfterDelay(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      serverPlayer.kill();
      EasyNPC<?> spawnedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID,
          gameTestHelper.getLevel());
      if (spawnedNPC == null) {
        gameTestHelper.fail("NPC " + entityUUID + " was not put down when its player died");
        return;
      }

      if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
        gameTestHelper.fail("NPC " + entityUUID + " is still stored as sitting on a shoulder");
        return;
      }

      gameTestHelper.succeed();
    });
  }

  /**
   * If the NPC finds no free space when its player dies, it must stay on the left shoulder of
   * the respawned player.
   */
  public static void assertBlockedNPCStaysOnShoulderAfterRespawn(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(gameTestHelper, "shoulder-respawn-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    gameTestHelper.setBlock(new BlockPos(1, 2, 1), Blocks.STONE);
    gameTestHelper.setBlock(new BlockPos(1, 3, 1), Blocks.STONE);

    gameTestHelper.runAfterDelay(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      serverPlayer.kill();
      // Respawning yields a new ServerPlayer, so the left shoulder is checked on respawnedPlayer
      // and not on the killed one.
      PlayerList playerList = gameTestHelper.getLevel().getServer().getPlayerList();
      ServerPlayer respawnedPlayer =
          playerList.respawn(serverPlayer, false, Entity.RemovalReason.KILLED);
      // Cleanup removes the respawned player from the player list so it does not outlive the test.
      GameTestHelpers.addCleanup(gameTestHelper, () -> playerList.remove(respawnedPlayer));

      EasyNPC<?> spawnedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID,
          gameTestHelper.getLevel());
      if (spawnedNPC != null) {
        gameTestHelper.fail("NPC " + entityUUID + " was put into a blocked position");
        return;
      }

      assertStillOnLeftShoulder(gameTestHelper, respawnedPlayer, entityUUID);
      gameTestHelper.succeed();
    });
  }

  /**
   * An NPC in the given state must not sit on the shoulder, must stay in the world and must
   * leave the left shoulder empty.
   */
  private static void assertSitOnShoulderRejected(GameTestHelper gameTestHelper,
      EasyNPC<?> easyNPC, ServerPlayer serverPlayer, String npcState) {
    // Rejection has to leave no trace: the NPC stays in the world and the left shoulder stays
    // empty.
    if (EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail(npcState + " NPC sat on the shoulder");
      return;
    }

    if (easyNPC.getEntity().isRemoved()) {
      gameTestHelper.fail(npcState + " NPC was removed from the world");
      return;
    }

    if (!serverPlayer.getShoulderEntityLeft().isEmpty()) {
      gameTestHelper.fail("Left shoulder holds data after the " + npcState + " NPC was rejected");
    }
  }

  public static void assertSitOnShoulderRejectsUnavailableNPC(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    ServerPlayer serverPlayer = mockGroundedPlayer(gameTestHelper, "shoulder-unavailable-player");

    EasyNPC<?> leashedNPC = mockStoredNPC(gameTestHelper, entityType);
    // Leashed to the player itself. The cleanup drops the leash without dropping a lead item.
    leashedNPC.getMob().setLeashedTo(serverPlayer, true);
    GameTestHelpers.addCleanup(gameTestHelper,
        () -> leashedNPC.getMob().dropLeash(true, false));
    assertSitOnShoulderRejected(gameTestHelper, leashedNPC, serverPlayer, "Leashed");

    EasyNPC<?> passengerNPC = mockStoredNPC(gameTestHelper, entityType);
    Minecart minecart = (Minecart) EntityType.MINECART.create(gameTestHelper.getLevel());
    minecart.setPos(gameTestHelper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    gameTestHelper.getLevel().addFreshEntity(minecart);
    GameTestHelpers.addCleanup(gameTestHelper, minecart::discard);
    // Forced riding, so the minecart's own checks cannot keep the NPC off it.
    if (!passengerNPC.getEntity().startRiding(minecart, true)) {
      gameTestHelper.fail("NPC could not ride a minecart");
      return;
    }
    assertSitOnShoulderRejected(gameTestHelper, passengerNPC, serverPlayer, "Riding");

    EasyNPC<?> vehicleNPC = mockStoredNPC(gameTestHelper, entityType);
    EasyNPC<?> riderNPC = mockStoredNPC(gameTestHelper, entityType);
    if (!riderNPC.getEntity().startRiding(vehicleNPC.getEntity(), true)) {
      gameTestHelper.fail("NPC could not ride another NPC");
      return;
    }
    // The ridden NPC is checked here, not its rider.
    assertSitOnShoulderRejected(gameTestHelper, vehicleNPC, serverPlayer, "Ridden");

    EasyNPC<?> deadNPC = mockStoredNPC(gameTestHelper, entityType);
    // Zero health marks the NPC dead for the check. Max health is restored afterwards so it does
    // not stay in a dead state.
    deadNPC.getMob().setHealth(0.0F);
    assertSitOnShoulderRejected(gameTestHelper, deadNPC, serverPlayer, "Dead");
    deadNPC.getMob().setHealth(deadNPC.getMob().getMaxHealth());
  }

  /**
   * The shoulder data sent to clients must not contain the objective data of the NPC, while the
   * server keeps it.
   */
  public static void assertShoulderDataSentToClientsWithoutServerData(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    ServerPlayer serverPlayer =
        mockGroundedPlayer(gameTestHelper, "shoulder-sync-player");
    List<Packet<?>> observerPackets = new ArrayList<>();
    ServerPlayer observerPlayer =
        GameTestHelpers.mockPacketRecordingServerPlayer(gameTestHelper,
            new Vec3(1.0, 2.0, 2.0), "shoulder-sync-observer", observerPackets);
    UUID entityUUID = easyNPC.getEntityUUID();

    List<Packet<?>> changedDataPackets = new ArrayList<>();
    // Update interval 1 with no position deltas. Sent packets are collected into
    // changedDataPackets, so the test sees exactly what this tracker would broadcast.
    ServerEntity trackerChange = new ServerEntity(gameTestHelper.getLevel(), serverPlayer, 1,
        false, changedDataPackets::add);

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // The server keeps the full data, only the packets going to clients are filtered.
    if (!serverPlayer.getShoulderEntityLeft().contains("ObjectiveData")) {
      gameTestHelper.fail("Shoulder data on the server has no objective data to filter");
      return;
    }

    // sendChanges runs after the sit, so the new shoulder entry is among the changed entity data
    // it packs.
    trackerChange.sendChanges();
    assertClientShoulderData(gameTestHelper, changedDataPackets, entityUUID,
        "Changed shoulder data");

    // Packets are cleared first so only packets from the following pairing are inspected.
    observerPackets.clear();
    // addPairing sends the full entity state to a new observer as a bundle packet. The sub-packets
    // are unpacked so the same data check applies to them.
    new ServerEntity(gameTestHelper.getLevel(), serverPlayer, 1, false, packet -> {})
        .addPairing(observerPlayer);
    List<Packet<?>> pairingPackets = new ArrayList<>();
    for (Packet<?> observerPacket : observerPackets) {
      if (observerPacket instanceof ClientboundBundlePacket bundlePacket) {
        bundlePacket.subPackets().forEach(pairingPackets::add);
      }
    }
    assertClientShoulderData(gameTestHelper, pairingPackets, entityUUID, "Shoulder data for a new observer");
    // Filtering is checked again after sending, because only the copy sent to clients may lose the
    // objective data.
    if (!serverPlayer.getShoulderEntityLeft().contains("ObjectiveData")) {
      gameTestHelper.fail("Sending the shoulder data removed the objective data on the server");
    }
  }

  /**
   * The shoulder data sent to clients must name the NPC and its entity type, but must not
   * contain its objective data.
   */
  private static void assertClientShoulderData(GameTestHelper gameTestHelper,
      List<Packet<?>> packets, UUID entityUUID, String dataDescription) {
    // Takes the first CompoundTag data value whose UUID matches the NPC, which is the shoulder
    // entry for that NPC. Other synched values and other shoulder entries are skipped.
    Optional<CompoundTag> clientEntityTag = packets.stream()
        .filter(ClientboundSetEntityDataPacket.class::isInstance)
        .map(ClientboundSetEntityDataPacket.class::cast)
        .flatMap(packet -> packet.packedItems().stream())
        .map(SynchedEntityData.DataValue::value)
        .filter(CompoundTag.class::isInstance)
        .map(CompoundTag.class::cast)
        .filter(compoundTag -> compoundTag.hasUUID(ENTITY_UUID_TAG)
            && compoundTag.getUUID(ENTITY_UUID_TAG).equals(entityUUID))
        .findFirst();
    if (clientEntityTag.isEmpty()) {
      gameTestHelper.fail(dataDescription + " for NPC " + entityUUID + " was not sent");
      return;
    }

    if (clientEntityTag.get().contains("ObjectiveData")) {
      gameTestHelper.fail(dataDescription + " sent to clients contains the objective data");
      return;
    }

    // The entity type id has to survive the filtering so a client can tell which entity sits on
    // the shoulder.
    if (!clientEntityTag.get().contains(ENTITY_ID_TAG)) {
      gameTestHelper.fail(dataDescription + " sent to clients lost the entity type");
    }
  }

  /** Lets vanilla release the shoulder entities by making the player fly. */
  private static void releaseShoulderEntitiesByFlying(ServerPlayer serverPlayer) {
    // Vanilla releases shoulder entities from Player.aiStep while the player is flying, so setting
    // the flag and running one step triggers the release here and now instead of waiting for the
    // next server tick.
    serverPlayer.getAbilities().flying = true;
    serverPlayer.aiStep();
  }

  /** Player which stands on the ground in the center of a block. */
  private static ServerPlayer mockCenteredPlayer(GameTestHelper gameTestHelper, String playerName) {
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(gameTestHelper, new Vec3(1.5, 2.0, 1.5), playerName);
    // Centered at x 1.5, z 1.5, the player stands inside block column (1, 1). At y 2.0 its body
    // covers block rows 2 and 3, which are the blocks the blocked tests fill with stone.
    serverPlayer.setOnGround(true);
    return serverPlayer;
  }

  /** NPC which is owned by the given player and tuned for direct shoulder goal ticks. */
  private static EasyNPC<?> mockOwnedNPC(GameTestHelper gameTestHelper,
      EntityType<?> entityType, ServerPlayer serverPlayer) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(serverPlayer.getUUID());
    prepareForShoulderGoal(easyNPC);
    return easyNPC;
  }

  /**
   * Tuning for direct shoulder goal ticks: the test entity runs no AI of its own and its tick
   * count lies past the default cooldown.
   */
  private static void prepareForShoulderGoal(EasyNPC<?> easyNPC) {
    // Without AI the NPC makes no progress towards its owner. The no progress test depends on
    // that.
    easyNPC.getMob().setNoAi(true);
    // 101 is one tick past the default cooldown, so only the cooldown of the objective under test
    // can hold the goal back.
    easyNPC.getMob().tickCount = TICK_COUNT_AFTER_DEFAULT_COOLDOWN;
  }

  /**
   * Sits the NPC on the given player and dismounts it again before returning the new
   * dismounted NPC with the remount cooldown applied.
   */
  private static Optional<EasyNPC<?>> sitAndDismountWithCooldown(GameTestHelper gameTestHelper,
      EasyNPC<?> easyNPC, ServerPlayer serverPlayer) {
    UUID entityUUID = easyNPC.getEntityUUID();
    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      gameTestHelper.fail("NPC " + entityUUID + " did not sit on the shoulder");
      return Optional.empty();
    }

    // Game time is read before the dismount so the expected remount time is that value plus the
    // cooldown, for example 1000 + 20 = 1020.
    long dismountGameTime = gameTestHelper.getLevel().getGameTime();
    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT, REMOUNT_COOLDOWN_TICKS)) {
      gameTestHelper.fail("NPC " + entityUUID + " was not dismounted with a remount cooldown");
      return Optional.empty();
    }

    EasyNPC<?> dismountedNPC = LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID,
        gameTestHelper.getLevel());
    if (dismountedNPC == null) {
      gameTestHelper.fail("Dismounted NPC " + entityUUID + " was not found in the world");
      return Optional.empty();
    }

    long remountAllowedGameTime =
        EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC);
    // Exact equality means the cooldown counts from the game time of the dismount, with no tick
    // added or lost.
    if (remountAllowedGameTime != dismountGameTime + REMOUNT_COOLDOWN_TICKS) {
      gameTestHelper.fail("NPC may remount at " + remountAllowedGameTime + " instead of "
          + (dismountGameTime + REMOUNT_COOLDOWN_TICKS));
      return Optional.empty();
    }
    return Optional.of(dismountedNPC);
  }

  /**
   * The given player must still carry the NPC on its left shoulder and the NPC must still be
   * stored as sitting on a shoulder.
   */
  private static void assertStillOnLeftShoulder(GameTestHelper gameTestHelper,
      ServerPlayer serverPlayer, UUID entityUUID) {
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      gameTestHelper.fail("Left shoulder lost NPC " + entityUUID);
      return;
    }

    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      gameTestHelper.fail("NPC " + entityUUID + " is no longer stored as sitting on a shoulder");
    }
  }
}
