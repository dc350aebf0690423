/*
 * A Mob that carries a projectile record. The record is kept in memory, read and replaced through
 * the getter and setter, and written to and read from the entity's save data under one key with
 * ProjectileData.CODEC.
 */
package de.sysanex.easynpc.entity;

import de.sysanex.easynpc.data.attack.ProjectileData;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An NPC that holds its projectile attack settings and saves them with its data. */
public class EasyNPCEntity extends Mob {

  /**
   * Save-data key for the record; changing it would make records saved earlier load as the
   * default.
   */
  private static final String PROJECTILE_DATA_TAG = "ProjectileData";

  /**
   * A new NPC, or one loaded without a record, starts with the default.
   */
  private ProjectileData projectileData = ProjectileData.DEFAULT;

  public EasyNPCEntity(EntityType<? extends EasyNPCEntity> entityType, Level level) {
    super(entityType, level);
  }

  public ProjectileData getProjectileData() {
    return this.projectileData;
  }

  /**
   * Stores the record exactly as given; the explosion power cap is applied by EasyNPC's receiver
   * before it calls this.
   */
  public void setProjectileData(ProjectileData projectileData) {
    this.projectileData = projectileData;
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput valueOutput) {
    super.addAdditionalSaveData(valueOutput);
    // Written after the Mob's own data, through the same codec used when reading.
    valueOutput.store(PROJECTILE_DATA_TAG, ProjectileData.CODEC, this.projectileData);
  }

  /** A missing or broken projectile tag loads as ProjectileData.DEFAULT. */
  @Override
  protected void readAdditionalSaveData(ValueInput valueInput) {
    super.readAdditionalSaveData(valueInput);
    this.projectileData =
        valueInput.read(PROJECTILE_DATA_TAG, ProjectileData.CODEC).orElse(ProjectileData.DEFAULT);
  }
}
