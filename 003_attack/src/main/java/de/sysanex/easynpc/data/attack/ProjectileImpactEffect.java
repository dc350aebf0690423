package de.sysanex.easynpc.data.attack;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What happens where a projectile lands. EXPLOSION uses ProjectileData.explosionPower. Saved by its
 * lowercased name; an unknown name fails to decode.
 */
public enum ProjectileImpactEffect implements StringRepresentable {
  NONE,
  EXPLOSION;

  public static final ProjectileImpactEffect DEFAULT = NONE;
  public static final Codec<ProjectileImpactEffect> CODEC =
      StringRepresentable.fromEnum(ProjectileImpactEffect::values);

  @Override
  public String getSerializedName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
