// Stand-in for the game's MobEffectInstance (the game isn't available here): an effect on an entity
// with its remaining duration (ticks; -1 for infinite), amplifier and display flags.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    /** {id, duration, amplifier, ambient, show_particles, show_icon} as in the game's item components. */
    public static final Codec<MobEffectInstance> CODEC = new Codec<>() {
        // Encoding and parsing have no hidden_effect field here, while the game's codec also
        // carries a hidden effect that takes over when this one runs out.
        private final MapCodec<Holder<MobEffect>> id = BuiltInRegistries.MOB_EFFECT.holderByNameCodec().fieldOf("id");
        private final MapCodec<Integer> amplifier = Codec.INT.optionalFieldOf("amplifier", 0);
        private final MapCodec<Integer> duration = Codec.INT.optionalFieldOf("duration", 0);
        private final MapCodec<Boolean> ambient = Codec.BOOL.optionalFieldOf("ambient", false);
        private final MapCodec<Boolean> particles = Codec.BOOL.optionalFieldOf("show_particles", true);
        private final MapCodec<Optional<Boolean>> icon = Codec.BOOL.optionalFieldOf("show_icon");

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MobEffectInstance e) {
            return id.encode(e.effect, ops, ops.emptyMap())
                    .flatMap(m -> amplifier.encode(e.amplifier, ops, m))
                    .flatMap(m -> duration.encode(e.duration, ops, m))
                    .flatMap(m -> ambient.encode(e.ambient, ops, m))
                    .flatMap(m -> particles.encode(e.visible, ops, m))
                    .flatMap(m -> icon.encode(e.showIcon == e.visible ? Optional.empty() : Optional.of(e.showIcon), ops, m));
        }

        @Override
        public <T> DataResult<MobEffectInstance> parse(DynamicOps<T> ops, T input) {
            return id.decode(ops, input).flatMap(h -> amplifier.decode(ops, input).flatMap(a -> duration.decode(ops, input)
                    .flatMap(d -> ambient.decode(ops, input).flatMap(am -> particles.decode(ops, input)
                            .flatMap(p -> icon.decode(ops, input)
                                    .map(i -> new MobEffectInstance(h, d, a, am, p, i.orElse(p))))))));
        }
    };

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    /** Ticks run so far, which times the periodic work of infinite effects. */
    private int ticks;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = Objects.requireNonNull(effect, "effect");
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    /** Whether the effect shows particles. */
    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    /**
     * One server tick: the effect does its work when due, and the duration counts down. False when
     * the effect has run out (or its work ended it) and should be removed.
     */
    public boolean tickServer(ServerLevel level, LivingEntity entity, Runnable onEffectUpdated) {
        // The onEffectUpdated callback is never run in this stub, while in the game it runs when a
        // hidden effect takes over as this one runs out.
        if (!isInfiniteDuration() && duration <= 0) return false;
        int clock = isInfiniteDuration() ? ++ticks : duration;
        if (effect.value().shouldApplyEffectTickThisTick(clock, amplifier) && !effect.value().applyEffectTick(level, entity, amplifier))
            return false;
        if (!isInfiniteDuration()) duration--;
        return isInfiniteDuration() || duration > 0;
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        if (ambient != other.ambient) return ambient ? 1 : -1;
        return Integer.compare(other.duration, duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.duration == duration && m.amplifier == amplifier
                && m.ambient == ambient && m.visible == visible && m.showIcon == showIcon && m.effect.equals(effect);
    }

    @Override
    public int hashCode() {
        return Objects.hash(effect, duration, amplifier, ambient, visible, showIcon);
    }

    @Override
    public String toString() {
        String name = getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: "
                + (isInfiniteDuration() ? "infinite" : String.valueOf(duration));
        return ambient ? name + ", Ambient: true" : name;
    }
}
