// Stand-in for Mojang's Brigadier (not served here): only what objanim calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

/**
 * One parsed command line as a command sees it: the source, the arguments by name, the command
 * to run and, past a redirect, the context parsed at the redirect's target.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandContext<S> child;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command,
                          CommandContext<S> child) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.child = child;
    }

    public S getSource() { return source; }

    public Command<S> getCommand() { return command; }

    public CommandContext<S> getChild() { return child; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
