// Stand-in for the game's Commands (not available here): the server's command dispatcher. It holds the
// vanilla `say` command plus whatever mods add through CommandRegistrationCallback.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the command tree: the vanilla commands, then every mod's through CommandRegistrationCallback. */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        registerSay();
        registerScoreboard();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command typed with or without its leading '/'; errors are reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(source, command.startsWith("/") ? command.substring(1) : command);
    }

    private void performCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** say <message>: "[name] message" to every player and to the server console. */
    private void registerSay() {
        dispatcher.register(literal("say").then(argument("message", StringArgumentType.greedyString()).executes(ctx -> {
            CommandSourceStack source = ctx.getSource();
            MinecraftServer server = source.getServer();
            Component line = Component.literal("[" + source.getTextName() + "] " + StringArgumentType.getString(ctx, "message"));
            for (ServerPlayer player : server.getPlayerList().getPlayers()) player.sendSystemMessage(line);
            new CommandSourceStack(server).sendSystemMessage(line);
            return 1;
        })));
    }

    /** scoreboard objectives add <objective> <criteria>: the one scoreboard command the data packs use. */
    private void registerScoreboard() {
        dispatcher.register(literal("scoreboard").then(literal("objectives").then(literal("add")
                .then(argument("objective", StringArgumentType.word()).then(argument("criteria", StringArgumentType.word())
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "objective");
                            var scoreboard = ctx.getSource().getServer().getScoreboard();
                            if (scoreboard.getObjective(name) != null) {
                                ctx.getSource().sendFailure(Component.literal("An objective already exists by that name"));
                                return 0;
                            }
                            scoreboard.addObjective(name, Component.literal(name));
                            ctx.getSource().sendSuccess(() -> Component.literal("Created new objective [" + name + "]"), true);
                            return 1;
                        }))))));
    }

    /** Which server kind a command is registered for. */
    public enum CommandSelection {
        DEDICATED(false, true);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }
}
