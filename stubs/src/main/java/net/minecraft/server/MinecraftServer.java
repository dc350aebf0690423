// Stand-in for the game's MinecraftServer (not available here): one level, its players, scoreboard,
// functions, commands and command storage, and a tick that first runs the queued tasks, then
// ticks the level and fires END_SERVER_TICK.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.CommandStorage;

/**
 * Holds a single level, which is also the whole of getAllLevels, unlike the game's several
 * dimensions. Each tick runs every queued task in order, counts the tick without exposing the
 * count, ticks that level and fires END_SERVER_TICK.
 */
public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED,
            CommandBuildContext.simple(registryAccess));
    private final CommandStorage commandStorage = new CommandStorage();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return java.util.List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerFunctionManager getFunctions() {
        return functions;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandStorage getCommandStorage() {
        return commandStorage;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    /** Queues the task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void tickServer() {
        runAllTasks();
        tickCount++;
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
