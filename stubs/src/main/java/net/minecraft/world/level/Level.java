// Stand-in for the game's Level (not available here): the entities in a world, its blocks (a map
// of placed block states; everything else is air), its game time and day time, its light and its
// random source. Light is the higher of sky light (15 by day, down to 4 at midnight, where no solid
// block stands above) and block light (a block's emission, less 1 per block of distance).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private long gameTime;
    private long dayTime;
    private DamageSources damageSources;

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public boolean isClientSide() {
        return false;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** Entities of the class whose bounding box meets the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities))
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        int light = 0;
        boolean sky = true;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && e.getValue().isSolidRender())
                sky = false;
            light = Math.max(light, e.getValue().getLightEmission() - p.distManhattan(pos));
        }
        return sky ? Math.max(light, 15 - getSkyDarken()) : light;
    }

    /** How much the sky light is lowered at this time of day: 0 by day, 11 at midnight. */
    private int getSkyDarken() {
        double d = (dayTime / 24000.0 - 0.25) - Math.floor(dayTime / 24000.0 - 0.25);
        double timeOfDay = (d * 2 + (0.5 - Math.cos(d * Math.PI) / 2)) / 3;
        return (int) (Math.max(0, Math.min(1, 0.5 - 2 * Math.cos(timeOfDay * 2 * Math.PI))) * 11);
    }

    public int getMinY() {
        return -64;
    }

    /** True when no solid block stands in the box. */
    public boolean noCollision(Entity entity, AABB box) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (e.getValue().isSolidRender() && box.intersects(new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1)))
                return false;
        }
        return true;
    }

    /** One tick of the world: game and day time advance and every entity ticks. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
    }
}
