// Stand-in for the game's Entity (not available here): an object in a level with an id, UUID,
// position, rotation, motion, tags and a few flags. No physics: position and motion change only
// when code sets them. It is on the ground while a solid block stands right under it (updated when
// it moves or ticks), and in water while the block at its position holds water.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;

public abstract class Entity implements ScoreHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private Component customName;
    private boolean invisible;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invulnerable;
    private boolean onGround;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int invulnerableTime;
    public boolean horizontalCollision;
    /** Set when the entity's motion or state must be sent to its watchers. */
    public boolean needsSync;
    /** Ticks this entity has lived (counted by tick()). */
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    /**
     * Generic so that both of the mod's uses compile on Java 17: a server player's level assigned
     * to a ServerLevel, and "level() instanceof ServerLevel sl", which Java 17 refuses when the
     * expression's type is already ServerLevel (as ServerPlayer.level() is in the game).
     */
    @SuppressWarnings("unchecked")
    public <L extends Level> L level() {
        return (L) level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    @Override
    public String getScoreboardName() {
        return uuid.toString();
    }

    public RandomSource getRandom() {
        return level.getRandom();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        updateOnGround();
    }

    private void updateOnGround() {
        onGround = level.getBlockState(BlockPos.containing(x, y - 0.01, z)).isSolidRender();
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves the entity, into another level when it differs. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean resetCamera) {
        if (level != this.level) {
            this.level.removeEntity(this);
            level.addFreshEntity(this);
        }
        snapTo(x, y, z, yRot, xRot);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return yRot;
    }

    public Vec2 getRotationVector() {
        return new Vec2(xRot, yRot);
    }

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Turns to face the point. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        Vec3 d = target.subtract(from);
        setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        setXRot((float) Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance())));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(Vec3 v) {
        return position().distanceToSqr(v);
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.position());
    }

    public float distanceTo(Entity e) {
        return (float) Math.sqrt(distanceToSqr(e));
    }

    /** No blocks are traced here: a ray always misses, ending at its full length. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 end = getEyePosition().add(getLookAngle().scale(distance));
        return BlockHitResult.miss(end, Direction.UP, new BlockPos((int) Math.floor(end.x), (int) Math.floor(end.y), (int) Math.floor(end.z)));
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return level.getBlockState(blockPosition()).getFluidState().is(FluidTags.WATER);
    }

    // ---- tags and flags ----

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public int getInvulnerableTime() {
        return invulnerableTime;
    }

    public void setInvulnerableTime(int ticks) {
        invulnerableTime = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    // ---- riding ----

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    // ---- life ----

    /** Why an entity left its level; the stand-in host unloads no chunks, so nothing here leaves as UNLOADED_TO_CHUNK. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /** Why the entity left its level, or null while it is in it. */
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Takes the entity out of its level. */
    public void remove(RemovalReason reason) {
        removalReason = reason;
        stopRiding();
        level.removeEntity(this);
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return removalReason != null || invulnerable;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** The entity's saved data; the stand-in saves only what the entity class itself adds. */
    public void saveWithoutId(ValueOutput output) {
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    /** One game tick: the ground is checked, timers count down and fire burns out. */
    public void tick() {
        tickCount++;
        updateOnGround();
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }
}
