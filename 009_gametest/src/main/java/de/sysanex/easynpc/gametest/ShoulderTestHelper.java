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

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Every assert method stops at the first failed check, so later checks never run on a setup that
 * is already broken. The delayed checks end the test only after all their checks have passed.
 */
public class ShoulderTestHelper {

  /** Remount cooldown used in {@link #assertOwnerDismountBlocksRemount}. */
  public static final int REMOUNT_COOLDOWN_TICKS = 20;
  /** Timeout for the no-progress test. */
  public static final int NO_PROGRESS_TEST_TIMEOUT_TICKS = 200;

  /** Objective cooldown used by the sit-goal tests. */
  private static final int OBJECTIVE_COOLDOWN_TICKS = 40;
  /** Delay before the vanilla shoulder release is triggered. */
  private static final int VANILLA_SHOULDER_RELEASE_DELAY_TICKS = 25;
  /** Mob age the sit-goal tests start at, also used as delay in the no-progress test. */
  private static final int TICK_COUNT_AFTER_DEFAULT_COOLDOWN = 101;
  /** Max distance (4 blocks) used to start to chase an owner to sit on the shoulder. */
  private static final float MAX_DISTANCE = 4.0F;

  private static final double POSITION_TOLERANCE = 1.0E-6D;

  /**
   * This class only holds static helpers and is never instantiated.
   */
  private ShoulderTestHelper() {}

  /** Creates a mocked player that reports to be on the ground. */
  private static ServerPlayer mockGroundedPlayer(GameTestHelper helper, String playerName) {
    // The player stands on the border at x = 2.0 rather than at a block center. Tests that fill
    // blocks around the player use mockCenteredPlayer instead.
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, new Vec3(2.0D, 2.0D, 1.0D), playerName);
    // Simulate standing on the ground.
    serverPlayer.m_6853_(true);
    return serverPlayer;
  }

  /** Creates an NPC and persists it in the {@link NPCEntityManager}. */
  private static EasyNPC<?> mockStoredNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC =
        GameTestHelpers.mockEasyNPC(helper, entityType, new Vec3(1.0D, 2.0D, 1.0D));
    // Saving the NPC first gives the manager an entry, so later removal-reason checks have
    // something to read.
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  /**
   * This is empty when the manager holds no entry for the UUID, and every caller treats empty as a
   * failure.
   */
  private static Optional<NPCRemovalReason> getStoredRemovalReason(UUID entityUUID) {
    return NPCEntityManager.getNPC(entityUUID).map(entry -> entry.metadata().removalReason());
  }

  /** An NPC that sits on the shoulder must be removed from the world and persisted. */
  public static void assertSitOnShoulderStoresNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder-sit-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }
    if (!easyNPC.getEntity().m_213877_()) {
      helper.m_177284_("NPC is still in the world while it sits on the shoulder");
      return;
    }
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      helper.m_177284_("Left shoulder holds " + shoulderUUID + " instead of NPC " + entityUUID);
      return;
    }

    // The stored entry must remain while the NPC is out of the world, marked with ON_SHOULDER.
    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.ON_SHOULDER) {
      helper.m_177284_("NPC on the shoulder is stored with the removal reason " + removalReason);
      return;
    }
    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      helper.m_177284_("NPC " + entityUUID + " is not reported as sitting on a shoulder");
      return;
    }
    // Spawning an NPC that is sitting on the shoulder must not create a duplicate.
    boolean spawned = EasyNPCEntityHandler.spawn(entityUUID, helper.m_177100_());
    if (spawned) {
      helper.m_177284_("NPC on the shoulder was spawned a second time");
    }
  }

  /** The second NPC uses the right shoulder, the third one is rejected. */
  public static void assertSecondNPCUsesRightShoulder(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> leftNPC = mockStoredNPC(helper, entityType);
    EasyNPC<?> rightNPC = mockStoredNPC(helper, entityType);
    EasyNPC<?> thirdNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder-both-player");

    // The order matters: the first NPC takes the left shoulder and the second one the right.
    if (!EasyNPCShoulderHandler.sitOnShoulder(leftNPC, serverPlayer)
        || !EasyNPCShoulderHandler.sitOnShoulder(rightNPC, serverPlayer)) {
      helper.m_177284_("Two NPCs did not sit on both shoulders");
      return;
    }
    Optional<UUID> rightUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.RIGHT);
    if (rightUUID.isEmpty() || !rightUUID.get().equals(rightNPC.getEntityUUID())) {
      helper.m_177284_("Right shoulder holds " + rightUUID + " instead of the second NPC");
      return;
    }
    // This fails when the call reports success, and also when it reports failure but still took
    // the third NPC out of the world.
    if (EasyNPCShoulderHandler.sitOnShoulder(thirdNPC, serverPlayer)
        || thirdNPC.getEntity().m_213877_()) {
      helper.m_177284_("A third NPC sat on a player whose shoulders are both taken");
    }
  }

  /** Dismounting puts the NPC back into the world as a normal, stored NPC. */
  public static void assertDismountRespawnsNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder-dismount-player");
    UUID entityUUID = easyNPC.getEntityUUID();
    AtomicReference<UUID> dismountedUUID = new AtomicReference<>();
    // The anonymous listener can only write to an effectively final holder, hence the
    // AtomicReference. Only dismount events are recorded.
    ShoulderEventListener shoulderEventListener =
        new ShoulderEventListener() {
          @Override
          public void onShoulderMounted(EasyNPC<?> easyNPC, Player player, ShoulderSide shoulder) {
            // Not part of this test.
          }

          @Override
          public void onShoulderDismounted(EasyNPC<?> easyNPC) {
            dismountedUUID.set(easyNPC.getEntityUUID());
          }
        };
    EasyNPCEventRegistry.registerShoulderEventListener(shoulderEventListener);
    // Unregister in the cleanup so this listener does not keep receiving events from later tests.
    GameTestHelpers.addCleanup(
        helper, () -> EasyNPCEventRegistry.unregisterShoulderEventListener(shoulderEventListener));

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.m_177284_("NPC " + entityUUID + " was not dismounted from the left shoulder");
      return;
    }
    // The left shoulder data must be empty after the dismount, not just changed.
    if (!serverPlayer.m_36331_().m_128456_()) {
      helper.m_177284_("Left shoulder still holds the NPC after the dismount");
      return;
    }
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_()) == null) {
      helper.m_177284_("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    // After the dismount, the stored entry must still exist, now with the reason NONE.
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.NONE) {
      helper.m_177284_("Dismounted NPC still uses the removal reason " + removalReason);
      return;
    }
    // entityUUID is compared first, so a listener that never fired (null) counts as a failure
    // instead of throwing.
    if (!entityUUID.equals(dismountedUUID.get())) {
      helper.m_177284_("Dismount event was not fired for NPC " + entityUUID);
    }
  }

  /** NPCs beyond the shoulder size limit must not sit on any shoulder. */
  public static void assertShoulderSizeLimit(
      GameTestHelper helper, EntityType<?> smallEntityType, EntityType<?> largeEntityType) {
    EasyNPC<?> smallNPC = mockStoredNPC(helper, smallEntityType);
    EasyNPC<?> largeNPC = mockStoredNPC(helper, largeEntityType);

    // The small NPC is checked first, so a limit that rejects every size is reported as that and
    // not as a passing large check.
    if (!SitOnOwnerShoulderGoal.fitsOnShoulder(smallNPC.getEntity())) {
      helper.m_177284_("Small NPC " + smallEntityType + " does not fit on a shoulder");
      return;
    }
    if (SitOnOwnerShoulderGoal.fitsOnShoulder(largeNPC.getEntity())) {
      helper.m_177284_("Large NPC " + largeEntityType + " fits on a shoulder");
    }
  }

  /** Enabling the interaction attribute adds the objective, disabling it removes it again. */
  public static void assertAttributeTogglesObjective(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);

    // The attribute is switched on and then off on the same NPC, so the objective must be added
    // and also removed again.
    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, true);
    if (!EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      helper.m_177284_("Enabling \"Sit on Shoulder\" did not add the shoulder objective");
      return;
    }
    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, false);
    if (EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      helper.m_177284_("Disabling \"Sit on Shoulder\" did not remove the shoulder objective");
    }
  }

  /**
   * Dismounting must fail, when another entity in the world already uses the UUID of the NPC. The
   * NPC must stay on the shoulder.
   */
  public static void assertDismountKeepsNPCWhenUUIDTaken(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-taken-uuid-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    // Reserve the UUID with another entity in the world.
    Mob duplicate = (Mob) EntityType.f_20510_.m_20615_(helper.m_177100_());
    duplicate.m_20084_(entityUUID);
    duplicate.m_21557_(true);
    duplicate.m_146884_(helper.m_177227_(new Vec3(0.5D, 2.0D, 0.5D)));
    if (!helper.m_177100_().m_7967_(duplicate)) {
      helper.m_177284_("Unable to occupy the UUID " + entityUUID + " with another entity");
      return;
    }
    // Remove the entity with the reused UUID after the test, so the UUID does not stay taken for
    // later tests.
    GameTestHelpers.addCleanup(helper, duplicate::m_146870_);

    if (EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.m_177284_("Dismount succeeded although the UUID " + entityUUID + " is taken");
      return;
    }
    assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
  }

  /**
   * Dismounting must fail, when every dismount position is blocked. The NPC must stay on the
   * shoulder.
   */
  public static void assertDismountKeepsNPCWhenBlocked(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    // Block the player's block and the block above it.
    helper.m_177245_(new BlockPos(1, 2, 1), Blocks.f_50069_);
    helper.m_177245_(new BlockPos(1, 3, 1), Blocks.f_50069_);

    if (EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.m_177284_("Dismount succeeded although every dismount position is blocked");
      return;
    }
    // A failed dismount must not leave the NPC behind in the world as well.
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_()) != null) {
      helper.m_177284_("NPC " + entityUUID + " was put into a blocked position");
      return;
    }
    assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
  }

  /** Below a low ceiling, dismount puts the NPC down at the height of the player. */
  public static void assertDismountFallsBackToPlayerPosition(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-low-ceiling-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    // Block the block above the player's block.
    helper.m_177245_(new BlockPos(1, 3, 1), Blocks.f_50069_);

    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.m_177284_("NPC " + entityUUID + " was not dismounted below a low ceiling");
      return;
    }
    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_());
    if (dismountedNPC == null) {
      helper.m_177284_("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }
    // The heights only need to match within POSITION_TOLERANCE, which absorbs rounding of doubles.
    // A half-block step would still fail.
    double dismountedY = dismountedNPC.getEntity().m_20186_();
    if (Math.abs(dismountedY - serverPlayer.m_20186_()) > POSITION_TOLERANCE) {
      helper.m_177284_(
          "NPC was put down at y=" + dismountedY + " instead of the player y=" + serverPlayer.m_20186_());
    }
  }

  /**
   * A dismount with a remount cooldown blocks the {@link SitOnOwnerShoulderGoal}: it must not want
   * to sit on the shoulder until the cooldown elapsed, and afterwards it wants to sit again.
   */
  public static void assertOwnerDismountBlocksRemount(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-remount-player");
    // Setting the owner makes the player the target of the goals built below.
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(serverPlayer.m_20148_());

    Optional<EasyNPC<?>> dismountedNPC = sitAndDismountWithCooldown(helper, easyNPC, serverPlayer);
    if (dismountedNPC.isEmpty()) {
      return;
    }
    // Only the remount cooldown applies, the objective itself uses no cooldown.
    prepareForShoulderGoal(dismountedNPC.get());
    // A cooldown of 0 on the objective makes sure the refusal below can only come from the remount
    // cooldown set by the dismount.
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            dismountedNPC.get(),
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setCooldownTicks(0));
    if (goal.m_8036_()) {
      helper.m_177284_("NPC wants to sit on the shoulder again during the remount cooldown");
      return;
    }
    // Wait 21 ticks, one past the 20-tick remount cooldown, so the check does not fall on the
    // exact boundary tick.
    helper.m_177306_(
        REMOUNT_COOLDOWN_TICKS + 1,
        () -> {
          if (!goal.m_8036_()) {
            helper.m_177284_("NPC does not want to sit on the shoulder after the remount cooldown");
            return;
          }
          helper.m_177412_();
        });
  }

  /** The remount cooldown survives a save and reload of the dismounted NPC. */
  public static void assertRemountCooldownSurvivesReload(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-reload-player");

    Optional<EasyNPC<?>> dismountedNPC = sitAndDismountWithCooldown(helper, easyNPC, serverPlayer);
    if (dismountedNPC.isEmpty()) {
      return;
    }
    // Save and load the dismounted NPC.
    CompoundTag entityTag = new CompoundTag();
    // The reload goes through saved data into a separate entity instance, so the remount time must
    // come from the saved data and not from the original object.
    dismountedNPC.get().getEntity().m_20223_(entityTag);
    Optional<Entity> reloadedEntity = EntityType.m_20642_(entityTag, helper.m_177100_());
    if (reloadedEntity.isEmpty() || !(reloadedEntity.get() instanceof EasyNPC<?>)) {
      helper.m_177284_("Dismounted NPC could not be loaded from its saved data");
      return;
    }
    EasyNPC<?> reloadedNPC = (EasyNPC<?>) reloadedEntity.get();
    // The expected time is read from the dismounted NPC, because sitAndDismountWithCooldown has
    // already checked it against the dismount time plus 20 ticks.
    long expectedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC.get());
    long reloadedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(reloadedNPC);
    if (reloadedGameTime != expectedGameTime) {
      helper.m_177284_(
          "Reloaded NPC may remount at " + reloadedGameTime + " instead of " + expectedGameTime);
    }
  }

  /** The {@link SitOnOwnerShoulderGoal} uses the cooldown of its objective (40 ticks). */
  public static void assertShoulderCooldownFromObjective(
      GameTestHelper helper, EntityType<?> entityType) {
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-objective-cooldown-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    // At the cooldown border (age == cooldown), the goal must not start yet.
    easyNPC.getMob().f_19797_ = OBJECTIVE_COOLDOWN_TICKS;
    if (goal.m_8036_()) {
      helper.m_177284_("NPC wants to sit on the shoulder before the objective cooldown elapsed");
      return;
    }
    // One tick later the cooldown elapsed and the goal wants to start.
    easyNPC.getMob().f_19797_ = OBJECTIVE_COOLDOWN_TICKS + 1;
    if (!goal.m_8036_()) {
      helper.m_177284_("NPC does not want to sit on the shoulder after the objective cooldown");
    }
  }

  /**
   * {@link SitOnOwnerShoulderGoal#m_8036_()} only starts to chase an owner within the maximum
   * distance, and the goal stops as soon as the owner moved beyond it.
   */
  public static void assertShoulderGoalRespectsMaxDistance(
      GameTestHelper helper, EntityType<?> entityType) {
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-max-distance-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setStartDistance(MAX_DISTANCE)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));
    // farPosition is 5 blocks from nearPosition along x, one block more than MAX_DISTANCE (4), for
    // an NPC that starts next to the owner.
    Vec3 nearPosition = serverPlayer.m_20182_();
    Vec3 farPosition = nearPosition.m_82520_(5.0D, 0.0D, 0.0D);

    // The owner is beyond the maximum distance: no chase is started.
    serverPlayer.m_146884_(farPosition);
    if (goal.m_8036_()) {
      helper.m_177284_("NPC starts to chase an owner beyond its max distance");
      return;
    }

    serverPlayer.m_146884_(nearPosition);
    if (!goal.m_8036_()) {
      helper.m_177284_("NPC does not start to chase an owner within its max distance");
      return;
    }
    goal.m_8056_();

    // The owner moved beyond the maximum distance during the chase.
    serverPlayer.m_146884_(farPosition);
    if (goal.m_8045_()) {
      helper.m_177284_("NPC keeps chasing an owner who moved beyond its max distance");
      return;
    }
    // This stop follows the refusal to continue, and the comment below relies on it to start the
    // cooldown.
    goal.m_8041_();

    // The aborted chase triggered the cooldown, the owner is not chased again right away.
    serverPlayer.m_146884_(nearPosition);
    // The NPC's age is 101, past the 40-tick objective cooldown, so a refusal here can only come
    // from the stopped chase and not from the age check.
    if (goal.m_8036_()) {
      helper.m_177284_("NPC chases its owner again before the cooldown of the aborted chase");
    }
  }

  /**
   * {@link SitOnOwnerShoulderGoal} gives up the shoulder chase, when it does not get closer to the
   * owner for too long.
   */
  public static void assertShoulderGoalStopsWithoutProgress(
      GameTestHelper helper, EntityType<?> entityType) {
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-no-progress-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));
    // Because prepareForShoulderGoal disabled the AI and the owner never moves, the NPC cannot get
    // closer. The progress timeout is the only thing that can end this chase.
    if (!goal.m_8036_()) {
      helper.m_177284_("NPC does not start to chase its owner");
      return;
    }
    goal.m_8056_();
    // Shortly after the start, the NPC is still chasing the owner.
    helper.m_177306_(
        50,
        () -> {
          if (!goal.m_8045_()) {
            helper.m_177284_("NPC gave up the chase before the progress timeout");
          }
        });
    // After the progress timeout, the NPC stopped chasing the owner.
    helper.m_177306_(
        TICK_COUNT_AFTER_DEFAULT_COOLDOWN,
        () -> {
          if (goal.m_8045_()) {
            helper.m_177284_("NPC keeps chasing its owner without getting closer");
            return;
          }
          // The stop triggered the objective cooldown: the owner is not chased again right away.
          goal.m_8041_();
          if (goal.m_8036_()) {
            helper.m_177284_("NPC chases its owner again before the cooldown of the aborted chase");
            return;
          }
          helper.m_177412_();
        });
  }

  /**
   * The objective can be limited to sit on the owner shoulder out of combat. An owner is in combat
   * when they were just hurt by or just attacked some entity.
   */
  public static void assertShoulderGoalWaitsOutOfCombat(
      GameTestHelper helper, EntityType<?> entityType) {
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-combat-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);
    Mob attacker = (Mob) GameTestHelpers.spawnEntityType(helper, EntityType.f_20501_);
    attacker.m_21557_(true);
    attacker.m_146884_(helper.m_177227_(new Vec3(0.5D, 2.0D, 0.5D)));
    // Both goals use the same NPC and owner, so any difference between them comes only from the
    // "only out of combat" flag.
    SitOnOwnerShoulderGoal outOfCombatGoal =
        new SitOnOwnerShoulderGoal(
            easyNPC, new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setOnlyOutOfCombat(true));
    SitOnOwnerShoulderGoal defaultGoal =
        new SitOnOwnerShoulderGoal(
            easyNPC, new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER));

    // The owner was just hurt by the attacker.
    serverPlayer.m_6703_(attacker);
    if (outOfCombatGoal.m_8036_()) {
      helper.m_177284_("NPC wants to sit on the shoulder of an owner who was just hurt");
      return;
    }
    if (!defaultGoal.m_8036_()) {
      helper.m_177284_("NPC without \"only out of combat\" refuses an owner who was just hurt");
      return;
    }
    // The owner attacked the attacker instead.
    serverPlayer.m_6703_(null);
    serverPlayer.m_21335_(attacker);
    if (outOfCombatGoal.m_8036_()) {
      helper.m_177284_("NPC wants to sit on the shoulder of an owner who just attacked");
    }
  }

  /** {@link EasyNPCEntityHandler#revive} also rejects NPCs that sit on a shoulder. */
  public static void assertReviveRejectsNPCOnShoulder(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockGroundedPlayer(helper, "shoulder-revive-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_(
          "NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }
    // Like spawn, revive must refuse an NPC whose stored entry says it sits on a shoulder.
    if (EasyNPCEntityHandler.revive(entityUUID, helper.m_177100_())) {
      helper.m_177284_("NPC on the shoulder was revived a second time");
      return;
    }
    // The revive must not move the NPC out of the shoulder slot.
    assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
  }

  /** The vanilla shoulder release puts the NPC on the shoulder back into the world. */
  public static void assertVanillaShoulderReleaseRespawnsNPC(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-vanilla-release-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    helper.m_177306_(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS,
        () -> {
          // The release runs directly inside the delayed step, so all checks below see its result
          // in the same tick.
          releaseShoulderEntitiesByFlying(serverPlayer);

          if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_())
              == null) {
            helper.m_177284_("NPC " + entityUUID + " was not put down by the vanilla shoulder release");
            return;
          }
          if (!serverPlayer.m_36331_().m_128456_()) {
            helper.m_177284_("Left shoulder still holds data after the NPC was put down");
            return;
          }
          if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
            helper.m_177284_("NPC " + entityUUID + " is still stored as sitting on a shoulder");
            return;
          }
          helper.m_177412_();
        });
  }

  /**
   * The vanilla shoulder release keeps a blocked NPC on the shoulder, while a parrot on the other
   * shoulder is released.
   */
  public static void assertVanillaShoulderReleaseKeepsBlockedNPC(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-vanilla-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    // Put a parrot on the right shoulder, beside the stored NPC.
    Parrot parrot = EntityType.f_20508_.m_20615_(helper.m_177100_());
    CompoundTag parrotTag = new CompoundTag();
    // The parrot is never added to the world, only its saved data is put on the right shoulder.
    // The null check comes first so the save is never called on a missing parrot.
    if (parrot == null
        || !parrot.m_20223_(parrotTag)
        || !serverPlayer.m_36360_(parrotTag)) {
      helper.m_177284_("Unable to put a parrot on the right shoulder");
      return;
    }
    // Keep the UUID, because a released parrot is a new entity built from the shoulder data. The
    // cleanup can only find it by this UUID.
    UUID parrotUUID = parrot.m_20148_();
    GameTestHelpers.addCleanup(
        helper,
        () -> {
          // The parrot may have been released with the data of the right shoulder.
          Entity releasedParrot = helper.m_177100_().m_8791_(parrotUUID);
          if (releasedParrot != null) {
            releasedParrot.m_146870_();
          }
        });
    // Block the player's block and the block above it.
    helper.m_177245_(new BlockPos(1, 2, 1), Blocks.f_50069_);
    helper.m_177245_(new BlockPos(1, 3, 1), Blocks.f_50069_);

    helper.m_177306_(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS,
        () -> {
          releaseShoulderEntitiesByFlying(serverPlayer);

          if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_())
              != null) {
            helper.m_177284_("NPC " + entityUUID + " was put into a blocked position");
            return;
          }
          // The right shoulder must be emptied while the left one keeps the blocked NPC, so a
          // blocked NPC does not stop vanilla from releasing the other shoulder.
          if (!serverPlayer.m_36332_().m_128456_()) {
            helper.m_177284_("Parrot on the right shoulder was not released");
            return;
          }
          assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
          helper.m_177412_();
        });
  }

  /** When the player dies, the NPC on their shoulder is put down. */
  public static void assertPlayerDeathPutsNPCDown(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-death-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    helper.m_177306_(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS,
        () -> {
          serverPlayer.m_6074_();

          if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_())
              == null) {
            helper.m_177284_("NPC " + entityUUID + " was not put down when its player died");
            return;
          }
          if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
            helper.m_177284_("NPC " + entityUUID + " is still stored as sitting on a shoulder");
            return;
          }
          helper.m_177412_();
        });
  }

  /**
   * A blocked NPC is not put down when the player dies. The NPC stays on the left shoulder of the
   * respawned player.
   */
  public static void assertBlockedNPCStaysOnShoulderAfterRespawn(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    ServerPlayer serverPlayer = mockCenteredPlayer(helper, "shoulder-respawn-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    // Block the player's block and the block above it.
    helper.m_177245_(new BlockPos(1, 2, 1), Blocks.f_50069_);
    helper.m_177245_(new BlockPos(1, 3, 1), Blocks.f_50069_);

    helper.m_177306_(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS,
        () -> {
          serverPlayer.m_6074_();

          // Recreate the player, like Minecraft does after the respawn screen.
          PlayerList playerList = helper.m_177100_().m_7654_().m_6846_();
          // The new player is removed again in the cleanup, so it does not stay on the server's
          // player list after the test.
          ServerPlayer respawnedPlayer = playerList.m_11236_(serverPlayer, false);
          GameTestHelpers.addCleanup(helper, () -> playerList.m_11286_(respawnedPlayer));

          if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_())
              != null) {
            helper.m_177284_("NPC " + entityUUID + " was put into a blocked position");
            return;
          }
          // The check runs against the respawned player object, not the dead one, so the shoulder
          // data must have been carried over to the new player.
          assertStillOnLeftShoulder(helper, respawnedPlayer, entityUUID);
          helper.m_177412_();
        });
  }

  /** Lets the player fly for one AI step, which makes vanilla release the shoulder entities. */
  private static void releaseShoulderEntitiesByFlying(ServerPlayer serverPlayer) {
    serverPlayer.m_150110_().f_35935_ = true;
    serverPlayer.m_8107_();
  }

  /** Creates a mocked player that reports to be on the ground at the center of the block 1,2,1. */
  private static ServerPlayer mockCenteredPlayer(GameTestHelper helper, String playerName) {
    // The player stands at the center of block 1,2,1. That is exactly the block the blocking tests
    // fill, together with 1,3,1 above it.
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, new Vec3(1.5D, 2.0D, 1.5D), playerName);
    serverPlayer.m_6853_(true);
    return serverPlayer;
  }

  /** Creates an NPC that is mocked, stored and owned by the given player. */
  private static EasyNPC<?> mockOwnedNPC(
      GameTestHelper helper, EntityType<?> entityType, ServerPlayer owner) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    // Set the owner before the preparation, so every goal built afterwards already sees the player
    // as its owner.
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.m_20148_());
    prepareForShoulderGoal(easyNPC);
    return easyNPC;
  }

  /**
   * Prepares the NPC for the {@link SitOnOwnerShoulderGoal}: disables its AI and sets its age to
   * {@link #TICK_COUNT_AFTER_DEFAULT_COOLDOWN}.
   */
  private static void prepareForShoulderGoal(EasyNPC<?> easyNPC) {
    // Disabling the AI keeps the NPC from moving by itself, so a goal only reacts to positions the
    // test sets. The age of 101 ticks is past the 40-tick objective cooldown, so with a 40-tick
    // goal any refusal must come from something else, such as the owner's distance, combat or the
    // remount cooldown.
    easyNPC.getMob().m_21557_(true);
    easyNPC.getMob().f_19797_ = TICK_COUNT_AFTER_DEFAULT_COOLDOWN;
  }

  /**
   * Makes the NPC sit on the shoulder and dismounts it from the left shoulder with a remount
   * cooldown. Returns the NPC dismounted into the world or an empty {@link Optional} when the test
   * setup already failed.
   */
  private static Optional<EasyNPC<?>> sitAndDismountWithCooldown(
      GameTestHelper helper, EasyNPC<?> easyNPC, ServerPlayer serverPlayer) {
    UUID entityUUID = easyNPC.getEntityUUID();
    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.m_177284_("NPC " + entityUUID + " did not sit on the shoulder");
      return Optional.empty();
    }
    // Read the game time before the dismount, in the same tick, because the remount time is
    // checked against it exactly: a dismount at game time 1000 with the 20-tick cooldown must
    // allow a remount at 1020.
    long dismountGameTime = helper.m_177100_().m_46467_();
    if (!EasyNPCShoulderHandler.dismount(
        serverPlayer, ShoulderSide.LEFT, REMOUNT_COOLDOWN_TICKS)) {
      helper.m_177284_("NPC " + entityUUID + " was not dismounted with a remount cooldown");
      return Optional.empty();
    }
    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.m_177100_());
    if (dismountedNPC == null) {
      helper.m_177284_("Dismounted NPC " + entityUUID + " was not found in the world");
      return Optional.empty();
    }
    long remountAllowedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC);
    if (remountAllowedGameTime != dismountGameTime + REMOUNT_COOLDOWN_TICKS) {
      helper.m_177284_(
          "NPC may remount at "
              + remountAllowedGameTime
              + " instead of "
              + (dismountGameTime + REMOUNT_COOLDOWN_TICKS));
      return Optional.empty();
    }
    return Optional.of(dismountedNPC);
  }

  /** Fails the current test, when the left shoulder does not hold the given NPC anymore. */
  private static void assertStillOnLeftShoulder(
      GameTestHelper helper, ServerPlayer serverPlayer, UUID entityUUID) {
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    // The player's shoulder slot and the handler's state must both still name the NPC. Either one
    // alone fails.
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      helper.m_177284_("Left shoulder lost NPC " + entityUUID);
      return;
    }
    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      helper.m_177284_("NPC " + entityUUID + " is no longer stored as sitting on a shoulder");
    }
  }
}
