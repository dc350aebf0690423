/*
 * Builds small dialog setups on a mocked NPC and player and checks that button locks and execution
 * limits are tracked per dialog and per button, not per shared label or id. The button checks
 * follow one path: build buttons with dialogEntry and dialogDataSet, then change player state
 * through setScore or ConditionManager.recordExecutions. Next they write screen data into a fresh
 * CompoundTag through AdditionalScreenData, read the locked set back and look up
 * DialogButtonReference pairs built by reference. The action check instead stores the dialogs on
 * the NPC, reloads it and asks ActionValidator directly. The bank teller check runs the same lock
 * path against a dialog set imported from a default preset.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.condition.ConditionManager;
import de.sysanex.easynpc.data.action.ActionDataEntry;
import de.sysanex.easynpc.data.action.ActionDataSet;
import de.sysanex.easynpc.data.action.ActionDataType;
import de.sysanex.easynpc.data.condition.ConditionDataEntry;
import de.sysanex.easynpc.data.condition.ConditionDataSet;
import de.sysanex.easynpc.data.condition.ConditionOperationType;
import de.sysanex.easynpc.data.condition.ConditionType;
import de.sysanex.easynpc.data.condition.DurationType;
import de.sysanex.easynpc.data.dialog.DialogButtonEntry;
import de.sysanex.easynpc.data.dialog.DialogButtonReference;
import de.sysanex.easynpc.data.dialog.DialogButtonType;
import de.sysanex.easynpc.data.dialog.DialogDataEntry;
import de.sysanex.easynpc.data.dialog.DialogDataSet;
import de.sysanex.easynpc.data.execution.ExecutionId;
import de.sysanex.easynpc.data.preset.PresetType;
import de.sysanex.easynpc.data.screen.AdditionalScreenData;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.data.PresetDataCapable;
import de.sysanex.easynpc.entity.easynpc.handlers.action.ActionValidator;
import de.sysanex.easynpc.handler.PresetHandler;
import de.sysanex.easynpc.handler.ReloadHandler;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class DialogButtonIdentityTestHelper {

  /**
   * The NPC and the player are mocked one block apart on the x axis inside the test structure.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1, 2, 1);
  private static final Vec3 PLAYER_POSITION = new Vec3(2, 2, 1);
  /**
   * Objective read by the conditions that scoreboardButton builds; setScore creates it on demand
   * in each test that needs it.
   */
  private static final String GAMETEST_OBJECTIVE = "easy_npc_gametest_bank";
  /**
   * Objective scored for the bank teller check; the locked and unlocked cases asserted below show
   * that the imported preset's lock conditions depend on it.
   */
  private static final String BANK_OBJECTIVE = "easy_npc_bank";
  private static final ResourceLocation BANK_TELLER_PRESET =
      ResourceLocation.fromNamespaceAndPath(
          "easy_npc", "default_preset/villager/bank_teller.npc.snbt");

  private DialogButtonIdentityTestHelper() {}

  /**
   * Two dialogs contain a button with the same label and id {@code five}. Both buttons share the
   * id, but their lock conditions must be evaluated independently per dialog.
   */
  public static void assertEqualButtonLabelsLockPerDialog(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(
            gameTestHelper, PLAYER_POSITION, "lock-gametest-player");

    // With a score of 0, the deposit condition 0 < 100 holds and the withdraw condition 0 >= 5
    // does not, which the assertions below expect to show as one open and one locked button.
    setScore(gameTestHelper, serverPlayer, GAMETEST_OBJECTIVE, 0);
    // Both buttons are built from the same label and id strings and differ only in their
    // condition, so only the dialog id can tell their locks apart.
    DialogButtonEntry deposit =
        scoreboardButton(ConditionOperationType.LESS_THAN, 100);
    DialogButtonEntry withdraw =
        scoreboardButton(ConditionOperationType.GREATER_THAN_OR_EQUALS, 5);
    DialogDataEntry depositDialog = dialogEntry("deposit", deposit);
    DialogDataEntry withdrawDialog = dialogEntry("withdraw", withdraw);
    DialogDataSet dialogDataSet = dialogDataSet(depositDialog, withdrawDialog);

    GameTestHelpers.assertEquals(
        gameTestHelper, "Equal labels must still share the button id", deposit.id(), withdraw.id());

    // Lock data is written into a fresh tag and then read back out of it, so this check covers
    // both the writing and the reading side.
    CompoundTag dataTag = new CompoundTag();
    AdditionalScreenData.addDialogButtonLockData(dataTag, dialogDataSet, serverPlayer, easyNPC);
    Set<DialogButtonReference> lockedButtons =
        AdditionalScreenData.getLockedDialogButtons(dataTag);

    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The withdraw button without balance must be locked",
        lockedButtons.contains(reference(withdrawDialog, withdraw)));
    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The deposit button with the same label must stay available",
        !lockedButtons.contains(reference(depositDialog, deposit)));
  }

  /**
   * Two different dialogs contain a button with the same label and id. One recorded execution must
   * only affect the button of that one dialog.
   */
  public static void assertEqualButtonLabelsReachExecutionLimitPerDialog(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(
            gameTestHelper, PLAYER_POSITION, "limit-gametest-player");

    // Each call builds its own condition set, so the two buttons are equal in content but do not
    // share one set instance.
    DialogButtonEntry firstButton = oncePerDayButton();
    DialogButtonEntry secondButton = oncePerDayButton();
    DialogDataEntry firstDialog = dialogEntry("first_dialog", firstButton);
    DialogDataEntry secondDialog = dialogEntry("second_dialog", secondButton);

    // The execution is keyed by the NPC entity, the first dialog's id and the button id. The
    // second button has the same button id, so only the dialog id separates the two keys.
    ConditionManager.recordExecutions(
        firstButton.conditions(),
        serverPlayer,
        ExecutionId.dialogButton(easyNPC.getEntity(), firstDialog.getId(), firstButton.id()));

    CompoundTag dataTag = new CompoundTag();
    // Both dialogs go into one set, so a single pass computes the exhausted state of both buttons.
    AdditionalScreenData.addExecutionLimitData(
        dataTag,
        dialogDataSet(firstDialog, secondDialog),
        serverPlayer,
        easyNPC);
    Set<DialogButtonReference> exhaustedButtons =
        AdditionalScreenData.getLockedExecutionLimitButtons(dataTag);

    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The used button must reach its execution limit",
        exhaustedButtons.contains(reference(firstDialog, firstButton)));
    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The unused button with the same label must stay available",
        !exhaustedButtons.contains(reference(secondDialog, secondButton)));
  }

  /**
   * Two dialogs hold an equal once-per-day action. After a reload, recording the execution of the
   * first action must not exhaust the action of the other dialog.
   */
  public static void assertEqualActionsReachExecutionLimitPerButton(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    GameTestHelpers.assertNotNull(
        gameTestHelper, "NPC must support dialogs", easyNPC.getEasyNPCDialogData());

    // One ActionDataEntry object is placed in the buttons of both dialogs, so before the reload
    // the two dialogs hold the very same action.
    ActionDataEntry oncePerDayAction =
        new ActionDataEntry(ActionDataType.COMMAND, "/say reward")
            .withConditionDataSet(new ConditionDataSet(oncePerDayConditions()));
    easyNPC
        .getEasyNPCDialogData()
        .setDialogDataSet(
            dialogDataSet(
                dialogEntry("first_dialog", actionButton(oncePerDayAction)),
                dialogEntry("second_dialog", actionButton(oncePerDayAction))));

    // The reload must succeed before the actions are read back; the assertions below use the
    // reloaded dialog set, not the entries built above.
    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The NPC must reload",
        ReloadHandler.reloadNPC(easyNPC, gameTestHelper.getLevel()));

    DialogDataSet reloadedDialogDataSet = easyNPC.getEasyNPCDialogData().getDialogDataSet();
    ActionDataEntry firstAction = firstActionOf(reloadedDialogDataSet, "first_dialog");
    ActionDataEntry secondAction = firstActionOf(reloadedDialogDataSet, "second_dialog");
    GameTestHelpers.assertNotNull(
        gameTestHelper, "The first dialog must keep its action", firstAction);
    GameTestHelpers.assertNotNull(
        gameTestHelper, "The second dialog must keep its action", secondAction);

    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(
            gameTestHelper, PLAYER_POSITION, "action-limit-gametest-player");
    // Unlike the button case, this key holds only the NPC entity and the action id. The second
    // action can therefore stay available only if it ends up with a different id than the first.
    ConditionManager.recordExecutions(
        firstAction.conditionDataSet().getConditions(),
        serverPlayer,
        ExecutionId.action(easyNPC.getEntity(), firstAction.id()));

    // A false result from validateActionData is read as the limit being reached; for the same
    // player, the second action must still validate.
    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The used action must reach its execution limit",
        !ActionValidator.validateActionData(firstAction, serverPlayer, easyNPC.getMob()));
    GameTestHelpers.assertTrue(
        gameTestHelper,
        "The equal action of the other dialog must stay available",
        ActionValidator.validateActionData(secondAction, serverPlayer, easyNPC.getMob()));
  }

  /**
   * Imports the bank teller default preset and checks its lock rules at two balances. At 0,
   * withdrawing five is locked and depositing five is open. At 5, withdrawing five opens,
   * withdrawing ten stays locked and depositing ten is open.
   */
  public static void assertBankTellerLocksWithdrawalsByBalance(GameTestHelper gameTestHelper) {
    EasyNPC<?> bankTeller = importBankTeller(gameTestHelper);
    // A null NPC means the import already reported a failure through fail, so the check stops
    // here.
    if (bankTeller == null) {
      return;
    }

    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(
            gameTestHelper, PLAYER_POSITION, "bank-gametest-player");
    DialogDataSet dialogDataSet = bankTeller.getEasyNPCDialogData().getDialogDataSet();

    setScore(gameTestHelper, serverPlayer, BANK_OBJECTIVE, 0);
    assertBankButtonLocked(
        gameTestHelper, dialogDataSet, serverPlayer, bankTeller, "withdraw", "five", true);
    assertBankButtonLocked(
        gameTestHelper, dialogDataSet, serverPlayer, bankTeller, "deposit", "five", false);

    // Changing the score after the first checks works because assertBankButtonLocked rebuilds the
    // lock data on every call.
    setScore(gameTestHelper, serverPlayer, BANK_OBJECTIVE, 5);
    assertBankButtonLocked(
        gameTestHelper, dialogDataSet, serverPlayer, bankTeller, "withdraw", "five", false);
    assertBankButtonLocked(
        gameTestHelper, dialogDataSet, serverPlayer, bankTeller, "withdraw", "ten", true);
    assertBankButtonLocked(
        gameTestHelper, dialogDataSet, serverPlayer, bankTeller, "deposit", "ten", false);
  }

  /**
   * Looks up the dialog and the button by label in the imported set, computes fresh lock data for
   * the whole set, and compares whether that dialog and button pair is locked with expectedLocked.
   */
  private static void assertBankButtonLocked(
      GameTestHelper gameTestHelper,
      DialogDataSet dialogDataSet,
      ServerPlayer serverPlayer,
      EasyNPC<?> bankTeller,
      String dialogLabel,
      String buttonLabel,
      boolean expectedLocked) {
    DialogDataEntry dialogDataEntry = dialogDataSet.getDialog(dialogLabel);
    GameTestHelpers.assertNotNull(
        gameTestHelper, "The bank teller preset has no dialog " + dialogLabel, dialogDataEntry);
    DialogButtonEntry dialogButtonEntry = dialogDataEntry.getDialogButton(buttonLabel);
    GameTestHelpers.assertNotNull(
        gameTestHelper,
        "The bank teller dialog " + dialogLabel + " has no button " + buttonLabel,
        dialogButtonEntry);

    CompoundTag dataTag = new CompoundTag();
    AdditionalScreenData.addDialogButtonLockData(dataTag, dialogDataSet, serverPlayer, bankTeller);
    GameTestHelpers.assertEquals(
        gameTestHelper,
        "Lock state of " + dialogLabel + "/" + buttonLabel,
        expectedLocked,
        AdditionalScreenData.getLockedDialogButtons(dataTag)
            .contains(reference(dialogDataEntry, dialogButtonEntry)));
  }

  /**
   * Loads the default preset, reads the NPC type from the id string in its data compound, mocks an
   * NPC of that type and imports the preset data into it. Any failure is reported through fail and
   * returns null.
   */
  private static EasyNPC<?> importBankTeller(GameTestHelper gameTestHelper) {
    CompoundTag presetTag =
        PresetHandler.loadPresetCompoundTag(
            PresetType.DEFAULT, BANK_TELLER_PRESET, gameTestHelper.getLevel().getServer());
    if (presetTag == null) {
      gameTestHelper.fail("Unable to load the bank teller preset");
      return null;
    }

    CompoundTag dataTag = presetTag.getCompound("data");
    EntityType<?> entityType =
        EntityType.byString(dataTag.getString("id")).orElse(null);
    // Reached when the preset's id names no registered entity type.
    if (entityType == null) {
      gameTestHelper.fail("Unknown NPC type in the bank teller preset");
      return null;
    }

    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    // The defaults are registered before the preset is imported. The cast requires the NPC to
    // implement PresetDataCapable and throws ClassCastException otherwise, and a copy of the data
    // tag is passed so presetTag itself stays out of the import.
    easyNPC.registerEasyNPCDefaultData();
    ((PresetDataCapable) easyNPC).importPresetData(dataTag.copy());
    return easyNPC;
  }

  /**
   * Creates the objective with dummy criteria when it does not exist yet and registers a cleanup
   * that removes it after the test. An objective that already existed is reused and is not
   * removed.
   */
  private static void setScore(
      GameTestHelper gameTestHelper,
      ServerPlayer serverPlayer,
      String objectiveName,
      int score) {
    Scoreboard scoreboard = serverPlayer.getScoreboard();
    Objective objective = scoreboard.getObjective(objectiveName);
    if (objective == null) {
      Objective createdObjective =
          scoreboard.addObjective(
              objectiveName,
              ObjectiveCriteria.DUMMY,
              Component.literal(objectiveName),
              ObjectiveCriteria.RenderType.INTEGER,
              false,
              null);
      GameTestHelpers.addCleanup(
          gameTestHelper, () -> scoreboard.removeObjective(createdObjective));
      objective = createdObjective;
    }
    // Overwrites the player's score on each call, which lets one test step through several
    // balances.
    scoreboard.getOrCreatePlayerScore(serverPlayer, objective).set(score);
  }

  /**
   * Pairs the dialog id with the button id, which lets equal button ids in different dialogs be
   * told apart in the locked sets.
   */
  private static DialogButtonReference reference(
      DialogDataEntry dialog, DialogButtonEntry button) {
    return new DialogButtonReference(dialog.getId(), button.id());
  }

  private static DialogButtonEntry scoreboardButton(
      ConditionOperationType operation, int scoreboardValue) {
    // Holds one condition, comparing the player's GAMETEST_OBJECTIVE score against scoreboardValue
    // with the given operation.
    Set<ConditionDataEntry> conditions = new LinkedHashSet<>();
    conditions.add(
        new ConditionDataEntry(
            ConditionType.SCOREBOARD, operation, GAMETEST_OBJECTIVE, scoreboardValue));
    return new DialogButtonEntry(
        "5 Emeralds", "five", DialogButtonType.DEFAULT, new ActionDataSet(), conditions);
  }

  /**
   * Returns a new set on each call, holding one execution-limit condition with a per-day duration
   * and no comparison operation.
   */
  private static Set<ConditionDataEntry> oncePerDayConditions() {
    Set<ConditionDataEntry> conditions = new LinkedHashSet<>();
    conditions.add(
        new ConditionDataEntry(
            ConditionType.EXECUTION_LIMIT, DurationType.PER_DAY, ConditionOperationType.NONE, "", 1));
    return conditions;
  }

  /**
   * Every call yields a button with the same label and id, which the per-dialog limit check relies
   * on.
   */
  private static DialogButtonEntry oncePerDayButton() {
    return new DialogButtonEntry(
        "Daily Reward",
        "daily_reward",
        DialogButtonType.DEFAULT,
        new ActionDataSet(),
        oncePerDayConditions());
  }

  /**
   * Wraps the single action in a new action set, so each button gets its own set even when the
   * action object is shared.
   */
  private static DialogButtonEntry actionButton(ActionDataEntry actionDataEntry) {
    ActionDataSet actionDataSet = new ActionDataSet();
    actionDataSet.add(actionDataEntry);
    return new DialogButtonEntry("Reward", "reward", DialogButtonType.DEFAULT, actionDataSet);
  }

  /**
   * Returns the first action of the first button the dialog yields. It returns null when the
   * dialog is missing, has no buttons, or its first button has no actions, so callers can assert
   * non-null instead of failing on an exception.
   */
  private static ActionDataEntry firstActionOf(
      DialogDataSet dialogDataSet, String dialogLabel) {
    DialogDataEntry dialogDataEntry = dialogDataSet.getDialog(dialogLabel);
    if (dialogDataEntry == null || dialogDataEntry.getNumberOfDialogButtons() == 0) {
      return null;
    }
    List<ActionDataEntry> actions =
        dialogDataEntry.getDialogButtons().iterator().next().actionDataSet().getOrderedEntries();
    return actions.isEmpty() ? null : actions.get(0);
  }

  /**
   * Stores each dialog under its own id, in the order given.
   */
  private static DialogDataSet dialogDataSet(DialogDataEntry... dialogs) {
    DialogDataSet dialogDataSet = new DialogDataSet();
    for (DialogDataEntry dialogDataEntry : dialogs) {
      dialogDataSet.setDialog(dialogDataEntry.getId(), dialogDataEntry);
    }
    return dialogDataSet;
  }

  /**
   * Uses the label for both of the first two constructor values and keeps the buttons in the order
   * given; a button equal to one already added is kept once, since LinkedHashSet drops equal
   * elements.
   */
  private static DialogDataEntry dialogEntry(String label, DialogButtonEntry... buttons) {
    Set<DialogButtonEntry> dialogButtons = new LinkedHashSet<>();
    for (DialogButtonEntry buttonEntry : buttons) {
      dialogButtons.add(buttonEntry);
    }
    return new DialogDataEntry(label, label, "Text", dialogButtons);
  }
}
