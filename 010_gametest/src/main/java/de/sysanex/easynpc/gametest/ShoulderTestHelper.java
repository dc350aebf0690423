/*
 * Game test routines for NPCs that sit on a player's shoulder. Each public assert method builds
 * its own NPC and server player through GameTestHelpers, drives EasyNPCShoulderHandler,
 * EasyNPCEntityHandler or a fresh SitOnOwnerShoulderGoal, and then checks the level, the player's
 * shoulder slots and the removal reason held by NPCEntityManager. Every failed check passes its
 * message to method_73071 and returns, so a later check runs only when the earlier ones held.
 * Checks that need ticks to pass are scheduled with method_36003 and end with method_36036, while
 * the others finish at once. The listener, the duplicate entity, the parrot and the respawned
 * player are undone through GameTestHelpers.addCleanup.
 */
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

import net.minecraft.class_10387;
import net.minecraft.class_11352;
import net.minecraft.class_11362;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1453;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_3730;
import net.minecraft.class_4516;
import net.minecraft.class_8942;

/** Shared setup and assertions for Game Tests regarding the shoulder functionality. */
public class ShoulderTestHelper {

  // Grace period a shoulder resident gets after leaving the shoulder again.
  public static final int REMOUNT_COOLDOWN_TICKS = 20;

  // Timeout for the test which waits for a chase without progress to stop.
  public static final int NO_PROGRESS_TEST_TIMEOUT_TICKS = 200;

  // Cooldown of the shoulder objective used by the goal tests.
  private static final int OBJECTIVE_COOLDOWN_TICKS = 40;

  // Ticks to wait after the NPC sat down, before the vanilla shoulder release is triggered.
  private static final int VANILLA_SHOULDER_RELEASE_DELAY_TICKS = 25;

  // A tick count far enough for the shoulder objective to start, whichever cooldown it uses.
  private static final int TICK_COUNT_AFTER_DEFAULT_COOLDOWN = 101;

  /**
   * Start distance given to the goal in the max distance test. The far position lies MAX_DISTANCE
   * + 1 = 5 blocks along x from the player's start, so it is out of range by a full block.
   */
  private static final float MAX_DISTANCE = 4.0F;
  /**
   * Allowed gap between the dismounted NPC's y and the player's y. A difference of 0.0000005
   * passes and a difference of one block fails.
   */
  private static final double POSITION_TOLERANCE = 1.0E-6D;

  /**
   * Holds only static helpers, so no instances are made.
   */
  private ShoulderTestHelper() {}

  /**
   * Places the player at (2.0, 2.0, 1.0), one block along x from the NPC that mockStoredNPC puts
   * at (1.0, 2.0, 1.0), and passes true to method_24830. The sit, two-shoulder, first dismount and
   * revive tests use this player; the blocking and cooldown tests use mockCenteredPlayer.
   */
  private static class_3222 mockGroundedPlayer(class_4516 gameTestHelper, String name) {
    class_3222 player =
        GameTestHelpers.mockServerPlayer(gameTestHelper, new class_243(2.0D, 2.0D, 1.0D), name);
    player.method_24830(true);
    return player;
  }

  /** Creates an NPC and stores it in the NPC data. */
  private static EasyNPC<?> mockStoredNPC(class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC =
        GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, new class_243(1.0D, 2.0D, 1.0D));
    // The saved entry is what getStoredRemovalReason reads. Without it, the removal reason checks
    // would see an empty Optional and fail.
    NPCEntityManager.saveNPC(easyNPC);
    return easyNPC;
  }

  /**
   * Empty when NPCEntityManager holds no entry for the UUID. Callers treat that the same as a
   * wrong reason.
   */
  private static Optional<NPCRemovalReason> getStoredRemovalReason(UUID entityUUID) {
    return NPCEntityManager.getNPC(entityUUID)
        .map(savedEntry -> savedEntry.metadata().removalReason());
  }

  /**
   * Sits a stored NPC on a grounded player and then checks, in order: that method_31481 reports
   * the entity gone from the level, that the left slot names its UUID, that the saved removal
   * reason is ON_SHOULDER and that isOnShoulder agrees. Last, EasyNPCEntityHandler.spawn must
   * refuse to bring the same UUID back while it is carried.
   */
  public static void assertSitOnShoulderStoresNPC(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockGroundedPlayer(gameTestHelper, "shoulder-sit-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071(
          "NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }
    if (!easyNPC.getEntity().method_31481()) {
      gameTestHelper.method_73071("NPC is still in the world while it sits on the shoulder");
      return;
    }

    // The first NPC on an empty player is expected on LEFT. assertSecondNPCUsesRightShoulder
    // relies on the same order for the second one.
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(player, ShoulderSide.LEFT);
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      gameTestHelper.method_73071(
          "Left shoulder holds " + shoulderUUID + " instead of NPC " + entityUUID);
      return;
    }

    // The saved metadata must carry ON_SHOULDER while the NPC is carried.
    // assertDismountRespawnsNPC checks that a dismount sets it back to NONE.
    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.ON_SHOULDER) {
      gameTestHelper.method_73071(
          "NPC on the shoulder is stored with the removal reason " + removalReason);
      return;
    }
    // isOnShoulder takes only the UUID, so this checks the handler's own record without going
    // through the player.
    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      gameTestHelper.method_73071(
          "NPC " + entityUUID + " is not reported as sitting on a shoulder");
      return;
    }

    // The NPC sits on the shoulder, so a spawn has to be rejected.
    if (EasyNPCEntityHandler.spawn(entityUUID, gameTestHelper.method_35943())) {
      gameTestHelper.method_73071("NPC on the shoulder was spawned a second time");
    }
  }

  /**
   * Fills both slots of one player, with the first NPC expected on LEFT and the second on RIGHT. A
   * third sit must then return false and leave the third NPC in the level.
   */
  public static void assertSecondNPCUsesRightShoulder(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    // All three NPCs are stored at (1.0, 2.0, 1.0) before any sit, so the third one already exists
    // in the level when the full player refuses it.
    EasyNPC<?> leftNPC = mockStoredNPC(gameTestHelper, entityType);
    EasyNPC<?> rightNPC = mockStoredNPC(gameTestHelper, entityType);
    EasyNPC<?> thirdNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockGroundedPlayer(gameTestHelper, "shoulder-both-player");

    if (!EasyNPCShoulderHandler.sitOnShoulder(leftNPC, player)
        || !EasyNPCShoulderHandler.sitOnShoulder(rightNPC, player)) {
      gameTestHelper.method_73071("Two NPCs did not sit on both shoulders");
      return;
    }

    // Only the right slot is compared here; the first NPC on the left slot is covered by
    // assertSitOnShoulderStoresNPC.
    Optional<UUID> rightUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(player, ShoulderSide.RIGHT);
    if (rightUUID.isEmpty() || !rightUUID.get().equals(rightNPC.getEntityUUID())) {
      gameTestHelper.method_73071(
          "Right shoulder holds " + rightUUID + " instead of the second NPC");
      return;
    }

    // A player can carry only two entities, so both shoulders are taken now.
    if (EasyNPCShoulderHandler.sitOnShoulder(thirdNPC, player)
        || thirdNPC.getEntity().method_31481()) {
      gameTestHelper.method_73071(
          "A third NPC sat on a player whose shoulders are both taken");
    }
  }

  /** The whole route a shoulder NPC takes back: observers, entity and manager. */
  public static void assertDismountRespawnsNPC(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockGroundedPlayer(gameTestHelper, "shoulder-dismount-player");
    UUID entityUUID = easyNPC.getEntityUUID();
    // The anonymous listener can only write to an effectively final holder, so the dismounted UUID
    // is kept in an AtomicReference and read after the dismount. It stays null if no dismount
    // event arrives.
    AtomicReference<UUID> dismountedUUID = new AtomicReference<>();

    // Mount events are ignored; only onShoulderDismounted records which NPC came down.
    ShoulderEventListener shoulderEventListener =
        new ShoulderEventListener() {

          @Override
          public void onShoulderMounted(
              EasyNPC<?> easyNPC, class_1657 player, ShoulderSide shoulderSide) {}

          @Override
          public void onShoulderDismounted(EasyNPC<?> dismountedNPC) {
            dismountedUUID.set(dismountedNPC.getEntityUUID());
          }
        };
    // The listener is registered before the sit, and its removal is queued through addCleanup. It
    // is therefore unregistered even when a check returns early.
    EasyNPCEventRegistry.registerShoulderEventListener(shoulderEventListener);
    GameTestHelpers.addCleanup(
        gameTestHelper,
        () -> EasyNPCEventRegistry.unregisterShoulderEventListener(shoulderEventListener));

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }
    // The plain two-argument dismount is used here, while sitAndDismountWithCooldown passes
    // REMOUNT_COOLDOWN_TICKS as a third argument.
    if (!EasyNPCShoulderHandler.dismount(player, ShoulderSide.LEFT)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " was not dismounted from the left shoulder");
      return;
    }

    // The left shoulder slot has to be empty after the dismount.
    if (!player.method_74074().method_33133()) {
      gameTestHelper.method_73071("Left shoulder still holds the NPC after the dismount");
      return;
    }
    // The NPC is looked up by UUID in the test level. A null result means the dismount returned
    // true without putting an entity back.
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.method_35943())
        == null) {
      gameTestHelper.method_73071("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    // A successful dismount has to reset the saved removal reason from ON_SHOULDER to NONE.
    Optional<NPCRemovalReason> removalReason = getStoredRemovalReason(entityUUID);
    if (removalReason.isEmpty() || removalReason.get() != NPCRemovalReason.NONE) {
      gameTestHelper.method_73071(
          "Dismounted NPC still uses the removal reason " + removalReason);
      return;
    }

    // equals is called on the known UUID, so a null reference from a missing event makes it return
    // false instead of throwing.
    if (!entityUUID.equals(dismountedUUID.get())) {
      gameTestHelper.method_73071("Dismount event was not fired for NPC " + entityUUID);
    }
  }

  /**
   * Compares two entity types through SitOnOwnerShoulderGoal.fitsOnShoulder: the small one must
   * fit and the large one must not. Both NPCs are only stored, never seated.
   */
  public static void assertShoulderSizeLimit(
      class_4516 gameTestHelper, class_1299<?> smallEntityType, class_1299<?> largeEntityType) {
    EasyNPC<?> smallNPC = mockStoredNPC(gameTestHelper, smallEntityType);
    EasyNPC<?> largeNPC = mockStoredNPC(gameTestHelper, largeEntityType);

    if (!SitOnOwnerShoulderGoal.fitsOnShoulder(smallNPC.getEntity())) {
      gameTestHelper.method_73071(
          "Small NPC " + smallEntityType + " does not fit on a shoulder");
      return;
    }
    if (SitOnOwnerShoulderGoal.fitsOnShoulder(largeNPC.getEntity())) {
      gameTestHelper.method_73071("Large NPC " + largeEntityType + " fits on a shoulder");
    }
  }

  /**
   * Toggles CAN_SIT_ON_SHOULDER on and then off. The test expects setInteractionAttribute itself
   * to add and remove the SIT_ON_OWNER_SHOULDER objective, with no separate objective call.
   */
  public static void assertAttributeTogglesObjective(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);

    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, true);
    if (!EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      gameTestHelper.method_73071("Enabling \"Sit on Shoulder\" did not add the shoulder objective");
      return;
    }

    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, false);
    if (EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER)) {
      gameTestHelper.method_73071(
          "Disabling \"Sit on Shoulder\" did not remove the shoulder objective");
    }
  }

  /**
   * If the UUID of the dismounted NPC is reused (e.g. by a spawner or a duplicated entity), moving
   * the existing entity back to the ground would end up in a duplicated UUID and a lost NPC. The
   * dismount has to fail, and the NPC stays on the shoulder.
   */
  public static void assertDismountKeepsNPCWhenUUIDTaken(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    // The centered player stands in block (1, 2, 1). The duplicate is placed at (0.5, 2.0, 0.5)
    // rather than into that block.
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-taken-uuid-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Reuse the UUID of the dismounted NPC, as a spawner or a duplicated entity would do.
    class_1308 duplicate =
        (class_1308)
            class_1299.field_6093.method_5883(
                gameTestHelper.method_35943(), class_3730.field_52444);
    // The duplicate takes the NPC's UUID before it is added to the level, so the later dismount
    // finds that UUID already in use.
    duplicate.method_5826(entityUUID);
    // method_5977(true) is the same call prepareForShoulderGoal makes, which the no-progress test
    // describes as leaving the NPC without AI.
    duplicate.method_5977(true);
    duplicate.method_33574(gameTestHelper.method_35978(new class_243(0.5D, 2.0D, 0.5D)));
    // If the level refuses the duplicate, the UUID is not taken and the rest of the test would
    // prove nothing, so the test stops here.
    if (!gameTestHelper.method_35943().method_8649(duplicate)) {
      gameTestHelper.method_73071(
          "Unable to occupy the UUID " + entityUUID + " with another entity");
      return;
    }
    // Cleanup is registered only after the add succeeded, so method_31472 is queued only for a
    // duplicate that is in the level.
    GameTestHelpers.addCleanup(gameTestHelper, duplicate::method_31472);

    // A true result here would mean the handler placed an entity under a UUID that is already in
    // use.
    if (EasyNPCShoulderHandler.dismount(player, ShoulderSide.LEFT)) {
      gameTestHelper.method_73071(
          "Dismount succeeded although the UUID " + entityUUID + " is taken");
      return;
    }

    // A refused dismount must leave both the left slot and the shoulder record untouched.
    assertStillOnLeftShoulder(gameTestHelper, player, entityUUID);
  }

  /**
   * An NPC has to be placed standing on the ground, so a dismount into a solid block has to be
   * rejected.
   */
  public static void assertDismountKeepsNPCWhenBlocked(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Both blocks the player stands in are filled, so no free dismount position exists.
    gameTestHelper.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
    // The centered player at (1.5, 2.0, 1.5) lies in block (1, 2, 1), so this second block at (1,
    // 3, 1) fills the space above it.
    gameTestHelper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    // The blocks go in after the sit, so only the dismount meets them.
    if (EasyNPCShoulderHandler.dismount(player, ShoulderSide.LEFT)) {
      gameTestHelper.method_73071(
          "Dismount succeeded although every dismount position is blocked");
      return;
    }

    // Besides the false result, no entity with the UUID may exist in the level, which also catches
    // a placement that happened despite the refusal.
    if (LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.method_35943())
        != null) {
      gameTestHelper.method_73071("NPC " + entityUUID + " was put into a blocked position");
      return;
    }

    assertStillOnLeftShoulder(gameTestHelper, player, entityUUID);
  }

  /** Under a low ceiling the usual dismount offsets are blocked, so the player position is used. */
  public static void assertDismountFallsBackToPlayerPosition(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-low-ceiling-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // A block at the head height of the player forms the low ceiling.
    gameTestHelper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    // Only the head block is filled. Unlike in assertDismountKeepsNPCWhenBlocked, block (1, 2, 1)
    // stays free, so the dismount is expected to succeed.
    if (!EasyNPCShoulderHandler.dismount(player, ShoulderSide.LEFT)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " was not dismounted below a low ceiling");
      return;
    }

    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.method_35943());
    if (dismountedNPC == null) {
      gameTestHelper.method_73071("Dismounted NPC " + entityUUID + " was not found in the world");
      return;
    }

    // Only y is compared, which separates a drop at the player's own height from a position moved
    // up or down by a block.
    double dismountedY = dismountedNPC.getEntity().method_23318();
    if (Math.abs(dismountedY - player.method_23318()) > POSITION_TOLERANCE) {
      gameTestHelper.method_73071(
          "NPC was put down at y=" + dismountedY + " instead of the player y=" + player.method_23318());
    }
  }

  /** A dismount with a remount cooldown keeps the goal from starting again right away. */
  public static void assertOwnerDismountBlocksRemount(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-remount-player");
    // The owner is set by hand because this NPC comes from mockStoredNPC rather than mockOwnedNPC,
    // so the goal built after the dismount has an owner to consider.
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(player.method_5667());

    // The helper has already reported its own failure when it returns empty, so this method only
    // returns.
    Optional<EasyNPC<?>> dismountedNPC =
        sitAndDismountWithCooldown(gameTestHelper, easyNPC, player);
    if (dismountedNPC.isEmpty()) {
      return;
    }

    // The preparation is applied to the NPC found again by UUID after the dismount, because that
    // is the entity the goal uses. Its tick count of 101 keeps the NPC's age from blocking the
    // start check.
    prepareForShoulderGoal(dismountedNPC.get());
    // A cooldown of 0 switches off the objective cooldown, leaving the remount cooldown from the
    // dismount as the one under test.
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            dismountedNPC.get(),
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setCooldownTicks(0));
    if (goal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC wants to sit on the shoulder again during the remount cooldown");
      return;
    }

    // The remount window ends at dismount time + 20. Waiting 21 ticks lands one tick past it, so
    // method_6264 must now be true.
    gameTestHelper.method_36003(
        REMOUNT_COOLDOWN_TICKS + 1L, () -> {
          if (!goal.method_6264()) {
            gameTestHelper.method_73071(
                "NPC does not want to sit on the shoulder after the remount cooldown");
            return;
          }
          gameTestHelper.method_36036();
        });
  }

  public static void assertRemountCooldownSurvivesReload(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-reload-player");
    Optional<EasyNPC<?>> dismountedNPC =
        sitAndDismountWithCooldown(gameTestHelper, easyNPC, player);
    if (dismountedNPC.isEmpty()) {
      return;
    }

    // The dismounted NPC is written into a fresh value output, and method_5892 builds a new entity
    // from that data. The check thus compares the live NPC with an entity made only from saved
    // data.
    class_11362 entityOutput = createValueOutput(gameTestHelper);
    dismountedNPC.get().getEntity().method_5662(entityOutput);
    Optional<class_1297> reloadedEntity =
        class_1299.method_5892(
            class_11352.method_71417(
                class_8942.field_60348,
                gameTestHelper.method_35943().method_30349(),
                entityOutput.method_71475()),
            gameTestHelper.method_35943(),
            class_3730.field_52444);
    // The pattern binds reloadedNPC only when the loaded entity is an EasyNPC, so an entity of
    // another type counts as a load failure.
    if (reloadedEntity.isEmpty() || !(reloadedEntity.get() instanceof EasyNPC<?> reloadedNPC)) {
      gameTestHelper.method_73071("Dismounted NPC could not be loaded from its saved data");
      return;
    }

    // The expected time is read from the live NPC instead of being recomputed;
    // sitAndDismountWithCooldown has already checked that it equals dismount time + 20.
    long expectedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC.get());
    long reloadedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(reloadedNPC);
    if (reloadedGameTime != expectedGameTime) {
      gameTestHelper.method_73071(
          "Reloaded NPC may remount at "
              + reloadedGameTime
              + " instead of "
              + expectedGameTime);
    }
  }

  public static void assertShoulderCooldownFromObjective(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-objective-cooldown-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, player);
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));

    // With a cooldown of 40, a tick count of exactly 40 must still be refused. Together with the
    // check at 41, this fixes the boundary as strictly greater than the cooldown.
    easyNPC.getMob().field_6012 = OBJECTIVE_COOLDOWN_TICKS;
    if (goal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC wants to sit on the shoulder before the objective cooldown elapsed");
      return;
    }

    // One tick more, 41 > 40, and the start check has to accept.
    easyNPC.getMob().field_6012 = OBJECTIVE_COOLDOWN_TICKS + 1;
    if (!goal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC does not want to sit on the shoulder after the objective cooldown");
    }
  }

  public static void assertShoulderGoalRespectsMaxDistance(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-max-distance-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, player);
    // The start distance of 4 and the cooldown of 40 are the only options set. The NPC's tick
    // count of 101 from mockOwnedNPC is already past that cooldown.
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setStartDistance(MAX_DISTANCE)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));
    // The position is read once and reused, so moving the player out and back returns it to
    // exactly the same spot.
    class_243 nearPosition = player.method_73189();
    class_243 farPosition = nearPosition.method_1031(MAX_DISTANCE + 1.0D, 0.0D, 0.0D);

    // Beyond the configured distance the NPC does not even start to chase its owner.
    player.method_33574(farPosition);
    if (goal.method_6264()) {
      gameTestHelper.method_73071("NPC starts to chase an owner beyond its max distance");
      return;
    }

    player.method_33574(nearPosition);
    if (!goal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC does not start to chase an owner within its max distance");
      return;
    }

    // Even an already running chase is aborted, as soon as the owner leaves that range.
    goal.method_6269();
    player.method_33574(farPosition);
    if (goal.method_6266()) {
      gameTestHelper.method_73071(
          "NPC keeps chasing an owner who moved beyond its max distance");
      return;
    }

    // The aborted chase still marks the objective as finished, so the cooldown applies.
    goal.method_6270();
    // The player is back in range, so a refusal here comes from the cooldown begun by method_6270
    // and not from distance.
    player.method_33574(nearPosition);
    if (goal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC chases its owner again before the cooldown of the aborted chase");
    }
  }

  /** The chase stops if the NPC does not get closer to its owner anymore. */
  public static void assertShoulderGoalStopsWithoutProgress(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-no-progress-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, player);
    SitOnOwnerShoulderGoal goal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER)
                .setCooldownTicks(OBJECTIVE_COOLDOWN_TICKS));
    // The owner is within the goal's default start distance and the tick count 101 exceeds the
    // cooldown of 40, so this first start check is expected to pass.
    if (!goal.method_6264()) {
      gameTestHelper.method_73071("NPC does not start to chase its owner");
      return;
    }
    goal.method_6269();

    // The NPC has no AI, so it does not get any closer to its owner.
    gameTestHelper.method_36003(
        NO_PROGRESS_TEST_TIMEOUT_TICKS / 4L, () -> {
          if (!goal.method_6266()) {
            gameTestHelper.method_73071("NPC gave up the chase before the progress timeout");
          }
        });
    // At 101 ticks the chase must have ended. Together with the 50-tick check, this expects the
    // goal to give up after tick 50 and by tick 101, well inside the 200-tick timeout.
    gameTestHelper.method_36003(
        101L, () -> {
          if (goal.method_6266()) {
            gameTestHelper.method_73071("NPC keeps chasing its owner without getting closer");
            return;
          }

          // Like after reaching the owner, giving up consumes the objective cooldown.
          goal.method_6270();
          // The cooldown of 40 counts from this stop, so an immediate start check must refuse.
          if (goal.method_6264()) {
            gameTestHelper.method_73071(
                "NPC chases its owner again before the cooldown of the aborted chase");
            return;
          }

          gameTestHelper.method_36036();
        });
  }

  /** With "only out of combat" the NPC waits while its owner is hurt or attacking. */
  public static void assertShoulderGoalWaitsOutOfCombat(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-combat-player");
    EasyNPC<?> easyNPC = mockOwnedNPC(gameTestHelper, entityType, player);
    // The attacker is spawned and then given method_5977(true), like the NPCs in the goal tests,
    // and placed at (0.5, 2.0, 0.5).
    class_1308 attacker =
        (class_1308) GameTestHelpers.spawnEntityType(gameTestHelper, class_1299.field_6051);
    attacker.method_5977(true);
    attacker.method_33574(gameTestHelper.method_35978(new class_243(0.5D, 2.0D, 0.5D)));

    // Both goals share one NPC and owner and differ only in setOnlyOutOfCombat(true), so a
    // different result can come only from that option.
    SitOnOwnerShoulderGoal outOfCombatGoal =
        new SitOnOwnerShoulderGoal(
            easyNPC,
            new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER).setOnlyOutOfCombat(true));
    SitOnOwnerShoulderGoal defaultGoal =
        new SitOnOwnerShoulderGoal(
            easyNPC, new ObjectiveDataEntry(ObjectiveType.SIT_ON_OWNER_SHOULDER));

    // An owner hurt by a mob counts as in combat.
    player.method_6015(attacker);
    // After method_6015 with the attacker, the owner counts as hurt, so the out-of-combat goal
    // must refuse.
    if (outOfCombatGoal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC wants to sit on the shoulder of an owner who was just hurt");
      return;
    }
    // The same owner is a valid target without the "only out of combat" option.
    if (!defaultGoal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC without \"only out of combat\" refuses an owner who was just hurt");
      return;
    }
    // The hurt state is cleared before the attack case, so the last check fails only on the attack
    // and not on the earlier hurt.
    player.method_6015(null);

    // An owner who just attacked a mob counts as in combat as well.
    player.method_6114(attacker);
    // Only the out-of-combat goal is checked for the attack case; the default goal was already
    // shown to ignore combat.
    if (outOfCombatGoal.method_6264()) {
      gameTestHelper.method_73071(
          "NPC wants to sit on the shoulder of an owner who just attacked");
    }
  }

  /** An NPC on the shoulder must not be revived. */
  public static void assertReviveRejectsNPCOnShoulder(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockGroundedPlayer(gameTestHelper, "shoulder-revive-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071(
          "NPC " + entityUUID + " did not sit on the shoulder of a grounded player");
      return;
    }
    // Like the spawn in assertSitOnShoulderStoresNPC, revive must refuse an NPC whose record says
    // it is carried.
    if (EasyNPCEntityHandler.revive(entityUUID, gameTestHelper.method_35943())) {
      gameTestHelper.method_73071("NPC on the shoulder was revived a second time");
      return;
    }
    // The refused revive must also leave the left slot and the shoulder record as they were.
    assertStillOnLeftShoulder(gameTestHelper, player, entityUUID);
  }

  /** The vanilla shoulder release has to put the NPC down. */
  public static void assertVanillaShoulderReleaseRespawnsNPC(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-vanilla-release-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // The release is triggered 25 ticks after the sit, not in the same tick.
    gameTestHelper.method_36003(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
          // The checks run right after the release in the same callback, with no tick in between.
          releaseShoulderEntitiesByFlying(player);

          if (LivingEntityManager.getServerEasyNPCEntityByUUID(
                  entityUUID, gameTestHelper.method_35943())
              == null) {
            gameTestHelper.method_73071(
                "NPC " + entityUUID + " was not put down by the vanilla shoulder release");
            return;
          }
          // The left shoulder data has to be cleared.
          if (!player.method_74074().method_33133()) {
            gameTestHelper.method_73071("Left shoulder still holds data after the NPC was put down");
            return;
          }
          // Besides the empty slot and the NPC being back in the level, the handler's own record
          // must no longer list the UUID.
          if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
            gameTestHelper.method_73071(
                "NPC " + entityUUID + " is still stored as sitting on a shoulder");
            return;
          }

          gameTestHelper.method_36036();
        });
  }

  /** Without a free dismount position the NPC stays on the shoulder during the vanilla release. */
  public static void assertVanillaShoulderReleaseKeepsBlockedNPC(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-vanilla-blocked-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // A parrot sits on the right shoulder.
    class_1453 parrot =
        (class_1453)
            class_1299.field_6104.method_5883(gameTestHelper.method_35943(), class_3730.field_52444);
    // The parrot is written into a value output, and that data goes onto the player through
    // method_74073. The release later reads the right slot through method_74075.
    class_11362 parrotOutput = createValueOutput(gameTestHelper);
    // A null parrot, a failed write or a refused slot all stop the test, so the release below
    // starts with the NPC on the left and the parrot on the right.
    if (parrot == null
        || !parrot.method_5662(parrotOutput)
        || !player.method_74073(parrotOutput.method_71475())) {
      gameTestHelper.method_73071("Unable to put a parrot on the right shoulder");
      return;
    }
    // Cleanup finds the parrot in the level by this UUID and removes it only if it is present.
    UUID parrotUUID = parrot.method_5667();
    GameTestHelpers.addCleanup(
        gameTestHelper,
        () -> {
          class_1297 releasedParrot = gameTestHelper.method_35943().method_66347(parrotUUID);
          if (releasedParrot != null) {
            releasedParrot.method_31472();
          }
        });

    // Both blocks the player stands in are filled, so no free dismount position exists.
    gameTestHelper.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
    gameTestHelper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    gameTestHelper.method_36003(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
          // The same release as in assertVanillaShoulderReleaseRespawnsNPC, but here both blocks
          // around the player are filled.
          releaseShoulderEntitiesByFlying(player);

          // The NPC must not appear in the level even though the release ran.
          if (LivingEntityManager.getServerEasyNPCEntityByUUID(
                  entityUUID, gameTestHelper.method_35943())
              != null) {
            gameTestHelper.method_73071("NPC " + entityUUID + " was put into a blocked position");
            return;
          }
          // The parrot on the right shoulder has to be released.
          if (!player.method_74075().method_33133()) {
            gameTestHelper.method_73071("Parrot on the right shoulder was not released");
            return;
          }
          // Each slot is handled on its own: the parrot must leave the right slot while the
          // blocked NPC stays on the left.
          assertStillOnLeftShoulder(gameTestHelper, player, entityUUID);

          gameTestHelper.method_36036();
        });
  }

  public static void assertPlayerDeathPutsNPCDown(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-death-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // The 25-tick wait comes before the kill, as it does before the release in the vanilla release
    // tests.
    gameTestHelper.method_36003(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
          // Killing the player has to put the NPC down.
          player.method_5768(gameTestHelper.method_35943());

          if (LivingEntityManager.getServerEasyNPCEntityByUUID(
                  entityUUID, gameTestHelper.method_35943())
              == null) {
            gameTestHelper.method_73071(
                "NPC " + entityUUID + " was not put down when its player died");
            return;
          }
          // Being back in the level is not enough; the shoulder record must be cleared too.
          if (EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
            gameTestHelper.method_73071(
                "NPC " + entityUUID + " is still stored as sitting on a shoulder");
            return;
          }

          gameTestHelper.method_36036();
        });
  }

  /** A blocked NPC stays on the shoulder of the player after the player respawned. */
  public static void assertBlockedNPCStaysOnShoulderAfterRespawn(
      class_4516 gameTestHelper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    class_3222 player = mockCenteredPlayer(gameTestHelper, "shoulder-respawn-player");
    UUID entityUUID = easyNPC.getEntityUUID();

    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return;
    }

    // Both blocks the player stands in are filled, so no free dismount position exists.
    gameTestHelper.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
    gameTestHelper.method_35984(new class_2338(1, 3, 1), class_2246.field_10340);

    gameTestHelper.method_36003(
        VANILLA_SHOULDER_RELEASE_DELAY_TICKS, () -> {
          // Here the player is killed inside the blocked space, so no free dismount position
          // exists at death.
          player.method_5768(gameTestHelper.method_35943());
          class_3324 playerList =
              gameTestHelper.method_35943().method_8503().method_3760();
          // The shoulder check below reads respawnedPlayer, the object method_14556 returns,
          // rather than the killed player.
          class_3222 respawnedPlayer =
              playerList.method_14556(player, false, class_1297.class_5529.field_26998);
          // Cleanup passes the respawned player to method_14611 on the same player list.
          GameTestHelpers.addCleanup(
              gameTestHelper, () -> playerList.method_14611(respawnedPlayer));

          // The blocked NPC must not have been put into the level at any point during the death
          // and respawn.
          if (LivingEntityManager.getServerEasyNPCEntityByUUID(
                  entityUUID, gameTestHelper.method_35943())
              != null) {
            gameTestHelper.method_73071("NPC " + entityUUID + " was put into a blocked position");
            return;
          }

          // The NPC has to sit on the respawned player again.
          assertStillOnLeftShoulder(gameTestHelper, respawnedPlayer, entityUUID);

          gameTestHelper.method_36036();
        });
  }

  /**
   * Both callers build their output from the test level's method_30349 with
   * class_8942.field_60348. assertRemountCooldownSurvivesReload reads the saved data back with the
   * same two arguments.
   */
  private static class_11362 createValueOutput(class_4516 gameTestHelper) {
    return class_11362.method_71459(class_8942.field_60348, gameTestHelper.method_35943().method_30349());
  }

  /**
   * Sets field_7479 on method_31549 to true and runs method_6007 once. The tests that call this
   * read the player's slots right after it returns.
   */
  private static void releaseShoulderEntitiesByFlying(class_3222 player) {
    player.method_31549().field_7479 = true;
    player.method_6007();
  }

  /**
   * Same as mockGroundedPlayer except for two things. The position (1.5, 2.0, 1.5) is the middle
   * of block (1, 2, 1), which the blocking tests fill. There is also an extra method_65306 call on
   * field_13987 with a new class_10387.
   */
  private static class_3222 mockCenteredPlayer(class_4516 gameTestHelper, String name) {
    class_3222 player =
        GameTestHelpers.mockServerPlayer(gameTestHelper, new class_243(1.5D, 2.0D, 1.5D), name);
    player.method_24830(true);
    player.field_13987.method_65306(new class_10387());
    return player;
  }

  /**
   * Stores the NPC, sets the player as owner and applies the goal preparation, in that order. The
   * goal tests build their SitOnOwnerShoulderGoal on this NPC directly, without any sit.
   */
  private static EasyNPC<?> mockOwnedNPC(
      class_4516 gameTestHelper, class_1299<?> entityType, class_3222 player) {
    EasyNPC<?> easyNPC = mockStoredNPC(gameTestHelper, entityType);
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(player.method_5667());
    prepareForShoulderGoal(easyNPC);
    return easyNPC;
  }

  /**
   * A tick count of 101 clears the objective cooldown of 40 and, per the constant's note, any
   * default cooldown. Tests that need a different age overwrite field_6012 afterwards, as
   * assertShoulderCooldownFromObjective does.
   */
  private static void prepareForShoulderGoal(EasyNPC<?> easyNPC) {
    easyNPC.getMob().method_5977(true);
    easyNPC.getMob().field_6012 = TICK_COUNT_AFTER_DEFAULT_COOLDOWN;
  }

  /**
   * Shared first half of the cooldown tests: sit, dismount LEFT with a 20-tick remount cooldown,
   * find the NPC again by UUID and check its remount time. Any failure is reported here and turns
   * into an empty Optional, so callers only need to return.
   */
  private static Optional<EasyNPC<?>> sitAndDismountWithCooldown(
      class_4516 gameTestHelper, EasyNPC<?> easyNPC, class_3222 player) {
    UUID entityUUID = easyNPC.getEntityUUID();
    if (!EasyNPCShoulderHandler.sitOnShoulder(easyNPC, player)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " did not sit on the shoulder");
      return Optional.empty();
    }

    // Read before the dismount in the same tick, so the expected remount time starts from the game
    // time of the dismount.
    long dismountGameTime = gameTestHelper.method_35943().method_75260();
    if (!EasyNPCShoulderHandler.dismount(player, ShoulderSide.LEFT, REMOUNT_COOLDOWN_TICKS)) {
      gameTestHelper.method_73071(
          "NPC " + entityUUID + " was not dismounted with a remount cooldown");
      return Optional.empty();
    }

    EasyNPC<?> dismountedNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.method_35943());
    if (dismountedNPC == null) {
      gameTestHelper.method_73071("Dismounted NPC " + entityUUID + " was not found in the world");
      return Optional.empty();
    }
    long remountAllowedGameTime = EasyNPCShoulderHandler.getRemountAllowedGameTime(dismountedNPC);
    // For example, a dismount at game time 1000 must give 1020; 1019 or 1021 fails.
    if (remountAllowedGameTime != dismountGameTime + REMOUNT_COOLDOWN_TICKS) {
      gameTestHelper.method_73071(
          "NPC may remount at "
              + remountAllowedGameTime
              + " instead of "
              + (dismountGameTime + REMOUNT_COOLDOWN_TICKS));
      return Optional.empty();
    }
    return Optional.of(dismountedNPC);
  }

  /**
   * Shared final check after a refused release or placement: the left slot must still name the
   * UUID, and isOnShoulder must still report it. The respawn test passes the respawned player here
   * instead of the killed one.
   */
  private static void assertStillOnLeftShoulder(
      class_4516 gameTestHelper, class_3222 player, UUID entityUUID) {
    Optional<UUID> shoulderUUID =
        EasyNPCShoulderHandler.getShoulderNPCUUID(player, ShoulderSide.LEFT);
    if (shoulderUUID.isEmpty() || !shoulderUUID.get().equals(entityUUID)) {
      gameTestHelper.method_73071("Left shoulder lost NPC " + entityUUID);
      return;
    }
    if (!EasyNPCShoulderHandler.isOnShoulder(entityUUID)) {
      gameTestHelper.method_73071("NPC " + entityUUID + " is no longer stored as sitting on a shoulder");
    }
  }
}
