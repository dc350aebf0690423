// Stand-in for the game's ServerFunctionManager (not available here): the loaded data pack functions
// and function tags (such as #minecraft:load); running a function runs each of its commands.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.resources.Identifier;

public class ServerFunctionManager {
    private final MinecraftServer server;
    private final Map<Identifier, CommandFunction<CommandSourceStack>> functions = new LinkedHashMap<>();
    private final Map<Identifier, List<Identifier>> tags = new LinkedHashMap<>();

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    public Optional<CommandFunction<CommandSourceStack>> get(Identifier id) {
        return Optional.ofNullable(functions.get(id));
    }

    public void add(CommandFunction<CommandSourceStack> function) {
        functions.put(function.id(), function);
    }

    public void addToTag(Identifier tag, Identifier function) {
        tags.computeIfAbsent(tag, k -> new ArrayList<>()).add(function);
    }

    /** The functions of a tag that are loaded, in the tag's order. */
    public List<CommandFunction<CommandSourceStack>> getTag(Identifier tag) {
        List<CommandFunction<CommandSourceStack>> out = new ArrayList<>();
        for (Identifier id : tags.getOrDefault(tag, List.of())) get(id).ifPresent(out::add);
        return out;
    }

    public void execute(CommandFunction<CommandSourceStack> function, CommandSourceStack source) {
        for (String command : function.commands()) server.getCommands().performPrefixedCommand(source, command);
    }
}
