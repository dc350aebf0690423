/*
 * Checks the NPC's inventory by setting attributes through AttributeHandler and then driving the
 * entity directly through aiStep, kill or wantsToPickUp, or through the preset serializer. Results
 * are read from the container returned by getEasyNPCInventory, or by counting emerald item
 * entities near the mob. Every case uses one stack of EMERALD_COUNT emeralds, so a matching count
 * shows the whole stack moved. The "by default" cases set no attribute, so they rely on the values
 * a freshly mocked NPC starts with.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.attribute.InventoryAttributeType;
import de.sysanex.easynpc.data.preset.PresetData;
import de.sysanex.easynpc.data.preset.PresetDataUtils;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.handler.AttributeHandler;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Server-side verification for the NPC's inventory. */
public class InventoryTestHelper {

  private static final Vec3 NPC_POSITION = new Vec3(1.0D, 2.0D, 1.0D);
  /**
   * One block away along z from the first NPC; only the preset import target uses it.
   */
  private static final Vec3 SECOND_NPC_POSITION = new Vec3(1.0D, 2.0D, 2.0D);
  /**
   * Seven is below the 64 an emerald stack can hold, so the stack fits in a single slot and a
   * single item entity.
   */
  private static final int EMERALD_COUNT = 7;

  private InventoryTestHelper() {}

  private static Container getInventory(EasyNPC<?> easyNPC) {
    return easyNPC.getEasyNPCInventoryData().getEasyNPCInventory();
  }

  /**
   * The item is placed at the mob's own coordinates with zero velocity, so it stays where the mob
   * can reach it during the single aiStep that follows.
   */
  private static ItemEntity spawnEmeraldsAt(GameTestHelper gameTestHelper, Mob mob) {
    ItemEntity itemEntity = new ItemEntity(gameTestHelper.getLevel(), mob.getX(), mob.getY(),
        mob.getZ(), new ItemStack(Items.EMERALD, EMERALD_COUNT));
    itemEntity.setDeltaMovement(Vec3.ZERO);
    gameTestHelper.getLevel().addFreshEntity(itemEntity);

    return itemEntity;
  }

  /**
   * Sums the stack sizes of all emerald item entities in the mob's bounding box grown by 3 blocks
   * on each side, so the drop may be spread over several entities: stacks of 4 and 3 still give 7.
   * Any other emeralds inside that box would be counted as well.
   */
  private static int countDroppedEmeralds(GameTestHelper gameTestHelper, Mob mob) {
    return gameTestHelper.getLevel()
        .getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(3.0D)).stream()
        .map(ItemEntity::getItem).filter(itemStack -> itemStack.is(Items.EMERALD))
        .mapToInt(ItemStack::getCount).sum();
  }

  public static void assertItemsArePickedUpIntoInventory(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    Mob mob = easyNPC.getMob();

    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.PICK_UP_ITEMS, true);
    ItemEntity itemEntity = spawnEmeraldsAt(gameTestHelper, mob);

    // This single tick is all the time the test gives; the stack must be picked up within it for
    // the assertions below to pass.
    mob.aiStep();

    GameTestHelpers.assertEquals(gameTestHelper, "Picked up items land in the NPC inventory",
        EMERALD_COUNT, getInventory(easyNPC).countItem(Items.EMERALD));
    GameTestHelpers.assertTrue(gameTestHelper, "The picked up item entity is gone",
        itemEntity.isRemoved());
    // The stack must not have gone into the main-hand equipment slot in place of the inventory.
    GameTestHelpers.assertTrue(gameTestHelper, "Picked up items are not equipped",
        mob.getMainHandItem().isEmpty());
  }

  public static void assertNothingIsPickedUpByDefault(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    Mob mob = easyNPC.getMob();

    spawnEmeraldsAt(gameTestHelper, mob);

    // Same single tick as the pick-up case but without PICK_UP_ITEMS; only the inventory is
    // checked, not what happened to the item entity.
    mob.aiStep();

    GameTestHelpers.assertTrue(gameTestHelper, "A new NPC leaves its inventory empty",
        getInventory(easyNPC).isEmpty());
  }

  public static void assertFullInventoryRejectsItems(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);

    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.PICK_UP_ITEMS, true);
    Container container = getInventory(easyNPC);
    // Every slot gets a full stack of 64 stone, so an emerald can neither merge into a slot nor
    // find an empty one. wantsToPickUp is then asked directly, without spawning an item.
    for (int i = 0; i < container.getContainerSize(); i++) {
      container.setItem(i, new ItemStack(Items.STONE, 64));
    }

    GameTestHelpers.assertTrue(gameTestHelper, "A full inventory rejects further items",
        !easyNPC.getMob().wantsToPickUp(new ItemStack(Items.EMERALD)));
  }

  public static void assertInventoryIsDroppedOnDeathWhenEnabled(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    Mob mob = easyNPC.getMob();

    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.DROP_ON_DEATH, true);
    getInventory(easyNPC).setItem(0, new ItemStack(Items.EMERALD, EMERALD_COUNT));

    // The drop count is read straight after kill, so the death drops must already be in the level
    // when this call returns.
    mob.kill();

    GameTestHelpers.assertEquals(gameTestHelper, "The inventory is dropped on death",
        EMERALD_COUNT, countDroppedEmeralds(gameTestHelper, mob));
  }

  public static void assertInventoryIsNotDroppedOnDeathByDefault(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    Mob mob = easyNPC.getMob();

    getInventory(easyNPC).setItem(0, new ItemStack(Items.EMERALD, EMERALD_COUNT));

    mob.kill();

    // Zero expected: without DROP_ON_DEATH the emeralds must not appear as item entities.
    GameTestHelpers.assertEquals(gameTestHelper, "The inventory is not dropped by default", 0,
        countDroppedEmeralds(gameTestHelper, mob));
  }

  public static void assertInventoryIsExportedWithThePreset(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);

    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.PICK_UP_ITEMS, true);
    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.DROP_ON_DEATH, true);
    // countItem sums over all slots, so the check on the imported NPC confirms the emeralds
    // arrived but not which slot they landed in.
    getInventory(easyNPC).setItem(4, new ItemStack(Items.EMERALD, EMERALD_COUNT));

    CompoundTag presetTag = easyNPC.getEasyNPCPresetData().serializePresetData();

    EasyNPC<?> importedNPC =
        GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, SECOND_NPC_POSITION);
    // Importing into a second, fresh NPC means the emeralds and attributes it ends up with can
    // only have come from the preset tag.
    importedNPC.getEasyNPCPresetData().importPresetData(presetTag);

    GameTestHelpers.assertEquals(gameTestHelper,
        "The inventory contents are part of an exported preset", EMERALD_COUNT,
        getInventory(importedNPC).countItem(Items.EMERALD));
    // The whole attribute sets are compared, so both values set to true above must survive the
    // round trip.
    GameTestHelpers.assertEquals(gameTestHelper,
        "The inventory settings are part of an exported preset",
        easyNPC.getEasyNPCInventoryData().getInventoryAttributes(),
        importedNPC.getEasyNPCInventoryData().getInventoryAttributes());
  }

  public static void assertPresetItemDropsInventoryContents(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);

    AttributeHandler.setInventoryAttribute(easyNPC, InventoryAttributeType.DROP_ON_DEATH, true);
    getInventory(easyNPC).setItem(0, new ItemStack(Items.EMERALD, EMERALD_COUNT));

    CompoundTag presetTag = easyNPC.getEasyNPCPresetData().serializePresetData();

    // Round trip through a preset item.
    PresetData presetItemData =
        PresetDataUtils.fromItemStack(PresetDataUtils.toItemStack(new PresetData(entityType, presetTag)));

    // Only the EasyNPCInventory key is checked in the tag read back from the item; the emeralds
    // placed in slot 0 must not be carried under it.
    GameTestHelpers.assertTrue(gameTestHelper, "A preset item carries no inventory contents",
        !presetItemData.data().contains("EasyNPCInventory"));
  }

}
