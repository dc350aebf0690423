/*
 * Drives the easy_npc objective console command against a freshly mocked NPC and checks the stored
 * objective data and the NPC's goal selector afterwards. Each public assert method builds its own
 * NPC at a fixed position and runs command strings through a console source placed at that same
 * spot. It then compares each command's integer result with the expected value: 1 where the
 * command should succeed, 0 where it should be rejected. The follow-owner checks first attach an
 * owner and set the objective, then look at which goal instances are registered, so replacement
 * and removal are verified in the goal selector as well as in the objective data.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.api.handler.EasyNPCAttributeHandler;
import de.sysanex.easynpc.api.handler.EasyNPCObjectiveHandler;
import de.sysanex.easynpc.data.attribute.InteractionAttributeType;
import de.sysanex.easynpc.data.objective.ObjectiveDataEntry;
import de.sysanex.easynpc.data.objective.ObjectiveType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

public class ObjectiveCommandTestHelper {

  /**
   * The NPC and the console command source share this position, so every command runs at the NPC's
   * spot.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1.0D, 2.0D, 1.0D);

  /**
   * Priority sent by the priority command; the registered goal is expected to carry exactly this
   * number afterwards.
   */
  private static final int EXPLICIT_PRIORITY = 4;

  /**
   * These two values must stay in step with the "4.0 40" literals in the owner_shoulder command
   * string below, because the stored objective is compared against the constants, not the
   * literals.
   */
  private static final float SHOULDER_MAX_DISTANCE = 4.0F;
  private static final int SHOULDER_COOLDOWN_TICKS = 40;

  private ObjectiveCommandTestHelper() {}

  private static EasyNPC<?> mockSpawnedNPC(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    // Default data is registered before any command runs; the shoulder rejection check depends on
    // these defaults not enabling shoulder sitting.
    easyNPC.registerEasyNPCDefaultData();
    return easyNPC;
  }

  private static int executeConsoleCommand(GameTestHelper helper, String command) {
    return GameTestHelpers.executeCommand(
        helper, GameTestHelpers.consoleCommandSource(helper, NPC_POSITION), command);
  }

  /**
   * Matches by reference identity (==), so a new goal object created by a replaced objective never
   * matches the old one. Returning a list rather than a boolean lets callers count duplicate
   * registrations of the same goal.
   */
  private static List<WrappedGoal> getRegisteredGoals(EasyNPC<?> easyNPC, Goal goal) {
    return easyNPC.getEntityGoalSelector().m_148105_().stream()
        .filter(availableGoal -> availableGoal.m_26015_() == goal)
        .toList();
  }

  /**
   * The owner is placed one block along x from the NPC, and its UUID is stored as the NPC's owner
   * before the follow command runs. The command result is asserted here, so every caller starts
   * from an NPC that already has a follow-owner objective.
   */
  private static EasyNPC<?> mockNPCFollowingOwner(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);
    ServerPlayer owner =
        GameTestHelpers.mockServerPlayer(helper, new Vec3(2.0D, 2.0D, 1.0D), "objective_owner");
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.m_20148_());

    int result =
        executeConsoleCommand(
            helper, "easy_npc objective " + easyNPC.getEntityUUID() + " set follow owner");
    GameTestHelpers.assertEquals(helper, "Follow owner command result", 1, result);

    return easyNPC;
  }

  public static void assertShoulderObjectiveCommandSetsOptions(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);
    // Shoulder sitting is enabled first, because without this attribute the command is rejected,
    // as the next check shows.
    EasyNPCAttributeHandler.setInteractionAttribute(
        easyNPC, InteractionAttributeType.CAN_SIT_ON_SHOULDER, true);

    int result =
        executeConsoleCommand(
            helper,
            "easy_npc objective " + easyNPC.getEntityUUID() + " set owner_shoulder 4.0 40 true");
    GameTestHelpers.assertEquals(helper, "Shoulder objective command result", 1, result);

    ObjectiveDataEntry objectiveDataEntry =
        EasyNPCObjectiveHandler.getObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER.name());
    GameTestHelpers.assertNotNull(
        helper, "Shoulder objective is missing after the command", objectiveDataEntry);
    GameTestHelpers.assertEquals(
        helper,
        "Shoulder objective max distance",
        SHOULDER_MAX_DISTANCE,
        objectiveDataEntry.getStartDistance());
    GameTestHelpers.assertEquals(
        helper,
        "Shoulder objective cooldown",
        SHOULDER_COOLDOWN_TICKS,
        objectiveDataEntry.getCooldownTicks());
    GameTestHelpers.assertTrue(
        helper,
        "Shoulder objective ignores only out of combat",
        objectiveDataEntry.getOnlyOutOfCombat());
  }

  public static void assertShoulderObjectiveCommandRequiresEnabledShoulder(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    // Neither the attribute is enabled nor any options are passed, so a result of 0 and no stored
    // objective are expected.
    int result =
        executeConsoleCommand(
            helper, "easy_npc objective " + easyNPC.getEntityUUID() + " set owner_shoulder");
    GameTestHelpers.assertEquals(helper, "Shoulder objective command result", 0, result);
    GameTestHelpers.assertTrue(
        helper,
        "Shoulder objective command added the objective while sitting on shoulders is disabled",
        !EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.SIT_ON_OWNER_SHOULDER));
  }

  public static void assertPriorityCommandReachesGoalSelector(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockNPCFollowingOwner(helper, entityType);

    int result =
        executeConsoleCommand(
            helper,
            "easy_npc objective "
                + easyNPC.getEntityUUID()
                + " priority follow_owner "
                + EXPLICIT_PRIORITY);
    GameTestHelpers.assertEquals(helper, "Objective priority command result", 1, result);

    ObjectiveDataEntry objectiveDataEntry =
        EasyNPCObjectiveHandler.getObjective(easyNPC, ObjectiveType.FOLLOW_OWNER.name());
    GameTestHelpers.assertNotNull(
        helper, "Follow owner objective is missing after the command", objectiveDataEntry);

    // The objective's goal instance must appear exactly once among the registered entries, and
    // that entry must hold priority 4.
    List<WrappedGoal> registeredGoals =
        getRegisteredGoals(easyNPC, objectiveDataEntry.getGoal(easyNPC));
    GameTestHelpers.assertEquals(helper, "Registered follow owner goals", 1, registeredGoals.size());
    GameTestHelpers.assertEquals(
        helper,
        "Follow owner goal ignores the priority command",
        EXPLICIT_PRIORITY,
        registeredGoals.get(0).m_26012_());
  }

  public static void assertPriorityCommandRejectsUnknownObjective(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    // "unknown_objective" names no objective, so the command must return 0; no stored data is
    // checked here.
    int result =
        executeConsoleCommand(
            helper,
            "easy_npc objective "
                + easyNPC.getEntityUUID()
                + " priority unknown_objective "
                + EXPLICIT_PRIORITY);
    GameTestHelpers.assertEquals(helper, "Objective priority command result", 0, result);
  }

  public static void assertRepeatedFollowCommandKeepsOneGoal(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockNPCFollowingOwner(helper, entityType);

    // Executing the command twice replaces the objective and its goal instead of adding a
    // second goal.
    Goal replacedGoal =
        EasyNPCObjectiveHandler.getObjective(easyNPC, ObjectiveType.FOLLOW_OWNER.name()).getGoal(easyNPC);
    int result =
        executeConsoleCommand(helper, "easy_npc objective " + easyNPC.getEntityUUID() + " set follow owner");
    GameTestHelpers.assertEquals(helper, "Repeated follow owner command result", 1, result);

    GameTestHelpers.assertTrue(
        helper,
        "Goal of the replaced follow owner objective is still registered",
        getRegisteredGoals(easyNPC, replacedGoal).isEmpty());

    // The objective is fetched again because the replacement holds a new goal object, which must
    // be registered exactly once.
    Goal currentGoal =
        EasyNPCObjectiveHandler.getObjective(easyNPC, ObjectiveType.FOLLOW_OWNER.name()).getGoal(easyNPC);
    GameTestHelpers.assertEquals(
        helper, "Registered follow owner goals", 1, getRegisteredGoals(easyNPC, currentGoal).size());

    // Removing the objective must also unregister its goal, which is checked by identity right
    // after.
    int removeResult =
        executeConsoleCommand(
            helper, "easy_npc objective " + easyNPC.getEntityUUID() + " remove follow owner");
    GameTestHelpers.assertEquals(helper, "Follow owner remove command result", 1, removeResult);
    GameTestHelpers.assertTrue(
        helper,
        "Follow owner goal is still registered after removing the objective",
        getRegisteredGoals(easyNPC, currentGoal).isEmpty());
  }

  public static void assertAttackCommandAddsAndRemovesObjective(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockSpawnedNPC(helper, entityType);

    // The words "attack target monster" select the ATTACK_MONSTER objective type checked below.
    int setResult =
        executeConsoleCommand(
            helper, "easy_npc objective " + easyNPC.getEntityUUID() + " set attack target monster");
    GameTestHelpers.assertEquals(helper, "Attack set command result", 1, setResult);
    GameTestHelpers.assertTrue(
        helper,
        "Attack set command did not add the objective",
        EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.ATTACK_MONSTER));

    int removeResult =
        executeConsoleCommand(
            helper,
            "easy_npc objective " + easyNPC.getEntityUUID() + " remove attack target monster");
    GameTestHelpers.assertEquals(helper, "Attack remove command result", 1, removeResult);
    GameTestHelpers.assertTrue(
        helper,
        "Attack remove command did not remove the objective",
        !EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.ATTACK_MONSTER));
  }
}
