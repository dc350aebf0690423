// Stand-in for the game's LivingEntity (not available here): health, absorption, attributes whose
// values come from base and modifiers, timed effects, equipment and the item in use. Damage takes
// absorption first, then health; at 0 health the entity dies and AFTER_DEATH fires. A hit sets the
// hurt cooldown (invulnerableTime 20); during its first half, only the part of a new hit above the
// last one is applied. A solid block on the line between two entities' eyes blocks their sight; an
// entity blocks from 5 ticks after it starts using a shield. An item use lasts until it is released
// or stopped, or until the used hand no longer holds the same item.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private LivingEntity lastHurtByMob;
    private InteractionHand usedHand;
    private ItemStack useItem = ItemStack.EMPTY;
    private int ticksUsingItem;
    private float lastHurt;
    private boolean dead;
    private float yBodyRot;
    private float yHeadRot;
    /** Written by the mod's test command; nothing reads it, as the hurt cooldown is invulnerableTime. */
    public int damageCooldownTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // A mod's type has the attributes registered for it; the game's types here have every attribute.
        AttributeSupplier defaults = FabricDefaultAttributeRegistry.get(type);
        for (Holder<Attribute> attribute : Attributes.all()) {
            if (defaults != null && !defaults.hasAttribute(attribute)) continue;
            AttributeInstance instance = new AttributeInstance(attribute);
            if (defaults != null) instance.setBaseValue(defaults.getBaseValue(attribute));
            attributes.put(attribute, instance);
        }
        health = getMaxHealth();
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getAttribute(attribute);
        return inst == null ? attribute.value().getDefaultValue() : inst.getValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getAttribute(attribute);
        return inst == null ? attribute.value().getDefaultValue() : inst.getBaseValue();
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        absorption = Math.max(0, amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        setInvulnerable(invulnerable);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0 || isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        float hurt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            amount -= lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = hurt;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) lastHurtByMob = attacker;
        float absorbed = Math.min(absorption, amount);
        setAbsorptionAmount(absorption - absorbed);
        setHealth(health - (amount - absorbed));
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    /** Nothing in the stand-in cheats death; the game's totem check would go here. */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        return false;
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        onDeath();
    }

    /** Mobs leave the level; players stay until they respawn. */
    protected void onDeath() {
        remove(RemovalReason.KILLED);
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** A stronger or, at the same amplifier, longer effect replaces the current one. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && !effect.isInfiniteDuration()
                && (old.isInfiniteDuration() || old.getDuration() >= effect.getDuration()))) return false;
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- using an item ----

    public void startUsingItem(InteractionHand hand) {
        if (getItemInHand(hand).isEmpty()) return;
        usedHand = hand;
        useItem = getItemInHand(hand);
        ticksUsingItem = 0;
    }

    public boolean isUsingItem() {
        return usedHand != null;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    /** The user lets go of the use key: the use ends (no item here acts on its release). */
    public void releaseUsingItem() {
        stopUsingItem();
    }

    public void stopUsingItem() {
        usedHand = null;
        useItem = ItemStack.EMPTY;
        ticksUsingItem = 0;
    }

    /** A use goes on while the used hand holds the same item, and stops otherwise. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem = getItemInHand(usedHand);
        ticksUsingItem++;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        double length = from.distanceTo(to);
        for (double d = 0; d < length; d += 0.1)
            if (level().getBlockState(BlockPos.containing(from.lerp(to, d / length))).isSolidRender()) return false;
        return true;
    }

    public void setYBodyRot(float rot) {
        yBodyRot = rot;
    }

    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public boolean isBlocking() {
        return isUsingItem() && getUseItem().is(Items.SHIELD) && ticksUsingItem >= 5;
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!(level() instanceof ServerLevel sl)) return;
        for (MobEffectInstance effect : new ArrayList<>(effects.values()))
            if (!effect.tickServer(sl, this, () -> {})) effects.remove(effect.getEffect());
    }
}
