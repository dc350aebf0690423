package de.sysanex.easynpc.entity;

import de.sysanex.easynpc.data.attack.ProjectileData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** An NPC that holds its projectile attack settings and saves them with its data. */
public class EasyNPCEntity extends Mob {

  private static final String PROJECTILE_DATA_TAG = "ProjectileData";

  private ProjectileData projectileData = ProjectileData.DEFAULT;

  public EasyNPCEntity(EntityType<? extends EasyNPCEntity> entityType, Level level) {
    super(entityType, level);
  }

  public ProjectileData getProjectileData() {
    return this.projectileData;
  }

  public void setProjectileData(ProjectileData projectileData) {
    this.projectileData = projectileData;
  }

  @Override
  protected void addAdditionalSaveData(CompoundTag compoundTag) {
    super.addAdditionalSaveData(compoundTag);
    compoundTag.put(PROJECTILE_DATA_TAG, this.projectileData.createTag());
  }

  /** A missing or broken projectile tag loads as ProjectileData.DEFAULT. */
  @Override
  protected void readAdditionalSaveData(CompoundTag compoundTag) {
    super.readAdditionalSaveData(compoundTag);
    this.projectileData =
        ProjectileData.fromTag(compoundTag.getCompound(PROJECTILE_DATA_TAG).orElse(null));
  }
}
