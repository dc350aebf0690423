/*
 * Defines twenty-four game tests for an Easy NPC's entity lifecycle, each run in the
 * easy_npc:gametest.3x3x3 structure and each handing off to the NPCEntityLifecycleTestHelper
 * method of the same name. All but the first pass the humanoid entity type. Most mark success with
 * succeed() after the helper returns, so such a test passes only once its checks have run. Two
 * tests call no succeed() themselves and leave completion to the helper. The class has no fields,
 * so the tests share no state of their own and depend on no order of runs.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class NPCEntityLifecycleTest {

  /**
   * Takes no entity type, so the helper checks the NPC entity data without being handed a humanoid
   * type.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testNPCEntityDataInitialized(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertNPCEntityDataInitialized(helper);
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testNPCIsIndexedOnSpawn(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertNPCIsIndexedOnSpawn(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * Passes the same humanoid type as every other test except the first; the helper alone decides
   * how often the owner update is repeated.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRepeatedOwnerUpdateIsIdempotent(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertRepeatedOwnerUpdateIsIdempotent(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testFollowOwnerWithoutTargetIsRegistered(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertFollowOwnerWithoutTargetIsRegistered(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testCustomIdentifierIsQueryable(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertCustomIdentifierIsQueryable(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRespawnKeepsOwner(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertRespawnKeepsOwner(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRemovalReasonIsResetOnRespawn(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertRemovalReasonIsResetOnRespawn(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDeletedNPCIsNotRestorableForOwner(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertDeletedNPCIsNotRestorableForOwner(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRespawnKeepsIndexEntry(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertRespawnKeepsIndexEntry(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testLoadedNPCStaysPersistent(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertLoadedNPCStaysPersistent(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * This test and the next one are the helper pair for non-persistent NPCs: one covers join and
   * unload, the other an explicit despawn.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testNonPersistentNPCIsNotStoredOnJoinAndUnload(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertNonPersistentNPCIsNotStoredOnJoinAndUnload(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testNonPersistentNPCIsStoredOnExplicitDespawn(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertNonPersistentNPCIsStoredOnExplicitDespawn(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testEnsureInitializedKeepsNPCIndex(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertEnsureInitializedKeepsNPCIndex(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * No succeed() follows, so ending this test with a pass or a failure is left entirely to the
   * helper, which receives the GameTestHelper.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDeletedNPCIsDiscardedOnLoad(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertDeletedNPCIsDiscardedOnLoad(helper,
        GameTestEntityTypes.humanoid());
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testKilledNPCRequiresForcedSpawn(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertKilledNPCRequiresForcedSpawn(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * Each revive test starts from its own helper call, so a rejection case passing does not depend
   * on a success case having run first.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testKilledNPCCanBeRevived(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertKilledNPCCanBeRevived(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveUsesGivenPosition(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertReviveUsesGivenPosition(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * Like the discarded-on-load test, this one calls no succeed(), and its outcome rests on the
   * helper.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRevivedNPCHasFullHealth(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertRevivedNPCHasFullHealth(helper,
        GameTestEntityTypes.humanoid());
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveRejectsDeletedNPC(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertReviveRejectsDeletedNPC(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveRejectsLoadedNPC(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertReviveRejectsLoadedNPC(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDefaultDataAppliedOnEveryCreationPath(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertDefaultDataAppliedOnEveryCreationPath(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testLoadedNPCIsNotSpawnedTwice(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertLoadedNPCIsNotSpawnedTwice(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testActionGroupsAreRemovedOnLeave(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertActionGroupsAreRemovedOnLeave(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  /**
   * The humanoid type is the sample handed to the helper for the entity type recognition check.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testEasyNPCEntityTypesAreRecognized(GameTestHelper helper) {
    NPCEntityLifecycleTestHelper.assertEasyNPCEntityTypesAreRecognized(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }
}
