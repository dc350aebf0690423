package de.sysanex.easynpc.data.attack;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The effect a hit gives, with ProjectileData's level and seconds; NONE gives none. Saved by its
 * lowercased name; an unknown name fails to decode.
 */
public enum ProjectileHitEffect implements StringRepresentable {
  NONE,
  POISON,
  SLOWNESS;

  public static final ProjectileHitEffect DEFAULT = NONE;
  public static final Codec<ProjectileHitEffect> CODEC =
      StringRepresentable.fromEnum(ProjectileHitEffect::values);

  @Override
  public String getSerializedName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
