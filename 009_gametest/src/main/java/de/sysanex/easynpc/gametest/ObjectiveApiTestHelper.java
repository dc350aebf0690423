/*
 * Holds the assertion bodies for the objective API game tests. Each public method builds its own
 * NPC through GameTestHelpers.mockEasyNPC, drives EasyNPCObjectiveHandler or a goal directly, and
 * reports mismatches through GameTestHelpers assertions. The checks cover duplicate adds, repeated
 * removals, an owner objective on an NPC without an owner, a priority carried through to the goal
 * selector, and listener events. They also check how attack speed changes the number of melee hits
 * within a fixed tick count. The only shared state is the listener registry, which is cleaned up
 * in a finally block.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.api.event.EasyNPCEventRegistry;
import de.sysanex.easynpc.api.event.ObjectiveEventListener;
import de.sysanex.easynpc.api.handler.EasyNPCObjectiveHandler;
import de.sysanex.easynpc.data.objective.ObjectiveDataEntry;
import de.sysanex.easynpc.data.objective.ObjectiveType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.ai.goal.CustomMeleeAttackGoal;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

public class ObjectiveApiTestHelper {

  private static final Vec3 NPC_POSITION = new Vec3(1.0, 2.0, 1.0);
  private static final int EXPLICIT_PRIORITY = 4;
  /**
   * The attacker and target positions differ by one block along x only, which keeps them adjacent.
   */
  private static final Vec3 MELEE_ATTACKER_POSITION = new Vec3(1.0, 0.0, 1.0);
  private static final Vec3 MELEE_TARGET_POSITION = new Vec3(2.0, 0.0, 1.0);
  private static final double FAST_ATTACK_SPEED = 4.0;
  /**
   * Expected counts over 40 ticks: 2 attacks with speed 0.0 means one hit per 20 ticks, while 8
   * attacks with speed 4.0 means one hit per 5 ticks.
   */
  private static final int MELEE_ATTACK_TEST_TICKS = 40;
  private static final int DEFAULT_MELEE_ATTACKS = 2;
  private static final int FAST_MELEE_ATTACKS = 8;

  private ObjectiveApiTestHelper() {}

  public static void assertOwnerObjectiveWithoutOwnerCanBeRemoved(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);

    GameTestHelpers.assertTrue(helper, "A new NPC must not have an owner",
        !easyNPC.getEasyNPCOwnerData().hasNPCOwner());

    // The add must report success even though hasNPCOwner is false, so storing the objective does
    // not depend on an owner being set.
    GameTestHelpers.assertTrue(helper, "An owner objective must be stored even without an owner",
        EasyNPCObjectiveHandler.addObjective(easyNPC, ObjectiveType.FOLLOW_OWNER));

    GameTestHelpers.assertTrue(helper, "An owner objective without an owner must be removable",
        EasyNPCObjectiveHandler.removeObjective(easyNPC, ObjectiveType.FOLLOW_OWNER));
    GameTestHelpers.assertTrue(helper, "A removed owner objective must be gone",
        !EasyNPCObjectiveHandler.hasObjective(easyNPC, ObjectiveType.FOLLOW_OWNER));
  }

  public static void assertObjectiveIsAddedAndRemovedOnce(GameTestHelper helper,
      EntityType<?> entityType, ObjectiveType objectiveType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);

    // The second add of the same type must not create another entry; the count filters by type, so
    // other stored objectives do not disturb the expected value of 1.
    EasyNPCObjectiveHandler.addObjective(easyNPC, objectiveType);
    EasyNPCObjectiveHandler.addObjective(easyNPC, objectiveType);
    GameTestHelpers.assertEquals(helper,
        "Adding the objective " + objectiveType + " twice must keep one entry", 1L,
        EasyNPCObjectiveHandler.getObjectives(easyNPC).stream()
            .filter(objectiveDataEntry -> objectiveDataEntry.getType() == objectiveType).count());

    GameTestHelpers.assertTrue(helper, "The objective " + objectiveType + " must be removable",
        EasyNPCObjectiveHandler.removeObjective(easyNPC, objectiveType));
    // Removing a type that is no longer stored must return false.
    GameTestHelpers.assertTrue(helper,
        "Removing the missing objective " + objectiveType + " again must be rejected",
        !EasyNPCObjectiveHandler.removeObjective(easyNPC, objectiveType));
    GameTestHelpers.assertTrue(helper, "The removed objective " + objectiveType + " must be gone",
        !EasyNPCObjectiveHandler.hasObjective(easyNPC, objectiveType));
  }

  public static void assertExplicitPriorityReachesGoalSelector(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ServerPlayer owner = GameTestHelpers.mockServerPlayer(helper, new Vec3(2.0, 2.0, 1.0),
        "priority-owner-player");
    // Before FOLLOW_OWNER is added, the NPC gets an owner through that player's UUID; the player
    // stands one block away along x.
    easyNPC.getEasyNPCOwnerData().setNPCOwnerUUID(owner.m_20148_());

    GameTestHelpers.assertTrue(helper,
        "Follow owner objective with an explicit priority was not added",
        EasyNPCObjectiveHandler.addObjective(easyNPC,
            new ObjectiveDataEntry(ObjectiveType.FOLLOW_OWNER, EXPLICIT_PRIORITY)));

    // Reads back the stored entry of that type, or null when none exists, which the following
    // assertNotNull reports.
    ObjectiveDataEntry storedEntry = EasyNPCObjectiveHandler.getObjectives(easyNPC).stream()
        .filter(objectiveDataEntry -> objectiveDataEntry.getType() == ObjectiveType.FOLLOW_OWNER)
        .findFirst().orElse(null);
    GameTestHelpers.assertNotNull(helper, "Follow owner objective is not stored", storedEntry);

    Goal goal = storedEntry.getGoal(easyNPC);
    GameTestHelpers.assertNotNull(helper, "Follow owner objective has no goal", goal);

    // The goal selector keeps the priority as wrapped goal metadata.
    Optional<WrappedGoal> wrappedGoal = easyNPC.getEntityGoalSelector().m_148105_().stream()
        .filter(availableGoal -> availableGoal.m_26015_() == goal).findFirst();
    // The wrapped goal is matched by identity with the goal returned by getGoal, so another
    // instance of the same goal class would not match; its priority must then equal 4.
    GameTestHelpers.assertTrue(helper, "Follow owner goal is not registered",
        wrappedGoal.isPresent());
    GameTestHelpers.assertEquals(helper, "Follow owner goal ignores the explicit priority",
        EXPLICIT_PRIORITY, wrappedGoal.get().m_26012_());
  }

  public static void assertObjectiveEventsFireOncePerChange(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ObjectiveEventCounter objectiveEventCounter =
        new ObjectiveEventCounter(easyNPC, ObjectiveType.FOLLOW_OWNER);

    // The finally block unregisters the counter even if a handler call throws, so it cannot keep
    // counting events raised by later tests.
    EasyNPCEventRegistry.registerObjectiveEventListener(objectiveEventCounter);
    try {
      // Two adds followed by two removes: only the first add and the first remove actually change
      // the stored objectives.
      EasyNPCObjectiveHandler.addObjective(easyNPC, ObjectiveType.FOLLOW_OWNER);
      EasyNPCObjectiveHandler.addObjective(easyNPC, ObjectiveType.FOLLOW_OWNER);
      EasyNPCObjectiveHandler.removeObjective(easyNPC, ObjectiveType.FOLLOW_OWNER);
      EasyNPCObjectiveHandler.removeObjective(easyNPC, ObjectiveType.FOLLOW_OWNER);
    } finally {
      EasyNPCEventRegistry.unregisterObjectiveEventListener(objectiveEventCounter);
    }

    // Repeated adds and removes must notify the listener only once per real change.
    GameTestHelpers.assertEquals(helper, "An added objective must fire one event", 1,
        objectiveEventCounter.addedEvents);
    GameTestHelpers.assertEquals(helper, "A removed objective must fire one event", 1,
        objectiveEventCounter.removedEvents);
  }

  public static void assertMeleeAttackUsesAttackSpeed(GameTestHelper helper,
      EntityType<?> entityType) {
    // The same counting routine runs twice on fresh entities, once with attack speed 0.0 and once
    // with 4.0, so only the attribute value differs between the two counts.
    GameTestHelpers.assertEquals(helper, "Melee attacks without attack speed",
        DEFAULT_MELEE_ATTACKS, countMeleeAttacks(helper, entityType, 0.0D));
    GameTestHelpers.assertEquals(helper, "Melee attacks ignore the attack speed",
        FAST_MELEE_ATTACKS, countMeleeAttacks(helper, entityType, FAST_ATTACK_SPEED));
  }

  /**
   * Spawns a fresh NPC, applies the given attack speed and an attack damage of 1.0, then ticks a
   * CustomMeleeAttackGoal for 40 ticks and returns how many times a target lost health.
   */
  private static int countMeleeAttacks(GameTestHelper helper, EntityType<?> entityType,
      double attackSpeed) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, MELEE_ATTACKER_POSITION);
    PathfinderMob attacker = easyNPC.getPathfinderMob();

    AttributeInstance attackSpeedAttribute = attacker.m_21051_(Attributes.f_22283_);
    GameTestHelpers.assertNotNull(helper, "NPC has no attack speed", attackSpeedAttribute);
    attackSpeedAttribute.m_22100_(attackSpeed);
    AttributeInstance attackDamageAttribute = attacker.m_21051_(Attributes.f_22281_);
    GameTestHelpers.assertNotNull(helper, "NPC has no attack damage", attackDamageAttribute);
    // Damage of 1.0 makes each landed hit lower the target's health, which is what the loop
    // detects.
    attackDamageAttribute.m_22100_(1.0D);

    Mob target = spawnTargetWithoutHurtCooldown(helper, attacker);

    CustomMeleeAttackGoal<?> meleeAttackGoal = new CustomMeleeAttackGoal<>(easyNPC, 1.0D, false);
    // The goal is driven directly through its own methods rather than through the NPC's goal
    // selector.
    meleeAttackGoal.m_8056_();

    // Each damaged target counts as one attack and is replaced by a fresh one.
    int meleeAttacks = 0;
    for (int tick = 0; tick < MELEE_ATTACK_TEST_TICKS; tick++) {
      meleeAttackGoal.m_8037_();
      // Health below maximum means a hit landed this tick; without replacing the target, every
      // later tick would count the same damage again.
      if (target.m_21223_() < target.m_21233_()) {
        meleeAttacks++;
        target.m_146870_();
        target = spawnTargetWithoutHurtCooldown(helper, attacker);
      }
    }

    // The goal, the last target and the NPC are removed so that the second run in the same
    // structure starts without leftovers from the first.
    meleeAttackGoal.m_8041_();
    target.m_146870_();
    easyNPC.getEntity().m_146870_();
    return meleeAttacks;
  }

  /**
   * Spawns a new target with its AI disabled, places it at MELEE_TARGET_POSITION converted through
   * helper.m_177227_, and sets it as the attacker's target.
   */
  private static Mob spawnTargetWithoutHurtCooldown(GameTestHelper helper, PathfinderMob attacker) {
    Mob target = GameTestHelpers.spawnEntityType(helper, EntityType.f_20501_);
    // Disable the target AI.
    target.m_21557_(true);
    target.m_146884_(helper.m_177227_(MELEE_TARGET_POSITION));
    attacker.m_6710_(target);
    return target;
  }

  /**
   * Counts add and remove events for one NPC instance and one objective type; the enclosing class
   * reads the counters directly after unregistering it.
   */
  private static class ObjectiveEventCounter implements ObjectiveEventListener {

    private final EasyNPC<?> easyNPC;
    private final ObjectiveType objectiveType;
    private int addedEvents;
    private int removedEvents;

    private ObjectiveEventCounter(EasyNPC<?> easyNPC, ObjectiveType objectiveType) {
      this.easyNPC = easyNPC;
      this.objectiveType = objectiveType;
    }

    @Override
    public void onObjectiveAdded(EasyNPC<?> easyNPC, ObjectiveDataEntry objectiveDataEntry) {
      if (matches(easyNPC, objectiveDataEntry)) {
        addedEvents++;
      }
    }

    @Override
    public void onObjectiveRemoved(EasyNPC<?> easyNPC, ObjectiveDataEntry objectiveDataEntry) {
      if (matches(easyNPC, objectiveDataEntry)) {
        removedEvents++;
      }
    }

    private boolean matches(EasyNPC<?> easyNPC, ObjectiveDataEntry objectiveDataEntry) {
      // The NPC is compared by reference, so events for other NPCs or for other objective types
      // are ignored.
      return easyNPC == this.easyNPC && objectiveDataEntry.getType() == objectiveType;
    }
  }
}
