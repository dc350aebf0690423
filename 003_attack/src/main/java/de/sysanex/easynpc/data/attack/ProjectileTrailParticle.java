package de.sysanex.easynpc.data.attack;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The particle a projectile leaves behind in flight. Saved by its lowercased name; an unknown name
 * fails to decode.
 */
public enum ProjectileTrailParticle implements StringRepresentable {
  NONE,
  SMOKE,
  FLAME;

  public static final ProjectileTrailParticle DEFAULT = NONE;
  public static final Codec<ProjectileTrailParticle> CODEC =
      StringRepresentable.fromEnum(ProjectileTrailParticle::values);

  @Override
  public String getSerializedName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
