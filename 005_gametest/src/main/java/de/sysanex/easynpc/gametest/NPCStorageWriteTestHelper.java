package de.sysanex.easynpc.gametest;

import static de.sysanex.easynpc.gametest.GameTestHelpers.assertEquals;
import static de.sysanex.easynpc.gametest.GameTestHelpers.assertNotNull;
import static de.sysanex.easynpc.gametest.GameTestHelpers.assertTrue;
import static de.sysanex.easynpc.gametest.GameTestHelpers.consoleCommandSource;
import static de.sysanex.easynpc.gametest.GameTestHelpers.executeCommand;
import static de.sysanex.easynpc.gametest.GameTestHelpers.mockEasyNPC;
import static de.sysanex.easynpc.gametest.GameTestHelpers.mockServerPlayer;
import static de.sysanex.easynpc.gametest.GameTestHelpers.spawnNPCEntityType;

import de.sysanex.easynpc.api.handler.EasyNPCShoulderHandler;
import de.sysanex.easynpc.backup.BackupManager;
import de.sysanex.easynpc.data.attribute.InventoryAttributeType;
import de.sysanex.easynpc.data.dialog.DialogDataEntry;
import de.sysanex.easynpc.data.display.DisplayAttributeType;
import de.sysanex.easynpc.data.npc.NPCEntityMetadata;
import de.sysanex.easynpc.data.npc.NPCRemovalReason;
import de.sysanex.easynpc.data.npc.ShoulderSide;
import de.sysanex.easynpc.data.objective.ObjectiveDataEntry;
import de.sysanex.easynpc.data.objective.ObjectiveType;
import de.sysanex.easynpc.data.saveddata.NPCEntityData;
import de.sysanex.easynpc.data.status.StatusDataType;
import de.sysanex.easynpc.data.storage.NPCStorageStatistics;
import de.sysanex.easynpc.data.trading.TradingType;
import de.sysanex.easynpc.data.type.ValueType;
import de.sysanex.easynpc.entity.LivingEntityManager;
import de.sysanex.easynpc.entity.NPCEntityManager;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.data.DialogDataCapable;
import de.sysanex.easynpc.entity.easynpc.data.DisplayAttributeDataCapable;
import de.sysanex.easynpc.entity.easynpc.data.ObjectiveDataCapable;
import de.sysanex.easynpc.entity.easynpc.data.TradingDataCapable;
import de.sysanex.easynpc.handler.AttributeHandler;
import de.sysanex.easynpc.handler.EquipmentHandler;
import de.sysanex.easynpc.handler.NameHandler;
import de.sysanex.easynpc.handler.OwnerHandler;
import de.sysanex.easynpc.handler.PauseManager;
import de.sysanex.easynpc.handler.PresetHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Entity.RemovalReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Game test helpers for the read and write tests of the NPC storage. */
public class NPCStorageWriteTestHelper {

  // Number of NPCs that the mass reload test spawns and reloads.
  public static final int MASS_NPC_COUNT = 200;
  private static final Logger log = LogManager.getLogger("Easy NPC: Core");
  private static final String LOG_PREFIX = "[NPC Storage Write Test]";

  /**
   * Positions are relative to the test structure. The player stands one block beside the NPC on
   * the x axis.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1, 2, 1);
  private static final Vec3 PLAYER_POSITION = new Vec3(2, 2, 1);

  /**
   * 60 ticks are three seconds at the standard 20 ticks per second. Tests that wait this long only
   * succeed in the delayed callback, so their time limit must be longer.
   */
  private static final int AI_TICKS_BEFORE_UNLOAD = 60;
  /**
   * Five ticks, a quarter of a second, separate the first backup run or save from the change that
   * follows.
   */
  private static final int TICKS_BETWEEN_BACKUP_RUNS = 5;

  // One hour, used to move the timestamp of a backup file away from now.
  private static final long BACKUP_TIMESTAMP_OFFSET_MILLISECONDS = 60L * 60 * 1000;

  private static final int LIGHT_LEVEL = 12;
  private static final String SHOULDER_NPC_NAME = "Shoulder Storage NPC";
  private static final String DIALOG_NAME = "Storage Dialog";

  // Tag that is added without any setter, so the change is not marked.
  private static final String UNMARKED_CHANGE_TAG = "easy_npc_storage_test";

  /**
   * The class only holds static helpers and is never instantiated.
   */
  private NPCStorageWriteTestHelper() {}

  /** Reloads an unchanged NPC from its chunk and checks that no NPC file is written. */
  public static void assertUnchangedReloadWritesNoFile(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    // The shared check saves and flushes the NPC itself, so it takes an NPC that was not saved
    // yet.
    assertUnchangedReloadWritesNoFile(gameTestHelper, easyNPC);
  }

  /**
   * Gives the NPC an objective with an owner, reloads the unchanged NPC from its chunk and checks
   * that no NPC file is written.
   */
  public static void assertUnchangedReloadWithObjectivesWritesNoFile(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    ServerPlayer serverPlayer =
        mockServerPlayer(gameTestHelper, PLAYER_POSITION, "storage-objective-owner");

    ObjectiveDataCapable<?> objectiveData = easyNPC.getEasyNPCObjectiveData();
    objectiveData.addOrUpdateCustomObjective(new ObjectiveDataEntry(ObjectiveType.FOLLOW_OWNER));
    // The owner is set after the objective is added. The refresh then gives the follow owner
    // objective its target, so the reload starts from an NPC whose objective has an owner.
    OwnerHandler.setOwner(easyNPC, serverPlayer);
    objectiveData.refreshCustomObjectives();

    assertUnchangedReloadWritesNoFile(gameTestHelper, easyNPC);
  }

  /**
   * Gives the NPC a trading rule and offers, reloads the unchanged NPC from its chunk and checks
   * that no NPC file is written.
   */
  public static void assertUnchangedReloadWithTradingWritesNoFile(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);

    TradingDataCapable<?> tradingData = easyNPC.getEasyNPCTradingData();
    MerchantOffers merchantOffers = new MerchantOffers();
    merchantOffers.add(
        new MerchantOffer(
            new ItemCost(Items.DIAMOND), new ItemStack(Items.EMERALD), /* maxUses= */ 1, 0, 1f));
    // The offer trades one diamond for one emerald and can be used once.
    tradingData.getTradingDataSet().setType(TradingType.BASIC);
    tradingData.setTradingOffers(merchantOffers);

    assertUnchangedReloadWritesNoFile(gameTestHelper, easyNPC);
  }

  private static void assertUnchangedReloadWritesNoFile(
      GameTestHelper gameTestHelper, EasyNPC<?> easyNPC) {
    // Keep a copy of the UUID because the NPC is fully removed during the unload.
    UUID entityUUID = easyNPC.getEntityUUID();

    // The baseline is saved and flushed first, so the timestamp read next belongs to saved data.
    saveAndFlush(easyNPC);
    long lastUpdate = getLastUpdate(easyNPC);

    // The reload is what the chunk manager does on unload and load.
    EasyNPC<?> reloadedEasyNPC = reloadFromChunk(gameTestHelper, easyNPC);
    // reloadFromChunk has already failed the test, so nothing more is checked.
    if (reloadedEasyNPC == null) {
      return;
    }
    // The check is exact equality, so any new timestamp, even a later one, counts as a change made
    // by the load.
    assertTrue(
        gameTestHelper,
        "Loading an NPC from its chunk must keep its last update timestamp",
        getLastUpdate(reloadedEasyNPC) == lastUpdate);

    // Let the AI run like in a live world before the reloaded NPC unloads again.
    gameTestHelper.runAfterDelay(
        AI_TICKS_BEFORE_UNLOAD,
        () -> {
          assertTrue(
              gameTestHelper,
              "Running the AI of an unchanged NPC must not change its last update timestamp",
              getLastUpdate(reloadedEasyNPC) == lastUpdate);
          assertTrue(
              gameTestHelper,
              "Loading an NPC from its chunk must not mark it as changed",
              !reloadedEasyNPC.getEasyNPCStatusData().hasUnsavedNPCData());

          // The counter keeps counting across NPCs and tests, so it is compared as a before and
          // after pair.
          long skippedUnloadsBefore = getStatistics().skippedUnchangedUnloads();
          reloadFromChunk(gameTestHelper, reloadedEasyNPC);

          assertTrue(
              gameTestHelper,
              "Unloading an unchanged NPC must not queue a write of its NPC file",
              !NPCEntityManager.isNPCFileDirty(entityUUID));
          assertTrue(
              gameTestHelper,
              "Unloading an unchanged NPC must be counted as skipped",
              getStatistics().skippedUnchangedUnloads() > skippedUnloadsBefore);

          gameTestHelper.succeed();
        });
  }

  /** Changes the equipment, writes the change back on unload and checks that it was saved. */
  public static void assertEquipmentChangeIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    EquipmentHandler.setEquipmentSlotItem(easyNPC, EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "An equipment change");
  }

  /** Changes the custom name, writes the change back on unload and checks that it was saved. */
  public static void assertCustomNameChangeIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    easyNPC.getEntity().setCustomName(Component.literal("Renamed Storage NPC"));

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "A custom name change");
  }

  /**
   * Removes the custom name of an NPC that had one, writes the change back on unload and checks
   * that it was saved.
   */
  public static void assertCustomNameRemovalIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);

    // The name is set before the save, so the removal below is a change against saved data that
    // has a name.
    easyNPC.getEntity().setCustomName(Component.literal("Named Storage NPC"));
    saveAndFlush(easyNPC);
    assertUnchanged(gameTestHelper, easyNPC, "A freshly saved NPC");

    // An empty name clears the custom name that was set and saved above.
    NameHandler.setCustomName(easyNPC, "", -1, false);

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Removing the custom name");
  }

  /**
   * Adds an item to the inventory, writes the change back on unload and checks that it was saved.
   */
  public static void assertInventoryChangeIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    easyNPC
        .getEasyNPCInventoryData()
        .getEasyNPCInventory()
        .addItem(new ItemStack(Items.EMERALD));

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "An inventory change");
  }

  /**
   * Lets an NPC with the pick up items attribute pick up an item and checks that the pick up is
   * written back on unload.
   */
  public static void assertItemPickupIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    // The attribute is part of the saved baseline, so only the pickup itself can mark the NPC as
    // changed.
    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.PICK_UP_ITEMS, true);
    saveAndFlush(easyNPC);
    assertUnchanged(gameTestHelper, easyNPC, "A freshly saved NPC");

    Mob mob = easyNPC.getMob();
    ItemEntity itemEntity =
        new ItemEntity(
            gameTestHelper.getLevel(), mob.getX(), mob.getY(), mob.getZ(), new ItemStack(Items.EMERALD));
    // Without movement the item stays at the NPC position, so a single AI step reaches it.
    itemEntity.setDeltaMovement(Vec3.ZERO);
    gameTestHelper.getLevel().addFreshEntity(itemEntity);

    // Run an AI step of the NPC so it picks up the item like in a live world.
    mob.aiStep();
    // A removed item entity shows that the NPC took the item.
    assertTrue(gameTestHelper, "The NPC must have picked up the item", itemEntity.isRemoved());

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Picking up an item");
  }

  /** Imports a preset into the NPC, writes the change back on unload and checks that it was saved. */
  public static void assertPresetImportIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    // The preset gets the UUID of the NPC, so it is imported onto the NPC itself.
    CompoundTag presetCompoundTag = easyNPC.getEasyNPCPresetData().serializePresetData();
    presetCompoundTag.putUUID("UUID", easyNPC.getEntityUUID());

    assertTrue(gameTestHelper, "The preset import failed", PresetHandler.importPreset(gameTestHelper.getLevel(), presetCompoundTag));

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "A preset import");
  }

  /**
   * Imports a preset with an entity type that differs from the entity type of the NPC and checks
   * that the new NPC is saved with the new entity type.
   */
  public static void assertPresetImportWithTypeChangeIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType, EntityType<?> changedEntityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    UUID entityUUID = easyNPC.getEntityUUID();
    String changedEntityTypeId = EntityType.getKey(changedEntityType).toString();

    CompoundTag presetCompoundTag = easyNPC.getEasyNPCPresetData().serializePresetData();
    presetCompoundTag.putUUID("UUID", entityUUID);
    // The "id" key holds the entity type in Minecraft entity data. A different type makes the
    // import replace the entity instead of updating it.
    presetCompoundTag.putString("id", changedEntityTypeId);

    assertTrue(gameTestHelper, "The preset import failed", PresetHandler.importPreset(gameTestHelper.getLevel(), presetCompoundTag));

    // The import removes the old entity and spawns the new one right away.
    EasyNPC<?> changedEasyNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.getLevel());
    assertNotNull(gameTestHelper, "The imported NPC is missing", changedEasyNPC);
    assertEquals(
        gameTestHelper, "The imported NPC must have the new entity type", changedEntityTypeId, changedEasyNPC.getEntityTypeId());
    assertTrue(
        gameTestHelper,
        "A preset import with a type change must mark the new NPC as changed",
        changedEasyNPC.getEasyNPCStatusData().hasUnsavedNPCData());

    // Save the dirty NPCs like at the end of the server tick.
    NPCEntityManager.saveAllDirtyNPCs();

    // Only the queued write is checked here. This test does not flush NPCEntityData.
    assertTrue(
        gameTestHelper,
        "A preset import with a type change must queue a write of the NPC file",
        NPCEntityManager.isNPCFileDirty(entityUUID));
    assertEquals(
        gameTestHelper,
        "The stored metadata must have the new entity type",
        changedEntityTypeId,
        NPCEntityManager.getMetadata(entityUUID)
            .map(NPCEntityMetadata::entityType)
            .orElse(""));
  }

  /**
   * Loads fresh data into a running NPC, writes the change back on unload and checks that it was
   * saved.
   */
  public static void assertLoadOnRunningNPCIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    // Loading the NPC's own saved data changes no value, yet a load into a running NPC is expected
    // to mark it as changed.
    easyNPC.getEntity().load(easyNPC.getEntity().saveWithoutId(new CompoundTag()));
    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Loading data into a running NPC");
  }

  /**
   * Removes the NPC with the given reason, checks that the removal is still serialized into the
   * storage and that the given removal reason was saved.
   */
  public static void assertRemovalIsStillSaved(
      GameTestHelper gameTestHelper,
      EntityType<?> entityType,
      RemovalReason removalReason,
      NPCRemovalReason npcRemovalReason) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    UUID entityUUID = easyNPC.getEntityUUID();
    // The counter is read before the removal. It keeps counting across NPCs, so only an increase
    // proves this removal serialized the NPC.
    long serializations = getStatistics().serializations();

    easyNPC.getEntity().setRemoved(removalReason);

    assertTrue(
        gameTestHelper,
        "A removal with reason " + removalReason + " must still serialize the NPC",
        getStatistics().serializations() > serializations);
    // NONE is the fallback for missing metadata, so a missing entry fails unless NONE was
    // expected.
    assertEquals(
        gameTestHelper,
        "The stored removal reason must match " + removalReason,
        npcRemovalReason,
        NPCEntityManager.getMetadata(entityUUID)
            .map(NPCEntityMetadata::removalReason)
            .orElse(NPCRemovalReason.NONE));
  }

  /**
   * Checks that sitting on a shoulder and dismounting again without a change writes no NPC file,
   * that the rename made before the NPC sat on the shoulder is kept and that the shoulder transport
   * does not leave a change behind.
   */
  public static void assertShoulderRoundTripWritesNoUnchangedFile(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    UUID entityUUID = easyNPC.getEntityUUID();
    ServerPlayer serverPlayer =
        mockServerPlayer(gameTestHelper, PLAYER_POSITION, "storage-shoulder-player");
    // The shoulder handler checks that the player is on the ground.
    serverPlayer.setOnGround(true);

    easyNPC
        .getEntity()
        .setCustomName(Component.literal(SHOULDER_NPC_NAME));
    assertTrue(gameTestHelper, "The NPC did not sit on the shoulder", EasyNPCShoulderHandler.sitOnShoulder(easyNPC, serverPlayer));
    // Sitting on the shoulder removes the NPC, so its unsaved change must be queued right away.
    assertTrue(
        gameTestHelper,
        "Sitting on a shoulder with unsaved changes must queue a write of the NPC file",
        NPCEntityManager.isNPCFileDirty(entityUUID));
    // The queued file is written now. The dirty check after the later unload then reflects only
    // that unload, not the write caused by sitting on the shoulder.
    NPCEntityData.get().saveAllDirtyNPCs();

    assertTrue(gameTestHelper, "The NPC was not dismounted from the shoulder", EasyNPCShoulderHandler.dismount(serverPlayer, ShoulderSide.LEFT));
    // Dismounting creates a new NPC instance, so look it up again by its UUID.
    EasyNPC<?> dismountedEasyNPC =
        LivingEntityManager.getServerEasyNPCEntityByUUID(entityUUID, gameTestHelper.getLevel());
    assertNotNull(gameTestHelper, "The dismounted NPC is missing", dismountedEasyNPC);
    assertEquals(
        gameTestHelper,
        "The dismounted NPC must keep the change made before sitting on the shoulder",
        SHOULDER_NPC_NAME,
        dismountedEasyNPC.getEntity().getName().getString());

    // The shoulder transport must not leave the dismounted NPC as changed.
    assertUnchanged(gameTestHelper, dismountedEasyNPC, "Dismounting from a shoulder");

    // As above, only the increase caused by this unload is checked.
    long skippedUnloadsBefore = getStatistics().skippedUnchangedUnloads();
    // Removing with UNLOADED_TO_CHUNK takes the same storage path as a chunk unload. The stored
    // removal reason must move from the shoulder state to UNLOADED_TO_CHUNK.
    dismountedEasyNPC.getEntity().setRemoved(RemovalReason.UNLOADED_TO_CHUNK);

    assertTrue(
        gameTestHelper,
        "Unloading an unchanged dismounted NPC must not queue a write of its NPC file",
        !NPCEntityManager.isNPCFileDirty(entityUUID));
    assertTrue(
        gameTestHelper,
        "Unloading an unchanged dismounted NPC must be counted as skipped",
        getStatistics().skippedUnchangedUnloads() > skippedUnloadsBefore);
    assertEquals(
        gameTestHelper,
        "The unloaded NPC must no longer be stored as sitting on a shoulder",
        NPCRemovalReason.UNLOADED_TO_CHUNK,
        NPCEntityManager.getMetadata(entityUUID)
            .map(NPCEntityMetadata::removalReason)
            .orElse(NPCRemovalReason.NONE));
  }

  /**
   * Checks that a backup run after a reset of the backup manager skips an NPC that did not change
   * since its last backup.
   */
  public static void assertBackupRunSkipsUnchangedNPC(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    BackupManager.startBackupRun();
    // The file is checked right after this call, so the drain has to finish the whole run first.
    BackupTestHelper.drainBackupRun(gameTestHelper);

    File backupFile = BackupTestHelper.getBackupFile(easyNPC.getEntityUUID());
    // A null file fails this assertion instead of causing a NullPointerException later.
    assertTrue(
        gameTestHelper,
        "The first backup run must export the NPC",
        backupFile != null && backupFile.isFile());
    // Move the last modified timestamp of the backup one hour into the future.
    long backupTimestamp =
        setBackupFileTimestamp(
            gameTestHelper, backupFile, System.currentTimeMillis() + BACKUP_TIMESTAMP_OFFSET_MILLISECONDS);

    // Reset the backup manager like on a server restart and run the backups again.
    BackupManager.reset();
    BackupManager.startBackupRun();
    BackupTestHelper.drainBackupRun(gameTestHelper);

    // The backup file was set one hour ahead of now, e.g. now + 3,600,000 ms. A new export would
    // write it at about now, so only an untouched file still carries the stored value.
    assertEquals(
        gameTestHelper,
        "A backup run after a restart must not export an NPC that did not change",
        backupTimestamp,
        backupFile.lastModified());
  }

  /** Checks that a backup run exports an NPC when it changed since its last backup. */
  public static void assertBackupRunExportsChangedNPC(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    BackupManager.startBackupRun();
    BackupTestHelper.drainBackupRun(gameTestHelper);

    File backupFile = BackupTestHelper.getBackupFile(easyNPC.getEntityUUID());
    assertTrue(
        gameTestHelper,
        "The first backup run must export the NPC",
        backupFile != null && backupFile.isFile());
    // Set the last modified timestamp of the backup one hour in the past.
    long backupTimestamp =
        setBackupFileTimestamp(
            gameTestHelper, backupFile, System.currentTimeMillis() - BACKUP_TIMESTAMP_OFFSET_MILLISECONDS);

    // Change a display attribute of the NPC.
    gameTestHelper.runAfterDelay(
        TICKS_BETWEEN_BACKUP_RUNS,
        () -> {
          ((DisplayAttributeDataCapable<?>) easyNPC).setDisplayAttribute(DisplayAttributeType.LIGHT_LEVEL, ValueType.INTEGER, LIGHT_LEVEL);

          BackupManager.startBackupRun();
          BackupTestHelper.drainBackupRun(gameTestHelper);

          // The stored timestamp lies one hour before the first run. A new export sets it to about
          // now, so any change of the value shows the NPC was exported again.
          assertTrue(
              gameTestHelper,
              "A backup run must export an NPC that changed since its last backup",
              backupFile.lastModified() != backupTimestamp);

          gameTestHelper.succeed();
        });
  }

  /**
   * Lists the existing NPCs with the easy_npc list command and checks that it reads no NPC file.
   */
  public static void assertListCommandReadsNoNPCFile(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    // Unloading first leaves the NPC only in storage, so the list command cannot take it from a
    // loaded entity.
    easyNPC.getEntity().setRemoved(RemovalReason.UNLOADED_TO_CHUNK);
    long filesRead = getStatistics().filesRead();

    int result =
        executeCommand(gameTestHelper, consoleCommandSource(gameTestHelper, NPC_POSITION), "easy_npc list");

    // Only a positive command result counts as success.
    assertTrue(gameTestHelper, "The list command failed", result > 0);
    assertEquals(
        gameTestHelper, "Listing NPCs must not read any NPC file", filesRead, getStatistics().filesRead());
  }

  /** Checks that saving an unchanged NPC again does not dirty the NPC index. */
  public static void assertRepeatedSaveKeepsIndexClean(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    NPCEntityData npcEntityData = NPCEntityData.get();

    // Temporarily cleaning the index allows checking that the next save does not change it again.
    boolean indexWasDirty = npcEntityData.isDirty();
    // Clearing the flag means any dirty state read after the save comes from this save alone.
    npcEntityData.setDirty(false);
    NPCEntityManager.saveNPC(easyNPC);
    boolean indexIsDirty = npcEntityData.isDirty();
    // An index write that was already pending is marked again, so the temporary clearing does not
    // lose it.
    if (indexWasDirty) {
      npcEntityData.setDirty();
    }

    assertTrue(
        gameTestHelper,
        "Saving an unchanged NPC again must not mark the index as changed",
        !indexIsDirty);
    assertTrue(
        gameTestHelper,
        "Saving an unchanged NPC again must not queue a write of its NPC file",
        !NPCEntityManager.isNPCFileDirty(easyNPC.getEntityUUID()));
  }

  /**
   * Checks that setting the pause state to its current value does not mark the NPC as changed.
   */
  public static void assertUnchangedPauseStateKeepsNPCClean(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    // Writing back the current pause state changes no value, so it must not mark the NPC.
    PauseManager.setPaused(easyNPC, PauseManager.isPaused(easyNPC));

    assertUnchanged(gameTestHelper, easyNPC, "Setting the same pause state");
  }

  /** Adds a dialog, writes the change back on unload and checks that it was saved. */
  public static void assertDialogChangeIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    DialogDataEntry dialogDataEntry = new DialogDataEntry(DIALOG_NAME);
    easyNPC.getEasyNPCDialogData().setDialog(dialogDataEntry.getId(), dialogDataEntry);

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Adding a dialog");
  }

  /**
   * Removes a dialog, writes the change back on unload and checks that it was saved. Removing a
   * dialog that does not exist must not mark the NPC as changed.
   */
  public static void assertDialogRemovalIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    DialogDataCapable<?> dialogDataCapable = easyNPC.getEasyNPCDialogData();
    DialogDataEntry dialogDataEntry = new DialogDataEntry(DIALOG_NAME);
    UUID dialogUUID = dialogDataEntry.getId();
    // The dialog is part of the saved baseline, so only its removal can mark the NPC as changed.
    dialogDataCapable.setDialog(dialogUUID, dialogDataEntry);
    saveAndFlush(easyNPC);
    assertUnchanged(gameTestHelper, easyNPC, "A freshly saved NPC");

    // Removing a dialog that does not exist must not mark the NPC as changed.
    assertTrue(
        gameTestHelper,
        "Removing a missing dialog must report that nothing was removed",
        !dialogDataCapable.removeDialog(UUID.randomUUID()));
    assertUnchanged(gameTestHelper, easyNPC, "Removing a missing dialog");

    assertTrue(gameTestHelper, "The dialog was not removed", dialogDataCapable.removeDialog(dialogUUID));
    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Removing a dialog");
  }

  /** Adds an objective, writes the change back on unload and checks that it was saved. */
  public static void assertObjectiveChangeIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    easyNPC
        .getEasyNPCObjectiveData()
        .addOrUpdateCustomObjective(new ObjectiveDataEntry(ObjectiveType.FOLLOW_OWNER));

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Adding an objective");
  }

  /** Removes an objective, writes the change back on unload and checks that it was saved. */
  public static void assertObjectiveRemovalIsSaved(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    ObjectiveDataCapable<?> objectiveDataCapable = easyNPC.getEasyNPCObjectiveData();
    objectiveDataCapable.addOrUpdateCustomObjective(new ObjectiveDataEntry(ObjectiveType.FOLLOW_OWNER));
    saveAndFlush(easyNPC);
    assertUnchanged(gameTestHelper, easyNPC, "A freshly saved NPC");

    assertTrue(gameTestHelper, "The objective was not removed", objectiveDataCapable.removeCustomObjective(ObjectiveType.FOLLOW_OWNER));

    assertChangeIsWrittenOnUnload(gameTestHelper, easyNPC, "Removing an objective");
  }

  /**
   * Checks that refreshing the objectives of an NPC without a valid target does not mark the NPC as
   * changed.
   */
  public static void assertObjectiveRefreshKeepsNPCClean(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    ObjectiveDataCapable<?> objectiveDataCapable = easyNPC.getEasyNPCObjectiveData();
    objectiveDataCapable.addOrUpdateCustomObjective(new ObjectiveDataEntry(ObjectiveType.FOLLOW_OWNER));
    saveAndFlush(easyNPC);
    assertUnchanged(gameTestHelper, easyNPC, "A freshly saved NPC");

    // There is no owner on the NPC.
    objectiveDataCapable.refreshCustomObjectives();

    assertUnchanged(gameTestHelper, easyNPC, "Refreshing an objective without a valid target");
  }

  /** Checks that the hourly flush writes no NPC file of an NPC that did not change. */
  public static void assertHourlyFlushKeepsUnchangedNPCClean(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    // The timestamp is read right after the save, so any later change to it comes from the AI run
    // or the flush.
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    long lastUpdate = getLastUpdate(easyNPC);

    // Let the AI run like in a live world.
    gameTestHelper.runAfterDelay(
        AI_TICKS_BEFORE_UNLOAD,
        () -> {
          // Run the hourly flush.
          NPCEntityManager.saveAllDirtyNPCs();

          assertTrue(
              gameTestHelper,
              "The hourly flush must not queue a write of an unchanged NPC file",
              !NPCEntityManager.isNPCFileDirty(easyNPC.getEntityUUID()));
          assertEquals(
              gameTestHelper,
              "The hourly flush must not change the last update timestamp of an unchanged NPC",
              lastUpdate,
              getLastUpdate(easyNPC));

          gameTestHelper.succeed();
        });
  }

  /** Checks that the hourly flush saves an NPC whose change no setter marked. */
  public static void assertHourlyFlushSavesUnmarkedChange(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);
    long lastUpdate = getLastUpdate(easyNPC);

    gameTestHelper.runAfterDelay(
        TICKS_BETWEEN_BACKUP_RUNS,
        () -> {
          // Change the NPC without using any setter.
          easyNPC.getEntity().addTag(UNMARKED_CHANGE_TAG);

          // The flush must find the tag change although nothing marked the NPC, and then queue its
          // write.
          NPCEntityManager.saveAllDirtyNPCs();

          assertTrue(
              gameTestHelper,
              "The hourly flush must queue a write of an NPC with an unmarked change",
              NPCEntityManager.isNPCFileDirty(easyNPC.getEntityUUID()));
          // The delay before the change lets time pass, so a new timestamp can be strictly greater
          // than the one read before.
          assertTrue(
              gameTestHelper,
              "The hourly flush must raise the last update timestamp of an unmarked change",
              getLastUpdate(easyNPC) > lastUpdate);

          // The hourly flush saved the change, so the NPC is no longer marked as changed.
          assertUnchanged(gameTestHelper, easyNPC, "The hourly flush");

          gameTestHelper.succeed();
        });
  }

  /** Checks that a backup run exports an NPC whose change no setter marked. */
  public static void assertBackupRunExportsUnmarkedChange(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = spawnSavedNPC(gameTestHelper, entityType);

    BackupManager.startBackupRun();
    BackupTestHelper.drainBackupRun(gameTestHelper);

    File backupFile = BackupTestHelper.getBackupFile(easyNPC.getEntityUUID());
    assertTrue(
        gameTestHelper,
        "The first backup run must export the NPC",
        backupFile != null && backupFile.isFile());
    long backupTimestamp =
        setBackupFileTimestamp(
            gameTestHelper, backupFile, System.currentTimeMillis() - BACKUP_TIMESTAMP_OFFSET_MILLISECONDS);

    // Change the NPC without using any setter.
    gameTestHelper.runAfterDelay(
        TICKS_BETWEEN_BACKUP_RUNS,
        () -> {
          // addTag goes around the NPC setters, so nothing marks the change. The backup run has to
          // notice the difference on its own.
          easyNPC.getEntity().addTag(UNMARKED_CHANGE_TAG);

          BackupManager.startBackupRun();
          BackupTestHelper.drainBackupRun(gameTestHelper);

          // As in the changed display attribute test, a new export moves the timestamp away from
          // the value set one hour in the past.
          assertTrue(
              gameTestHelper,
              "A backup run must export an NPC with a change no setter marked",
              backupFile.lastModified() != backupTimestamp);

          gameTestHelper.succeed();
        });
  }

  /** Checks that the file_storage stats debug command runs successfully. */
  public static void assertFileStorageStatsCommandRuns(GameTestHelper gameTestHelper) {
    int result =
        executeCommand(
            gameTestHelper,
            consoleCommandSource(gameTestHelper, NPC_POSITION),
            "easy_npc debug stats file_storage");

    // This command must return exactly 1.
    assertEquals(gameTestHelper, "The file storage stats command must succeed", 1, result);
  }

  /**
   * Spawns {@value #MASS_NPC_COUNT} NPCs, saves them, reloads all of them from their chunks and
   * checks that a further reload queues no NPC file write.
   */
  public static void assertMassReloadWritesNoUnchangedNPCFile(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    List<EasyNPC<?>> easyNPCs = new ArrayList<>(MASS_NPC_COUNT);
    for (int i = 0; i < MASS_NPC_COUNT; i++) {
      // All NPCs get the same position in the test structure. Each one is saved on its own, and
      // all are flushed together after the loop.
      EasyNPC<?> easyNPC = spawnNPCEntityType(gameTestHelper, entityType);
      easyNPC.getEntity().setPos(gameTestHelper.absoluteVec(NPC_POSITION));
      NPCEntityManager.saveNPC(easyNPC);
      easyNPCs.add(easyNPC);
    }
    NPCEntityData.get().saveAllDirtyNPCs();

    List<EasyNPC<?>> reloadedEasyNPCs = new ArrayList<>(MASS_NPC_COUNT);
    for (EasyNPC<?> easyNPC : easyNPCs) {
      EasyNPC<?> reloadedEasyNPC = reloadFromChunk(gameTestHelper, easyNPC);
      // reloadFromChunk has already failed the test, so the loop stops here.
      if (reloadedEasyNPC == null) {
        return;
      }
      reloadedEasyNPCs.add(reloadedEasyNPC);
    }

    gameTestHelper.runAfterDelay(
        AI_TICKS_BEFORE_UNLOAD,
        () -> {
          // This snapshot is taken before the second reload, so the logged numbers are deltas of
          // this run only.
          NPCStorageStatistics statisticsBefore = getStatistics();
          // The measured time covers the reloads and the queueing of dirty NPCs. The file writes
          // are timed separately by the statistics.
          long startTime = System.currentTimeMillis();

          List<UUID> entityUUIDs = new ArrayList<>(MASS_NPC_COUNT);
          for (EasyNPC<?> reloadedEasyNPC : reloadedEasyNPCs) {
            entityUUIDs.add(reloadedEasyNPC.getEntityUUID());
            reloadFromChunk(gameTestHelper, reloadedEasyNPC);
          }
          // The dirty NPCs are saved at the end of the server tick.
          NPCEntityManager.saveAllDirtyNPCs();

          long durationMilliseconds = System.currentTimeMillis() - startTime;
          // This count is taken before the NPCEntityData flush below writes the queued files. It
          // counts the writes queued by the second reload, not what is left after writing.
          long dirtyFiles =
              entityUUIDs.stream().filter(NPCEntityManager::isNPCFileDirty).count();

          // This writes the files that NPCEntityManager.saveAllDirtyNPCs queued. The logged
          // filesWritten and fileWriteMilliseconds deltas therefore cover only this flush.
          NPCEntityData.get().saveAllDirtyNPCs();
          NPCStorageStatistics statisticsAfter = getStatistics();
          log.info(
              "{} Reload of {} unchanged NPCs took {} ms and queued {} NPC file writes, flush wrote"
                  + " {} files in {} ms",
              LOG_PREFIX,
              MASS_NPC_COUNT,
              durationMilliseconds,
              dirtyFiles,
              statisticsAfter.filesWritten() - statisticsBefore.filesWritten(),
              statisticsAfter.fileWriteMilliseconds()
                  - statisticsBefore.fileWriteMilliseconds());

          // 0L matches the long returned by count(), so both values compared are longs.
          assertEquals(
              gameTestHelper,
              "Reloading " + MASS_NPC_COUNT + " unchanged NPCs must not queue NPC file writes",
              0L,
              dirtyFiles);

          gameTestHelper.succeed();
        });
  }

  /** Spawns an NPC, saves it and checks that saving it did not mark it as changed. */
  private static EasyNPC<?> spawnSavedNPC(
      GameTestHelper gameTestHelper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    saveAndFlush(easyNPC);
    assertUnchanged(gameTestHelper, easyNPC, "A freshly saved NPC");
    return easyNPC;
  }

  /** Saves the NPC and then all dirty NPCs of the NPC entity data. */
  private static void saveAndFlush(EasyNPC<?> easyNPC) {
    // Saving and then flushing leaves the NPC with no write pending before a test starts.
    NPCEntityManager.saveNPC(easyNPC);
    NPCEntityData.get().saveAllDirtyNPCs();
  }

  private static void assertUnchanged(
      GameTestHelper gameTestHelper, EasyNPC<?> easyNPC, String scenario) {
    assertTrue(
        gameTestHelper, scenario + " must not mark the NPC as changed", !easyNPC.getEasyNPCStatusData().hasUnsavedNPCData());
  }

  /**
   * Asserts that the change marks the NPC as changed and that the NPC gets saved when it is
   * removed from the level like on a chunk unload.
   */
  private static void assertChangeIsWrittenOnUnload(
      GameTestHelper gameTestHelper, EasyNPC<?> easyNPC, String description) {
    // This is checked while the NPC is still loaded, before the unload below handles the change.
    assertTrue(
        gameTestHelper,
        description + " must mark the NPC as changed",
        easyNPC.getEasyNPCStatusData().hasUnsavedNPCData());

    // The UUID is read before the removal, while the entity is still in the level.
    UUID entityUUID = easyNPC.getEntityUUID();
    easyNPC.getEntity().setRemoved(RemovalReason.UNLOADED_TO_CHUNK);

    assertTrue(
        gameTestHelper,
        description + " must queue a write of the NPC file on unload",
        NPCEntityManager.isNPCFileDirty(entityUUID));
  }

  /**
   * Removes the NPC and adds a new one like the chunk manager does on unload and load. Returns
   * null when the reloaded NPC could not be created or added.
   */
  private static EasyNPC<?> reloadFromChunk(
      GameTestHelper gameTestHelper, EasyNPC<?> easyNPC) {
    Entity entity = easyNPC.getEntity();
    // The tag is taken before setRemoved, so it holds the NPC as it was while loaded, like chunk
    // data written on unload.
    CompoundTag compoundTag = entity.saveWithoutId(new CompoundTag());
    // The old entity leaves the level before the copy is added. Both carry the same UUID, and the
    // level does not add an entity whose UUID it already holds.
    entity.setRemoved(RemovalReason.UNLOADED_TO_CHUNK);

    // create may return null, and the test then fails.
    Entity reloadedEntity = entity.getType().create(gameTestHelper.getLevel());
    if (reloadedEntity == null) {
      gameTestHelper.fail("Unable to create " + entity.getType() + " for the reload");
      return null;
    }
    // Loading the tag gives the new entity the UUID and data of the old one. Lookups by UUID and
    // the storage entries keep pointing at the same NPC.
    reloadedEntity.load(compoundTag);
    // The instanceof pattern is checked only after addFreshEntity succeeded, and it binds
    // reloadedEasyNPC only for EasyNPC entities.
    if (!gameTestHelper.getLevel().addFreshEntity(reloadedEntity)
        || !(reloadedEntity instanceof EasyNPC<?> reloadedEasyNPC)) {
      gameTestHelper.fail("Unable to add the reloaded NPC " + entity.getUUID() + " to the level");
      return null;
    }
    return reloadedEasyNPC;
  }

  private static long setBackupFileTimestamp(
      GameTestHelper gameTestHelper, File backupFile, long timestamp) {
    assertTrue(
        gameTestHelper,
        "Unable to set the timestamp of the backup file " + backupFile,
        backupFile.setLastModified(timestamp));
    // The timestamp is read back instead of returning the requested value, because
    // File.setLastModified may truncate it to the precision of the file system. The equality
    // checks later in the test compare against this read-back value.
    return backupFile.lastModified();
  }

  private static NPCStorageStatistics getStatistics() {
    return NPCEntityManager.getStorageStatistics();
  }

  private static long getLastUpdate(EasyNPC<?> easyNPC) {
    return easyNPC
        .getEasyNPCStatusData()
        .getStatusDataTimestamp(StatusDataType.NPC_DATA_LAST_UPDATE);
  }
}
