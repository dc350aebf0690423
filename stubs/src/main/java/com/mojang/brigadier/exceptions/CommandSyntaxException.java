// Stand-in for Brigadier's CommandSyntaxException (not available here).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** input and cursor say where parsing failed; the message then shows the text before it. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        String context = (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at);
        return rawMessage + " at position " + at + ": " + context + "<--[HERE]";
    }
}
