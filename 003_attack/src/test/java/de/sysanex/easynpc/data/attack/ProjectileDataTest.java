/*
 * Tests ProjectileData's constructor, which clamps or defaults out-of-range and missing values,
 * its round trip through a CompoundTag, and how fromTag treats broken tags.
 */
package de.sysanex.easynpc.data.attack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ProjectileDataTest {

  /**
   * Every enum here differs from its default, so a round trip that matches shows each component is
   * saved and read back; the broken tags below all start from its tag.
   */
  private static final ProjectileData CHANGED =
      new ProjectileData(
          true,
          12.5f,
          4.0f,
          1.5f,
          ProjectileTrailParticle.FLAME,
          ProjectileImpactEffect.EXPLOSION,
          2.5f,
          ProjectileType.ITEM,
          Identifier.fromNamespaceAndPath("minecraft", "egg"),
          3,
          4,
          ProjectileHitEffect.POISON,
          2,
          30);

  @Test
  void valuesOutsideTheirRangesAreClampedAndMissingOnesDefaulted() {
    // 250 damage, NaN velocity, 20 shots and a null item each fall outside what the constructor
    // accepts.
    ProjectileData data =
        new ProjectileData(
            false, 250f, Float.NaN, 2f, null, null, 0f, null, null, 0, 20, null, 1, 5);
    assertEquals(ProjectileData.MAXIMUM_DAMAGE, data.damage());
    assertEquals(ProjectileData.DEFAULT_VELOCITY, data.velocity(), "not finite");
    assertEquals(ProjectileData.MAXIMUM_SHOT_COUNT, data.shotCount());
    assertEquals(ProjectileData.DEFAULT_PROJECTILE_ITEM, data.projectileItem());
  }

  @Test
  void recordSurvivesSavingAndDefaultsAreNotSaved() {
    // Enums save as lowercase names and the item as namespace:path; default values are left out,
    // and fromTag fills absent keys from DEFAULT.
    CompoundTag tag = CHANGED.createTag();
    assertEquals(new StringTag("minecraft:egg"), tag.get("ProjectileItem"));
    assertEquals(new StringTag("explosion"), tag.get("ImpactEffect"));
    assertEquals(CHANGED, ProjectileData.fromTag(tag));
    assertTrue(ProjectileData.DEFAULT.createTag().isEmpty());
    CompoundTag partial = new CompoundTag();
    partial.put("ShotCount", IntTag.valueOf(8));
    assertEquals(ProjectileData.DEFAULT.withShotCount(8), ProjectileData.fromTag(partial));
  }

  @Test
  void badInputGivesDefaultButBadItemOnlyLosesTheItem() {
    // A null tag, a mistyped value or an unknown enum name discards the whole tag: assertSame
    // shows fromTag returns the DEFAULT instance itself.
    assertSame(ProjectileData.DEFAULT, ProjectileData.fromTag(null));
    CompoundTag wrongType = CHANGED.createTag();
    wrongType.put("Damage", StringTag.valueOf("lots"));
    assertSame(ProjectileData.DEFAULT, ProjectileData.fromTag(wrongType));
    CompoundTag unknownEnum = CHANGED.createTag();
    unknownEnum.put("HitEffect", StringTag.valueOf("levitation"));
    assertSame(ProjectileData.DEFAULT, ProjectileData.fromTag(unknownEnum));

    // A malformed item id only resets the item; every other value survives.
    CompoundTag badItem = CHANGED.createTag();
    badItem.put("ProjectileItem", StringTag.valueOf("Not An Id!"));
    assertEquals(
        CHANGED.withProjectileItem(ProjectileData.DEFAULT_PROJECTILE_ITEM),
        ProjectileData.fromTag(badItem));
  }
}
