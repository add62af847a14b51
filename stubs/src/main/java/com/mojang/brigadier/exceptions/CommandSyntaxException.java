// Stand-in for Mojang's Brigadier (not served here): only what objanim calls.
package com.mojang.brigadier.exceptions;

/** A command line that cannot be parsed or run; the message points at the place in the input. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }

    /** The raw message, then where it went wrong: up to ten characters before the cursor. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return getRawMessage();
        int end = Math.min(input.length(), cursor);
        return getRawMessage() + " at position " + cursor + ": " + (end > 10 ? "..." : "")
            + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }
}
