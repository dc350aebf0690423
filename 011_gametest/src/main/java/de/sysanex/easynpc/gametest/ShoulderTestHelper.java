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

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1453;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_4516;

/** Building blocks for the shoulder sit GameTests. */
public class ShoulderTestHelper {

  /** Ticks an NPC has to stay away from a shoulder after it was put down again. */
  public static final int REMOUNT_COOLDOWN_TICKS = 20;

  /** Timeout in ticks for the test of a chase which makes no progress. */
  public static final int NO_PROGRESS_TEST_TIMEOUT_TICKS = 200;

  /** Objective cooldown used by the goal tests. */
  private static final int OBJECTIVE_COOLDOWN_TICKS = 40;

  /** Ticks to wait before the vanilla shoulder release is triggered. */
  private static final int VANILLA_SHOULDER_RELEASE_DELAY_TICKS = 25;

  /** Tick count of an NPC which is past the default cooldown of the goal. */
  private static final int TICK_COUNT_AFTER_DEFAULT_COOLDOWN = 101;

  private static final float MAX_DISTANCE = 4f;
  private static final double POSITION_TOLERANCE = 1E-6;

  /**
   * Only static helpers, so the class is never instantiated.
   */
  private ShoulderTestHelper() {}

  /**
   * Puts the player at x = 2.0, z = 1.0, on the boundary between block columns. The blocking tests
   * use mockCenteredPlayer instead, because their stone at (1, y, 1) has to fill the player's own
   * column.
   */
  private static class_3222 mockGroundedPlayer(class_4516 helper, String playerName) {
    class_3222 serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, new class_243(2.0, 2.0, 1.0), playerName);
    serverPlayer.method_24830(true);
    return serverPlayer;
  }

  /**
   * Every NPC is saved before a test uses it. getStoredRemovalReason reads the registry entry, and
   * isOnShoulder and revive refer to the NPC by UUID alone.
   */
  private static EasyNPC<?> mockStoredNPC(class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC =
        GameTestHelpers.mockEasyNPC(helper, entityType, new class_243(1.0, 2.0, 1.0));
    // Stores the NPC in the NPC registry.
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  /**
   * Empty when the UUID has no registry entry. Callers treat empty the same as a wrong reason.
   */
  private static Optional<NPCRemovalReason> getStoredRemovalReason(UUID entityUUID) {
    return NPCEntityManager.getNPC(entityUUID).map(entry -> entry.metadata().removalReason());
  }

  /**
   * An NPC sits on the shoulder of a grounded player.
   *
   * <ul>
   *   <li>The player stores a reference to the NPC on his left shoulder.
   *   <li>The NPC is stored as sitting on a shoulder (removal reason {@code ON_SHOULDER}).
   *   <li>The NPC on the shoulder is not spawned a second time.
   * </ul>
   *
   * @param helper GameTest helper
   */
  public static void assertSitOnShoulderStoresNPC(class_4516 helper, class_1299<?> entityType) {
    // Each check reports one message and returns at the first mismatch, so later checks never run
    // on a broken state.
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder-sit-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }

    // The NPC must be removed from the world while it sits on the shoulder.
    if (!easyNPC.getEntity().method_31481()) {
      helper.method_35995("NPC is still in the world while it sits on the shoulder");
      return;
    }

    // The NPC must be stored on the left shoulder of the player.
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    // An empty Optional counts as a mismatch, so a free shoulder fails here as well.
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      helper.method_35995(
          "Left shoulder holds "
              + shoulderUUID
              + " instead of NPC "
              + entityUUID);
      return;
    }

    // The NPC is stored as sitting on the shoulder.
    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.ON_SHOULDER) {
      helper.method_35995(
          "NPC on the shoulder is stored with the removal reason "
              + removalReason);
      return;
    }
    // Checked besides the stored removal reason, so the shoulder state is asked for directly by
    // UUID as well.
    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      helper.method_35995("NPC " + entityUUID + " is not reported as sitting on a shoulder");
      return;
    }

    // A second spawn must not construct a second copy of the NPC.
    if (EasyNPCEntityHandler.spawn(entityUUID, helper.method_35943())) {
      helper.method_35995("NPC on the shoulder was spawned a second time");
    }
  }

  /**
   * Two NPCs sit on a grounded player, one on each shoulder. A third one must be rejected.
   *
   * @param helper GameTest helper
   */
  public static void assertSecondNPCUsesRightShoulder(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> leftNPC = mockStoredNPC(helper, entityType);
    EasyNPC<?> rightNPC = mockStoredNPC(helper, entityType);
    EasyNPC<?> thirdNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder-both-player");

    // The order matters: the first sit takes the left shoulder and the second the right. Because
    // of the short circuit, a failed left sit never tries the right one.
    if (!EasyNPCShoulderHandler.sitOnShoulder(leftNPC, serverPlayer)
        || !EasyNPCShoulderHandler.sitOnShoulder(rightNPC, serverPlayer)) {
      helper.method_35995("Two NPCs did not sit on both shoulders");
      return;
    }

    Optional<UUID> rightUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.RIGHT);
    if (rightUUID.isEmpty() || !rightUUID.get().equals(rightNPC.getEntityUUID())) {
      helper.method_35995(
          "Right shoulder holds " + rightUUID + " instead of the second NPC");
      return;
    }

    // A player only has room for two NPCs. The third NPC must stay in the world.
    if (EasyNPCShoulderHandler.sitOnShoulder(thirdNPC, serverPlayer)
        || thirdNPC.getEntity().method_31481()) {
      helper.method_35995("A third NPC sat on a player whose shoulders are both taken");
    }
  }

  /**
   * A shoulder NPC is put down by {@link EasyNPCShoulderHandler#dismount(class_3222,
   * ShoulderSide)}.
   *
   * <ul>
   *   <li>The NPC is respawned and keeps its entity UUID.
   *   <li>The removal reason is reset to {@code NONE}.
   *   <li>The dismount event is fired.
   * </ul>
   *
   * @param helper GameTest helper
   */
  public static void assertDismountRespawnsNPC(class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder-dismount-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    // The listener cannot assign a local variable from the anonymous class, so the dismounted UUID
    // goes through this holder. It stays null when no event fires.
    AtomicReference<UUID> dismountedUUID = new AtomicReference<>();
    ShoulderEventListener shoulderEventListener =
        new ShoulderEventListener() {
          @Override
          public void onShoulderMounted(EasyNPC<?> mountedNPC, class_1657 player,
              ShoulderSide shoulderSide) {
            // not tested in this helper
          }

          @Override
          public void onShoulderDismounted(EasyNPC<?> dismountedNPC) {
            dismountedUUID.set(dismountedNPC.getEntityUUID());
          }
        };
    // Registered before the sit so that no dismount event is missed. The cleanup unregisters it,
    // so the listener cannot see dismounts of NPCs in other tests.
    EasyNPCEventRegistry.registerShoulderEventListener(shoulderEventListener);
    GameTestHelpers.addCleanup(helper, () ->
        EasyNPCEventRegistry.unregisterShoulderEventListener(shoulderEventListener));

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.method_35995("NPC " + entityUUID + " was not dismounted from the left shoulder");
      return;
    }

    // The shoulder is free again and the player no longer refers to the NPC.
    if (!serverPlayer.method_7356().method_33133()) {
      helper.method_35995("Left shoulder still holds the NPC after the dismount");
      return;
    }

    // The NPC is back in the world with its original UUID.
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943())
        == null) {
      helper.method_35995("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    // Not sitting on a shoulder anymore.
    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.NONE) {
      helper.method_35995("Dismounted NPC still uses the removal reason " + removalReason);
      return;
    }

    // The dismount must fire an event.
    if (!entityUUID.equals(dismountedUUID.get())) {
      helper.method_35995("Dismount event was not fired for NPC " + entityUUID);
    }
  }

  /**
   * A small NPC fits on a shoulder, a large one does not.
   *
   * @param helper GameTest helper
   */
  public static void assertShoulderSizeLimit(class_4516 helper, class_1299<?> smallEntityType,
      class_1299<?> largeEntityType) {
    EasyNPC<?> smallNPC = mockStoredNPC(helper, smallEntityType);
    EasyNPC<?> largeNPC = mockStoredNPC(helper, largeEntityType);

    // Both checks call the static size rule on the entity alone. No player is involved.
    if (!SitOnOwnerShoulderGoal.fitsOnShoulder(smallNPC.getEntity())) {
      helper.method_35995("Small NPC " + smallEntityType + " does not fit on a shoulder");
      return;
    }
    if (SitOnOwnerShoulderGoal.fitsOnShoulder(largeNPC.getEntity())) {
      helper.method_35995("Large NPC " + largeEntityType + " fits on a shoulder");
    }
  }

  /**
   * The "Sit on Shoulder" attribute is a switch for the shoulder objective.
   *
   * @param helper GameTest helper
   */
  public static void assertAttributeTogglesObjective(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);

    // Enabling the attribute must add the shoulder objective.
    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, true);
    if (!EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      helper.method_35995("Enabling \"Sit on Shoulder\" did not add the shoulder objective");
      return;
    }

    // Disabling the attribute must remove the shoulder objective again.
    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, false);
    if (EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      helper.method_35995("Disabling \"Sit on Shoulder\" did not remove the shoulder objective");
    }
  }

  /**
   * An NPC must stay on the shoulder as long as its UUID is taken by another entity.
   *
   * @param helper GameTest helper
   */
  public static void assertDismountKeepsNPCWhenUUIDTaken(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-taken-uuid-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Simulate that the UUID of the NPC is already taken when it leaves the shoulder.
    class_1308 duplicate = (class_1308) class_1299.field_6093.method_5883(helper.method_35943());
    duplicate.method_5826(entityUUID);
    duplicate.method_5977(true);
    duplicate.method_33574(helper.method_35978(new class_243(0.5, 2.0, 0.5)));
    // When the world refuses the duplicate, the UUID is not taken and the rest of the test would
    // prove nothing. The test stops here instead.
    if (!helper.method_35943().method_8649(duplicate)) {
      helper.method_35995("Unable to occupy the UUID " + entityUUID + " with another entity");
      return;
    }
    // The cleanup is registered only after the spawn succeeded, so it always refers to an entity
    // that is in the world.
    GameTestHelpers.addCleanup(helper, duplicate::method_31472);

    // The dismount has to report failure and must also leave the shoulder data and the stored
    // state as they were.
    if (EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.method_35995("Dismount succeeded although the UUID " + entityUUID + " is taken");
      return;
    }

    assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
  }

  /**
   * An NPC must stay on the shoulder when every dismount position is blocked.
   *
   * @param helper GameTest helper
   */
  public static void assertDismountKeepsNPCWhenBlocked(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Fill the space of the player (y = 2 and 3) with stone, so every dismount position is blocked.
    helper.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
    helper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    if (EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.method_35995("Dismount succeeded although every dismount position is blocked");
      return;
    }

    // No entity may be found under the UUID. A half-done dismount that spawns the NPC and then
    // reports failure is caught here.
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943())
        != null) {
      helper.method_35995("NPC " + entityUUID + " was put into a blocked position");
      return;
    }

    assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
  }

  /**
   * When no free dismount position is found, the NPC must be put down directly at the position of
   * the player.
   *
   * @param helper GameTest helper
   */
  public static void assertDismountFallsBackToPlayerPosition(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-low-ceiling-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Put a low ceiling above the player (y = 3).
    helper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    if (!EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT)) {
      helper.method_35995("NPC " + entityUUID + " was not dismounted below a low ceiling");
      return;
    }

    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943());
    if (dismountedNPC == null) {
      helper.method_35995("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    // The NPC must be at the height of the player.
    double dismountedY = dismountedNPC.getEntity().method_23318();
    // The comparison uses a tolerance of 1E-6 instead of exact equality of the two y values.
    if (Math.abs(dismountedY - serverPlayer.method_23318()) > POSITION_TOLERANCE) {
      helper.method_35995(
          "NPC was put down at y="
              + dismountedY
              + " instead of the player y="
              + serverPlayer.method_23318());
    }
  }

  /**
   * When an NPC is put down by its owner, the shoulder goal must not bring it back up again before
   * the remount cooldown elapsed.
   *
   * @param helper GameTest helper
   */
  public static void assertOwnerDismountBlocksRemount(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-remount-player");
    // The owner is set before the dismount, so the goal built later has an owner to sit on.
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(serverPlayer.method_5667());

    Optional<EasyNPC<?>> dismountedNPC =
        sitAndDismountWithCooldown(helper, easyNPC, serverPlayer);
    if (dismountedNPC.isEmpty()) {
      return;
    }
    // The preparation is applied to the NPC found in the world after the dismount, because the
    // goal runs on that entity.
    prepareForShoulderGoal(dismountedNPC.get());

    // The objective cooldown is 0, so only the remount cooldown can keep the goal from starting.
    SitOnOwnerShoulderGoal goal = new SitOnOwnerShoulderGoal(dismountedNPC.get(),
        new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setCooldownTicks(0));

    if (goal.method_6264()) {
      helper.method_35995("NPC wants to sit on the shoulder again during the remount cooldown");
      return;
    }

    // Waits 21 ticks, one past the 20 tick remount cooldown. At that point the game time is
    // strictly after the allowed remount time.
    helper.method_36003(REMOUNT_COOLDOWN_TICKS + 1, () -> {
      if (!goal.method_6264()) {
        helper.method_35995("NPC does not want to sit on the shoulder after the remount cooldown");
        return;
      }
      helper.method_36036();
    });
  }

  /**
   * The remount cooldown of a dismounted NPC must survive saving and loading the NPC.
   *
   * @param helper GameTest helper
   */
  public static void assertRemountCooldownSurvivesReload(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-reload-player");

    Optional<EasyNPC<?>> dismountedNPC =
        sitAndDismountWithCooldown(helper, easyNPC, serverPlayer);
    if (dismountedNPC.isEmpty()) {
      return;
    }

    // Save the NPC and load it again from its saved data.
    class_2487 entityTag = new class_2487();
    // The NPC is written to a tag and read back as a separate entity. The cooldown therefore has
    // to come from the saved data.
    dismountedNPC.get().getEntity().method_5662(entityTag);
    Optional<class_1297> reloadedEntity =
        class_1299.method_5892(entityTag, helper.method_35943());
    if (reloadedEntity.isEmpty() || !(reloadedEntity.get() instanceof EasyNPC<?> reloadedNPC)) {
      helper.method_35995("Dismounted NPC could not be loaded from its saved data");
      return;
    }

    // The reloaded value is compared with the dismounted NPC's value, not with the game time. This
    // checks persistence only, since sitAndDismountWithCooldown already checked the value itself.
    long expectedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC.get());
    long reloadedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(reloadedNPC);
    if (reloadedGameTime != expectedGameTime) {
      helper.method_35995(
          "Reloaded NPC may remount at "
              + reloadedGameTime
              + " instead of "
              + expectedGameTime);
    }
  }

  /**
   * The cooldown of the shoulder objective must be respected when the shoulder goal is called.
   *
   * @param helper GameTest helper
   */
  public static void assertShoulderCooldownFromObjective(class_4516 helper,
      class_1299<?> entityType) {
    class_3222 serverPlayer =
        mockCenteredPlayer(helper, "shoulder-objective-cooldown-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);

    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    // Worked numbers: with a 40 tick cooldown, a tick count of 40 must block and 41 must allow.
    // The tick count has to exceed the cooldown. These values replace the 101 set by mockOwnedNPC.
    easyNPC.getMob().field_6012 = OBJECTIVE_COOLDOWN_TICKS;
    if (goal.method_6264()) {
      helper.method_35995("NPC wants to sit on the shoulder before the objective cooldown elapsed");
      return;
    }

    easyNPC.getMob().field_6012 = OBJECTIVE_COOLDOWN_TICKS + 1;
    if (!goal.method_6264()) {
      helper.method_35995("NPC does not want to sit on the shoulder after the objective cooldown");
    }
  }

  /**
   * The max distance of the objective stops the shoulder goal. Leaving the max distance must give
   * up the chase and respect the cooldown.
   *
   * @param helper GameTest helper
   */
  public static void assertShoulderGoalRespectsMaxDistance(class_4516 helper,
      class_1299<?> entityType) {
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-max-distance-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);

    // The start distance of 4 is used as the max distance of the chase.
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setStartDistance(MAX_DISTANCE)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    // The current position of the owner and a position just beyond the max distance.
    class_243 nearPosition = serverPlayer.method_19538();
    // The far position is 5 blocks along x, one block beyond the limit of 4.
    class_243 farPosition = nearPosition.method_1031(MAX_DISTANCE + 1, 0, 0);

    serverPlayer.method_33574(farPosition);
    if (goal.method_6264()) {
      helper.method_35995("NPC starts to chase an owner beyond its max distance");
      return;
    }

    serverPlayer.method_33574(nearPosition);
    if (!goal.method_6264()) {
      helper.method_35995("NPC does not start to chase an owner within its max distance");
      return;
    }
    // The goal is started so that the continue check below applies to a running chase.
    goal.method_6269();

    serverPlayer.method_33574(farPosition);
    if (goal.method_6266()) {
      helper.method_35995("NPC keeps chasing an owner who moved beyond its max distance");
      return;
    }

    // Giving up the chase must put the goal on the cooldown as well.
    goal.method_6270();
    // The owner is back within range, so only the cooldown of the aborted chase can keep the goal
    // from starting.
    serverPlayer.method_33574(nearPosition);
    if (goal.method_6264()) {
      helper.method_35995("NPC chases its owner again before the cooldown of the aborted chase");
    }
  }

  /**
   * The chase stops when the NPC makes no progress towards its owner.
   *
   * @param helper GameTest helper
   */
  public static void assertShoulderGoalStopsWithoutProgress(class_4516 helper,
      class_1299<?> entityType) {
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-no-progress-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);

    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    if (!goal.method_6264()) {
      helper.method_35995("NPC does not start to chase its owner");
      return;
    }
    goal.method_6269();

    // The NPC has no AI and never gets any closer, which is exactly the situation which must not
    // run forever.
    helper.method_36003(NO_PROGRESS_TEST_TIMEOUT_TICKS / 4, () -> {
      if (!goal.method_6266()) {
        helper.method_35995("NPC gave up the chase before the progress timeout");
      }
    });
    // Both delays are counted from this point. This callback runs 51 ticks after the first one and
    // must find the chase ended.
    helper.method_36003(101L, () -> {
      if (goal.method_6266()) {
        helper.method_35995("NPC keeps chasing its owner without getting closer");
        return;
      }

      // Giving up the chase must put the goal on the cooldown as well.
      goal.method_6270();
      // The goal is stopped explicitly, so the cooldown starts from the aborted chase.
      if (goal.method_6264()) {
        helper.method_35995("NPC chases its owner again before the cooldown of the aborted chase");
        return;
      }
      helper.method_36036();
    });
  }

  /**
   * "Only out of combat" does not start the chase while the owner was just hurt or just attacked.
   *
   * @param helper GameTest helper
   */
  public static void assertShoulderGoalWaitsOutOfCombat(class_4516 helper,
      class_1299<?> entityType) {
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-combat-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(helper, entityType, serverPlayer);
    class_1308 attacker =
        (class_1308) GameTestHelpers.spawnEntityType(helper, class_1299.field_6051);
    attacker.method_5977(true);
    // Puts the attacker near the NPC and the player in the test structure.
    attacker.method_33574(helper.method_35978(new class_243(0.5, 2.0, 0.5)));

    SitOnOwnerShoulderGoal outOfCombatGoal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setOnlyOutOfCombat(true));
    SitOnOwnerShoulderGoal defaultGoal =
        new SitOnOwnerShoulderGoal(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER));

    // The owner was hurt by another mob.
    serverPlayer.method_6015(attacker);
    if (outOfCombatGoal.method_6264()) {
      helper.method_35995("NPC wants to sit on the shoulder of an owner who was just hurt");
      return;
    }
    // The NPC without "only out of combat" does not care.
    if (!defaultGoal.method_6264()) {
      helper.method_35995("NPC without \"only out of combat\" refuses an owner who was just hurt");
      return;
    }

    // The owner attacked another mob.
    serverPlayer.method_6015(null);
    serverPlayer.method_6114(attacker);
    if (outOfCombatGoal.method_6264()) {
      helper.method_35995("NPC wants to sit on the shoulder of an owner who just attacked");
    }
  }

  /**
   * The revive must reject an NPC which sits on a shoulder and leave it on the shoulder.
   *
   * @param helper GameTest helper
   */
  public static void assertReviveRejectsNPCOnShoulder(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockGroundedPlayer(helper, "shoulder-revive-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }

    // The NPC on the shoulder must not be spawned by the revive.
    if (EasyNPCEntityHandler.revive(entityUUID, helper.method_35943())) {
      helper.method_35995("NPC on the shoulder was revived a second time");
      return;
    }

    // The NPC must stay on the shoulder.
    assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
  }

  /**
   * The vanilla shoulder release puts NPCs back on the ground as well.
   *
   * @param helper GameTest helper
   */
  public static void assertVanillaShoulderReleaseRespawnsNPC(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-vanilla-release-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // The release is triggered after a delay.
    helper.method_36003(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      releaseShoulderEntitiesByFlying(serverPlayer);

      if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943())
          == null) {
        helper.method_35995(
            "NPC "
                + entityUUID
                + " was not put down by the vanilla shoulder release");
        return;
      }
      // The release has to clear the left shoulder data as well as spawning the NPC, so nothing is
      // left to release twice.
      if (!serverPlayer.method_7356().method_33133()) {
        helper.method_35995("Left shoulder still holds data after the NPC was put down");
        return;
      }
      if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
        helper.method_35995(
            "NPC "
                + entityUUID
                + " is still stored as sitting on a shoulder");
        return;
      }
      helper.method_36036();
    });
  }

  /**
   * Without a free spot next to the player, the vanilla shoulder release must keep the NPC on the
   * shoulder, while a parrot on the other shoulder is still released.
   *
   * @param helper GameTest helper
   */
  public static void assertVanillaShoulderReleaseKeepsBlockedNPC(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-vanilla-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // A regular shoulder entity sits on the right shoulder.
    class_1453 parrot = class_1299.field_6104.method_5883(helper.method_35943());
    class_2487 parrotTag = new class_2487();
    // Any failed step leaves no parrot on the shoulder. The test stops then, because the release
    // check would prove nothing.
    if (parrot == null
        || !parrot.method_5662(parrotTag)
        || !serverPlayer.method_7298(parrotTag)) {
      helper.method_35995("Unable to put a parrot on the right shoulder");
      return;
    }
    UUID parrotUUID = parrot.method_5667();
    // After the release the parrot is its own entity in the world, so the cleanup looks it up by
    // UUID. It removes the parrot only if it is found.
    GameTestHelpers.addCleanup(helper, () -> {
      class_1297 releasedParrot = helper.method_35943().method_14190(parrotUUID);
      if (releasedParrot != null) {
        releasedParrot.method_31472();
      }
    });

    // Fill the space of the player with stone, so every dismount position is blocked.
    helper.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
    helper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    helper.method_36003(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      releaseShoulderEntitiesByFlying(serverPlayer);

      if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943())
          != null) {
        helper.method_35995("NPC "
            + entityUUID
            + " was put into a blocked position");
        return;
      }
      // The regular shoulder entity must still be released by the vanilla release.
      if (!serverPlayer.method_7308().method_33133()) {
        helper.method_35995("Parrot on the right shoulder was not released");
        return;
      }
      assertStillOnLeftShoulder(helper, serverPlayer, entityUUID);
      helper.method_36036();
    });
  }

  /**
   * On the death of the player all NPCs on his shoulders are put down.
   *
   * @param helper GameTest helper
   */
  public static void assertPlayerDeathPutsNPCDown(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-death-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    helper.method_36003(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      // Only the death is triggered here, with no release call before it.
      serverPlayer.method_5768();

      if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943())
          == null) {
        helper.method_35995("NPC "
            + entityUUID
            + " was not put down when its player died");
        return;
      }
      if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
        helper.method_35995(
            "NPC "
                + entityUUID
                + " is still stored as sitting on a shoulder");
        return;
      }
      helper.method_36036();
    });
  }

  /**
   * A blocked NPC must stay stored on the shoulder of the player after the player respawned.
   *
   * @param helper GameTest helper
   */
  public static void assertBlockedNPCStaysOnShoulderAfterRespawn(class_4516 helper,
      class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    class_3222 serverPlayer = mockCenteredPlayer(helper, "shoulder-respawn-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Fill the space of the player with stone, so every dismount position is blocked.
    helper.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
    helper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    helper.method_36003(VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
      // The player dies and respawns.
      serverPlayer.method_5768();
      // The respawn returns a new player object. The shoulder check has to use it and not the
      // player that died.
      class_3324 playerList = helper.method_35943().method_8503().method_3760();
      class_3222 respawnedPlayer =
          playerList.method_14556(serverPlayer, false, class_1297.class_5529.field_26998);
      // The respawned player is removed from the player list again after the test.
      GameTestHelpers.addCleanup(helper, () -> playerList.method_14611(respawnedPlayer));

      if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943())
          != null) {
        helper.method_35995("NPC "
            + entityUUID
            + " was put into a blocked position");
        return;
      }
      // The blocked NPC has to be carried over to the respawned player's left shoulder and still
      // be stored as on a shoulder.
      assertStillOnLeftShoulder(helper, respawnedPlayer, entityUUID);
      helper.method_36036();
    });
  }

  /** Lets the player fly and ticks him, which releases his shoulder entities. */
  private static void releaseShoulderEntitiesByFlying(class_3222 serverPlayer) {
    // The flag is set before the tick, so the tick already runs with it.
    serverPlayer.method_31549().field_7479 = true;
    serverPlayer.method_6007();
  }

  /**
   * Puts the player at x = 1.5, z = 1.5, the middle of column (1, 1). The stone in the blocking
   * tests goes into that column.
   */
  private static class_3222 mockCenteredPlayer(class_4516 helper, String playerName) {
    class_3222 serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, new class_243(1.5, 2.0, 1.5), playerName);
    serverPlayer.method_24830(true);
    return serverPlayer;
  }

  /** An NPC following its owner, with all the preconditions of the shoulder goal in place. */
  private static EasyNPC<?> mockOwnedNPC(class_4516 helper, class_1299<?> entityType,
      class_3222 owner) {
    // The owner is set right after the NPC is stored, before the goal preconditions are applied.
    EasyNPC<?> easyNPC = mockStoredNPC(helper, entityType);
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.method_5667());
    prepareForShoulderGoal(easyNPC);
    return easyNPC;
  }

  /**
   * The tick count is set to 101. Tests with their own objective cooldown overwrite it.
   */
  private static void prepareForShoulderGoal(EasyNPC<?> easyNPC) {
    easyNPC.getMob().method_5977(true);
    // Moves the tick count of the NPC past the default cooldown of the goal.
    easyNPC.getMob().field_6012 = TICK_COUNT_AFTER_DEFAULT_COOLDOWN;
  }

  /**
   * Sits the NPC on the left shoulder and puts it down again with a remount cooldown.
   *
   * @return the dismounted NPC from the world, or empty if a step failed
   */
  private static Optional<EasyNPC<?>> sitAndDismountWithCooldown(class_4516 helper,
      EasyNPC<?> easyNPC, class_3222 serverPlayer) {
    // Every failure is reported here, so callers only need to return on empty.
    UUID entityUUID = easyNPC.getEntityUUID();
    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer)) {
      helper.method_35995("NPC " + entityUUID + " did not sit on the shoulder");
      return Optional.empty();
    }
    // The game time is read right before the dismount. The expected remount time assumes both
    // happen in the same tick.
    long dismountGameTime = helper.method_35943().method_8510();
    if (!EasyNPCShoulderHandler.dismount(
        serverPlayer, ShoulderSide.LEFT, REMOUNT_COOLDOWN_TICKS)) {
      helper.method_35995("NPC " + entityUUID + " was not dismounted with a remount cooldown");
      return Optional.empty();
    }

    // The dismounted NPC must carry its remount cooldown.
    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, helper.method_35943());
    if (dismountedNPC == null) {
      helper.method_35995("Dismounted NPC " + entityUUID + " was not found in the world");
      return Optional.empty();
    }
    long remountAllowedGameTime =
        EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC);
    // Worked numbers: a dismount at game time 1000 must allow a remount at 1020.
    if (remountAllowedGameTime != dismountGameTime + REMOUNT_COOLDOWN_TICKS) {
      helper.method_35995(
          "NPC may remount at "
              + remountAllowedGameTime
              + " instead of "
              + (dismountGameTime + REMOUNT_COOLDOWN_TICKS));
      return Optional.empty();
    }
    return Optional.of(dismountedNPC);
  }

  /**
   * Checks both sides of the shoulder state, the player's left shoulder data and the stored state,
   * because either one can be lost alone.
   */
  private static void assertStillOnLeftShoulder(class_4516 helper,
      class_3222 serverPlayer, UUID entityUUID) {
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(serverPlayer, ShoulderSide.LEFT);
    // An empty Optional counts as a lost NPC, the same as a different UUID.
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      helper.method_35995("Left shoulder lost NPC " + entityUUID);
      return;
    }
    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      helper.method_35995(
          "NPC "
              + entityUUID
              + " is no longer stored as sitting on a shoulder");
    }
  }
}
