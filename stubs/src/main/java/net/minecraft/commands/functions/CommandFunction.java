// Stand-in for the game's CommandFunction (not available here): a data pack function, the commands
// of one .mcfunction file in order.
package net.minecraft.commands.functions;

import java.util.List;
import net.minecraft.resources.Identifier;

public class CommandFunction<T> {
    private final Identifier id;
    private final List<String> commands;

    public CommandFunction(Identifier id, List<String> commands) {
        this.id = id;
        this.commands = List.copyOf(commands);
    }

    public Identifier id() {
        return id;
    }

    public List<String> commands() {
        return commands;
    }
}
