// Stand-in for the game's CommandSourceStack (not available here): who runs a command, where, and where
// its feedback goes. Stacks made from the server send feedback to that server's console log, which
// keeps every line so a console can print them.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public class CommandSourceStack {
    // The console log of each server; every stack made with new CommandSourceStack(server) writes there.
    private static final Map<MinecraftServer, List<Component>> CONSOLES = Collections.synchronizedMap(new WeakHashMap<>());

    private final MinecraftServer server;
    private final List<Component> output;
    private final Entity entity;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final String textName;
    private final boolean silent;

    /** The server's own source: no entity, at the origin of the overworld, named "Server". */
    public CommandSourceStack(MinecraftServer server) {
        this(server, CONSOLES.computeIfAbsent(server, s -> Collections.synchronizedList(new ArrayList<>())), null,
                Vec3.ZERO, new Vec2(0, 0), null, "Server", false);
    }

    private CommandSourceStack(MinecraftServer server, List<Component> output, Entity entity, Vec3 position, Vec2 rotation,
            ServerLevel level, String textName, boolean silent) {
        this.server = server;
        this.output = output;
        this.entity = entity;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.textName = textName;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The name shown for this source, e.g. in `say`: "Server" or the entity's name. */
    public String getTextName() {
        return textName;
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(server, output, entity, position, rotation, level, entity.getName().getString(), silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, output, entity, position, rotation, level, textName, silent);
    }

    public CommandSourceStack withRotation(Vec2 rotation) {
        return new CommandSourceStack(server, output, entity, position, rotation, level, textName, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, output, entity, position, rotation, level, textName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, output, entity, position, rotation, level, textName, true);
    }

    /** Feedback of a command that worked; dropped when output is suppressed. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) output.add(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) output.add(message);
    }

    public void sendSystemMessage(Component message) {
        if (!silent) output.add(message);
    }

    /** Every line sent to this source's output so far, oldest first. */
    public List<Component> getMessages() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }
}
