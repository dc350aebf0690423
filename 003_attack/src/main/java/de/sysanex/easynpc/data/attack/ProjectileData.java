/*
 * Holds one immutable set of projectile attack settings and keeps every field inside fixed bounds.
 * The compact constructor clamps each number and swaps null references for defaults, and every way
 * of making an instance passes through it: direct construction, each with-method, and decoding
 * through CODEC. fromTag reads an NBT compound through CODEC and returns DEFAULT when the input is
 * null or the codec reports an error. createTag writes the record back through the same codec, so
 * the tag keys and field defaults are shared by reading and writing. Missing keys decode to their
 * defaults, so partial tags still load.
 */
package de.sysanex.easynpc.data.attack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The order of the components matters: the CODEC group, ProjectileData::new and every with-method
 * pass values by position in this order, so reordering or inserting a component means changing all
 * of them together.
 */
public record ProjectileData(
    boolean enabled,
    float damage,
    float velocity,
    float inaccuracy,
    ProjectileTrailParticle trailParticle,
    ProjectileImpactEffect impactEffect,
    float explosionPower,
    ProjectileType projectileType,
    Identifier projectileItem,
    int knockback,
    int shotCount,
    ProjectileHitEffect hitEffect,
    int hitEffectLevel,
    int hitEffectSeconds) {

  /**
   * Each MINIMUM/MAXIMUM pair is the inclusive range the compact constructor enforces. The DEFAULT
   * constants are the codec's values for missing keys; for the float fields they also replace
   * non-finite input.
   */
  public static final float MINIMUM_DAMAGE = 0.5f;
  public static final float MAXIMUM_DAMAGE = 100.0f;
  public static final float DEFAULT_DAMAGE = 6.0f;
  public static final float MINIMUM_VELOCITY = 0.5f;
  public static final float MAXIMUM_VELOCITY = 5.0f;
  public static final float DEFAULT_VELOCITY = 3.0f;
  public static final float MINIMUM_INACCURACY = 0.0f;
  public static final float MAXIMUM_INACCURACY = 20.0f;
  public static final float DEFAULT_INACCURACY = 2.0f;
  public static final float MINIMUM_EXPLOSION_POWER = 0.0f;
  public static final float MAXIMUM_EXPLOSION_POWER = 6.0f;
  public static final float DEFAULT_EXPLOSION_POWER = 0.0f;
  public static final int MINIMUM_KNOCKBACK = 0;
  public static final int MAXIMUM_KNOCKBACK = 5;
  public static final int DEFAULT_KNOCKBACK = 0;
  public static final int MINIMUM_SHOT_COUNT = 1;
  public static final int MAXIMUM_SHOT_COUNT = 8;
  public static final int DEFAULT_SHOT_COUNT = 1;
  public static final int MINIMUM_HIT_EFFECT_LEVEL = 1;
  public static final int MAXIMUM_HIT_EFFECT_LEVEL = 5;
  public static final int DEFAULT_HIT_EFFECT_LEVEL = 1;
  public static final int MINIMUM_HIT_EFFECT_SECONDS = 1;
  public static final int MAXIMUM_HIT_EFFECT_SECONDS = 60;
  public static final int DEFAULT_HIT_EFFECT_SECONDS = 5;

  /**
   * Used wherever an item identifier is missing, null or unparsable, so it must be declared before
   * DEFAULT. Static fields initialise in declaration order, and DEFAULT would otherwise see null
   * here.
   */
  public static final Identifier DEFAULT_PROJECTILE_ITEM =
      Identifier.fromNamespaceAndPath("minecraft", "snowball");

  /**
   * Disabled, with every other field at its default. It is declared before CODEC because CODEC
   * reads DEFAULT.enabled() while it is being built, and a later declaration would hit a null
   * during class initialisation. fromTag also returns it whole on null or failed input.
   */
  public static final ProjectileData DEFAULT =
      new ProjectileData(
          false,
          DEFAULT_DAMAGE,
          DEFAULT_VELOCITY,
          DEFAULT_INACCURACY,
          ProjectileTrailParticle.DEFAULT,
          ProjectileImpactEffect.DEFAULT,
          DEFAULT_EXPLOSION_POWER,
          ProjectileType.DEFAULT,
          DEFAULT_PROJECTILE_ITEM,
          DEFAULT_KNOCKBACK,
          DEFAULT_SHOT_COUNT,
          ProjectileHitEffect.DEFAULT,
          DEFAULT_HIT_EFFECT_LEVEL,
          DEFAULT_HIT_EFFECT_SECONDS);

  /**
   * These strings are the NBT keys stored data is read by. Renaming one makes old tags silently
   * decode that field to its default instead of failing.
   */
  private static final String ENABLED_TAG = "Enabled";
  private static final String DAMAGE_TAG = "Damage";
  private static final String VELOCITY_TAG = "Velocity";
  private static final String INACCURACY_TAG = "Inaccuracy";
  private static final String TRAIL_PARTICLE_TAG = "TrailParticle";
  private static final String IMPACT_EFFECT_TAG = "ImpactEffect";
  private static final String EXPLOSION_POWER_TAG = "ExplosionPower";
  private static final String PROJECTILE_TYPE_TAG = "ProjectileType";
  private static final String PROJECTILE_ITEM_TAG = "ProjectileItem";
  private static final String KNOCKBACK_TAG = "Knockback";
  private static final String SHOT_COUNT_TAG = "ShotCount";
  private static final String HIT_EFFECT_TAG = "HitEffect";
  private static final String HIT_EFFECT_LEVEL_TAG = "HitEffectLevel";
  private static final String HIT_EFFECT_SECONDS_TAG = "HitEffectSeconds";

  /**
   * Decoding a string through this codec cannot fail: if tryParse returns null, for example for
   * "Snow Ball" with its space and capital letters, the value becomes the snowball identifier. One
   * bad item string therefore does not turn the whole parse into an error, which in fromTag would
   * throw away every other field. Encoding writes the identifier's toString form.
   */
  private static final Codec<Identifier> LENIENT_ITEM_CODEC =
      Codec.STRING.xmap(
          itemId ->
              Optional.ofNullable(Identifier.tryParse(itemId)).orElse(DEFAULT_PROJECTILE_ITEM),
          Identifier::toString);

  /**
   * Every field is optional with a default, and decoded values go through ProjectileData::new, so
   * out-of-range numbers are clamped rather than rejected. For example, Damage 250.0 loads as
   * 100.0 and ShotCount 0 loads as 1. When encoding, a field equal to its default is left out of
   * the tag, so DEFAULT encodes to an empty compound.
   */
  public static final Codec<ProjectileData> CODEC =
      RecordCodecBuilder.create(
          instance ->
              instance
                  .group(
                      Codec.BOOL
                          .optionalFieldOf(ENABLED_TAG, DEFAULT.enabled())
                          .forGetter(ProjectileData::enabled),
                      Codec.FLOAT
                          .optionalFieldOf(DAMAGE_TAG, DEFAULT_DAMAGE)
                          .forGetter(ProjectileData::damage),
                      Codec.FLOAT
                          .optionalFieldOf(VELOCITY_TAG, DEFAULT_VELOCITY)
                          .forGetter(ProjectileData::velocity),
                      Codec.FLOAT
                          .optionalFieldOf(INACCURACY_TAG, DEFAULT_INACCURACY)
                          .forGetter(ProjectileData::inaccuracy),
                      ProjectileTrailParticle.CODEC
                          .optionalFieldOf(TRAIL_PARTICLE_TAG, ProjectileTrailParticle.DEFAULT)
                          .forGetter(ProjectileData::trailParticle),
                      ProjectileImpactEffect.CODEC
                          .optionalFieldOf(IMPACT_EFFECT_TAG, ProjectileImpactEffect.DEFAULT)
                          .forGetter(ProjectileData::impactEffect),
                      Codec.FLOAT
                          .optionalFieldOf(EXPLOSION_POWER_TAG, DEFAULT_EXPLOSION_POWER)
                          .forGetter(ProjectileData::explosionPower),
                      ProjectileType.CODEC
                          .optionalFieldOf(PROJECTILE_TYPE_TAG, ProjectileType.DEFAULT)
                          .forGetter(ProjectileData::projectileType),
                      LENIENT_ITEM_CODEC
                          .optionalFieldOf(PROJECTILE_ITEM_TAG, DEFAULT_PROJECTILE_ITEM)
                          .forGetter(ProjectileData::projectileItem),
                      Codec.INT
                          .optionalFieldOf(KNOCKBACK_TAG, DEFAULT_KNOCKBACK)
                          .forGetter(ProjectileData::knockback),
                      Codec.INT
                          .optionalFieldOf(SHOT_COUNT_TAG, DEFAULT_SHOT_COUNT)
                          .forGetter(ProjectileData::shotCount),
                      ProjectileHitEffect.CODEC
                          .optionalFieldOf(HIT_EFFECT_TAG, ProjectileHitEffect.DEFAULT)
                          .forGetter(ProjectileData::hitEffect),
                      Codec.INT
                          .optionalFieldOf(HIT_EFFECT_LEVEL_TAG, DEFAULT_HIT_EFFECT_LEVEL)
                          .forGetter(ProjectileData::hitEffectLevel),
                      Codec.INT
                          .optionalFieldOf(HIT_EFFECT_SECONDS_TAG, DEFAULT_HIT_EFFECT_SECONDS)
                          .forGetter(ProjectileData::hitEffectSeconds))
                  .apply(instance, ProjectileData::new));

  /**
   * Normalises every field except enabled, which has no invalid value. For example, velocity 9.0
   * becomes 5.0, inaccuracy NaN becomes 2.0 and knockback -3 becomes 0. Because the record is
   * immutable and every path builds through here, the rest of the code can rely on these ranges
   * without checking again.
   */
  public ProjectileData {
    damage = clamp(damage, MINIMUM_DAMAGE, MAXIMUM_DAMAGE, DEFAULT_DAMAGE);
    velocity = clamp(velocity, MINIMUM_VELOCITY, MAXIMUM_VELOCITY, DEFAULT_VELOCITY);
    inaccuracy = clamp(inaccuracy, MINIMUM_INACCURACY, MAXIMUM_INACCURACY, DEFAULT_INACCURACY);
    explosionPower =
        clamp(
            explosionPower,
            MINIMUM_EXPLOSION_POWER,
            MAXIMUM_EXPLOSION_POWER,
            DEFAULT_EXPLOSION_POWER);
    // Null can arrive through direct construction or a with-method given null. Replacing it keeps
    // every accessor non-null, which the codec getters rely on when createTag encodes.
    trailParticle = trailParticle != null ? trailParticle : ProjectileTrailParticle.DEFAULT;
    impactEffect = impactEffect != null ? impactEffect : ProjectileImpactEffect.DEFAULT;
    projectileType = projectileType != null ? projectileType : ProjectileType.DEFAULT;
    projectileItem = projectileItem != null ? projectileItem : DEFAULT_PROJECTILE_ITEM;
    // An int has no NaN or infinity, so Mth.clamp is used directly, and the int DEFAULT constants
    // play no part. For example, hitEffectSeconds 120 becomes 60, not 5.
    knockback = Mth.clamp(knockback, MINIMUM_KNOCKBACK, MAXIMUM_KNOCKBACK);
    shotCount = Mth.clamp(shotCount, MINIMUM_SHOT_COUNT, MAXIMUM_SHOT_COUNT);
    hitEffect = hitEffect != null ? hitEffect : ProjectileHitEffect.DEFAULT;
    hitEffectLevel =
        Mth.clamp(hitEffectLevel, MINIMUM_HIT_EFFECT_LEVEL, MAXIMUM_HIT_EFFECT_LEVEL);
    hitEffectSeconds =
        Mth.clamp(hitEffectSeconds, MINIMUM_HIT_EFFECT_SECONDS, MAXIMUM_HIT_EFFECT_SECONDS);
  }

  /**
   * Finite values are pulled to the nearest bound: explosionPower 1e9 becomes 6.0. Positive
   * infinity is not clamped to the maximum but takes the fallback, so the same field given
   * infinity becomes 0.0.
   */
  private static float clamp(
      final float value, final float minimum, final float maximum, final float fallback) {
    // Non-finite values (NaN, infinity) are replaced by the fallback instead of being clamped.
    return Float.isFinite(value) ? Mth.clamp(value, minimum, maximum) : fallback;
  }

  /**
   * The result is all or nothing: any error the codec reports makes the whole result DEFAULT, and
   * result() drops the error message. Keys that are merely absent do not cause an error; they fall
   * back one by one.
   */
  public static ProjectileData fromTag(final CompoundTag compoundTag) {
    if (compoundTag == null) {
      return DEFAULT;
    }
    return CODEC.parse(NbtOps.INSTANCE, compoundTag).result().orElse(DEFAULT);
  }

  /**
   * Each with-method copies every current field, replaces one and calls the canonical constructor.
   * The new value is therefore normalised exactly like decoded data, and the receiver is never
   * changed.
   */
  public ProjectileData withEnabled(boolean enabled) {
    return new ProjectileData(
        enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * The argument is clamped: withDamage(0.1f) gives 0.5, and withDamage(Float.NaN) gives 6.0.
   */
  public ProjectileData withDamage(float damage) {
    return new ProjectileData(
        this.enabled,
        damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * withVelocity(Float.POSITIVE_INFINITY) gives the default 3.0, not the maximum 5.0, because
   * non-finite input takes the fallback.
   */
  public ProjectileData withVelocity(float velocity) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  public ProjectileData withInaccuracy(float inaccuracy) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * Passing null gives ProjectileTrailParticle.DEFAULT, not a null field.
   */
  public ProjectileData withTrailParticle(ProjectileTrailParticle trailParticle) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  public ProjectileData withImpactEffect(ProjectileImpactEffect impactEffect) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * For example, withExplosionPower(-1.0f) gives 0.0 and withExplosionPower(8.0f) gives 6.0.
   */
  public ProjectileData withExplosionPower(float explosionPower) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  public ProjectileData withProjectileType(ProjectileType projectileType) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * This takes an already-built Identifier, so the lenient string parsing does not apply here;
   * only null is replaced, by the snowball identifier.
   */
  public ProjectileData withProjectileItem(Identifier projectileItem) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * Knockback is clamped to 0 through 5, so withKnockback(10) gives 5.
   */
  public ProjectileData withKnockback(int knockback) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * At least one shot is kept: withShotCount(0) gives 1 and withShotCount(20) gives 8.
   */
  public ProjectileData withShotCount(int shotCount) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * As with the other reference fields, null gives ProjectileHitEffect.DEFAULT.
   */
  public ProjectileData withHitEffect(ProjectileHitEffect hitEffect) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        hitEffect,
        this.hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * The level is clamped to 1 through 5, so withHitEffectLevel(0) gives 1.
   */
  public ProjectileData withHitEffectLevel(int hitEffectLevel) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        hitEffectLevel,
        this.hitEffectSeconds);
  }

  /**
   * The duration is clamped to 1 through 60 seconds, so withHitEffectSeconds(0) gives 1.
   */
  public ProjectileData withHitEffectSeconds(int hitEffectSeconds) {
    return new ProjectileData(
        this.enabled,
        this.damage,
        this.velocity,
        this.inaccuracy,
        this.trailParticle,
        this.impactEffect,
        this.explosionPower,
        this.projectileType,
        this.projectileItem,
        this.knockback,
        this.shotCount,
        this.hitEffect,
        this.hitEffectLevel,
        hitEffectSeconds);
  }

  /**
   * Encoding a record codec with NbtOps yields a map-shaped tag. The filter keeps the return type
   * a CompoundTag, and an encoding error or any other tag type gives an empty compound, which
   * fromTag reads back as all defaults. Because stored fields are already normalised, passing this
   * result to fromTag gives back an equal record.
   */
  public CompoundTag createTag() {
    return CODEC
        .encodeStart(NbtOps.INSTANCE, this)
        .result()
        .filter(CompoundTag.class::isInstance)
        .map(CompoundTag.class::cast)
        .orElseGet(CompoundTag::new);
  }
}
