/*
 * Builds small scenes in the test structure to check the owner-assist targeting objectives. Each
 * check spawns an NPC, binds a player to it as owner by UUID, fakes the owner's combat memory
 * through tickCount and the last-hurt fields, and only then builds a fresh goal through
 * ObjectiveUtils.createObjectiveTarget to probe canUse or start. Because the goal is created after
 * the combat state is set, it sees the finished scene. Entities spawned here are placed with
 * helper.absoluteVec, which maps structure-relative positions to world coordinates.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.api.handler.EasyNPCObjectiveHandler;
import de.sysanex.easynpc.data.objective.ObjectiveDataEntry;
import de.sysanex.easynpc.data.objective.ObjectiveType;
import de.sysanex.easynpc.data.objective.ObjectiveUtils;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.phys.Vec3;

public class AssistOwnerTestHelper {

  /**
   * The NPC and the owner stand side by side along z, and the target, or the ally in the ally
   * check, stands one block from the NPC along x.
   */
  private static final Vec3 NPC_POSITION = new Vec3(2, 1, 1);
  private static final Vec3 OWNER_POSITION = new Vec3(2, 1, 2);
  private static final Vec3 TARGET_POSITION = new Vec3(1, 1, 1);
  /**
   * Vanilla setLastHurtMob stamps the hit with the entity's current tickCount, so setting
   * tickCount to 1 first gives a stamp of 1 instead of the 0 of a freshly spawned player.
   */
  private static final int OWNER_HURT_TICK = 1;

  private AssistOwnerTestHelper() {}

  /**
   * Positive path: with an owner set and OWNER_HURT_TARGET stored, the goal must accept the zombie
   * the owner just hurt and, once started, make it the NPC's target.
   */
  public static void assertAssistOwnerTargetsWhatTheOwnerAttacks(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ServerPlayer owner =
        GameTestHelpers.mockSurvivalServerPlayer(helper, OWNER_POSITION, "assist-owner");
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.getUUID());
    // The boolean from addObjective is asserted so that a refused objective fails here and not
    // later as a goal that never fires.
    GameTestHelpers.assertTrue(
        helper,
        "The Assist Owner objective must be stored",
        EasyNPCObjectiveHandler.addObjective(easyNPC, ObjectiveType.OWNER_HURT_TARGET));
    LivingEntity target = spawnTarget(helper);

    // The tick must be set before setLastHurtMob, because the timestamp is taken at the moment of
    // that call.
    owner.tickCount = OWNER_HURT_TICK;
    owner.setLastHurtMob(target);

    Goal assistOwnerGoal = createAssistOwnerGoal(easyNPC);
    GameTestHelpers.assertNotNull(helper, "The Assist Owner goal must exist", assistOwnerGoal);
    GameTestHelpers.assertTrue(
        helper,
        "The NPC must react to a mob its owner attacked",
        assistOwnerGoal.canUse());

    // Simulate goal selection: the NPC assists the target from the owner's last hurt data.
    assistOwnerGoal.start();
    // == compares identity, so the NPC must have picked this exact zombie and not just any living
    // entity.
    GameTestHelpers.assertTrue(
        helper,
        "The NPC must target the mob its owner attacked",
        easyNPC.getMob().getTarget() == target);
  }

  /**
   * Negative path: no owner UUID is set and no objective is added, so canUse must be false.
   */
  public static void assertAssistOwnerRequiresOwner(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);

    Goal assistOwnerGoal = createAssistOwnerGoal(easyNPC);
    GameTestHelpers.assertNotNull(helper, "The Assist Owner goal must exist", assistOwnerGoal);
    GameTestHelpers.assertTrue(
        helper, "An NPC without an owner must not assist anyone", !assistOwnerGoal.canUse());
  }

  /**
   * Runs both owner objectives against two kinds of ally: a second NPC with the same owner UUID
   * and a wolf tamed by the owner. In each pass the ally is recorded as both the mob the owner
   * hurt and the mob that hurt the owner, and neither OWNER_HURT_TARGET nor OWNER_HURT_BY_TARGET
   * may become usable.
   */
  public static void assertOwnerGoalsIgnoreAllies(GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ServerPlayer owner =
        GameTestHelpers.mockSurvivalServerPlayer(helper, OWNER_POSITION, "assist-ally-owner");
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.getUUID());

    EasyNPC<?> alliedNPC = GameTestHelpers.mockEasyNPC(helper, entityType, TARGET_POSITION);
    alliedNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.getUUID());

    // A wolf tamed by the same owner counts as an ally as well.
    Wolf tamedWolf = GameTestHelpers.spawnEntityType(helper, EntityType.WOLF);
    tamedWolf.setPos(helper.absoluteVec(TARGET_POSITION));
    // With AI off the wolf stays where it was placed and does not act during the checks.
    tamedWolf.setNoAi(true);
    tamedWolf.tame(owner);

    owner.tickCount = OWNER_HURT_TICK;
    // Both passes share the tick value 1, so the second pass overwrites the first ally in the
    // owner's last-hurt fields with the same timestamp.
    for (LivingEntity ally : new LivingEntity[] { alliedNPC.getLivingEntity(), tamedWolf }) {
      owner.setLastHurtMob(ally);
      owner.setLastHurtByMob(ally);

      // A new goal is created for each ally, so no state from the previous pass carries over.
      GameTestHelpers.assertTrue(helper, "The NPC must not attack an ally its owner attacked: " + ally,
          !createAssistOwnerGoal(easyNPC).canUse());
      GameTestHelpers.assertTrue(helper, "The NPC must not attack an ally which attacked its owner: " + ally,
          !createObjectiveGoal(easyNPC, ObjectiveType.OWNER_HURT_BY_TARGET).canUse());
    }
  }

  private static Goal createAssistOwnerGoal(EasyNPC<?> easyNPC) {
    return createObjectiveGoal(easyNPC, ObjectiveType.OWNER_HURT_TARGET);
  }

  /**
   * Wraps the objective type in a new ObjectiveDataEntry and lets ObjectiveUtils build the
   * matching goal for this NPC; the first two checks assert the result is not null before using
   * it.
   */
  private static Goal createObjectiveGoal(EasyNPC<?> easyNPC, ObjectiveType objectiveType) {
    return ObjectiveUtils.createObjectiveTarget(
        new ObjectiveDataEntry(objectiveType),
        easyNPC);
  }

  /**
   * Spawns a zombie with AI turned off at the target position, so the owner has a mob that stays
   * still to "hurt".
   */
  private static LivingEntity spawnTarget(GameTestHelper helper) {
    Mob target = GameTestHelpers.spawnEntityType(helper, EntityType.ZOMBIE);
    // setPos expects world coordinates, so the structure-relative position is converted first.
    target.setPos(helper.absoluteVec(TARGET_POSITION));
    target.setNoAi(true);
    return target;
  }
}
