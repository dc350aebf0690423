// Stand-in for Brigadier's ArgumentCommandNode (not available here): a named, typed value.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(command);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = type.parse(reader);
        // Brigadier's node keeps a value that read no text; this throws, as for a greedy string at
        // input end.
        if (reader.getCursor() == start)
            throw new CommandSyntaxException("Expected a value for " + name, reader.getString(), start);
        arguments.put(name, value);
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
