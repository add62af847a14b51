// Stand-in for Mojang's Brigadier (not served here): only what objanim calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the command tree of a source type S; parses a command line (words split by single
 * spaces) against the nodes that source may use, and runs the command it reaches.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses and runs a command line; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed line: unparsed input is an error (the one parse error there, if there is just
     * one); past redirects, the last context's command runs with the source unchanged.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw reader.error(reader.getCursor() == 0 ? "Unknown command" : "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext();
        while (context.getChild() != null) context = context.getChild();
        if (context.getCommand() == null) throw reader.error("Unknown command");
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), null);
    }

    /**
     * Tries each child usable by the source at the cursor. A child that reads its part and is
     * followed by a space and more input goes on with its own children, or with its redirect's
     * children in a child context. Of the tries, the first that read the whole line wins, then
     * the first without errors; with none, the errors of this level are kept.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
                                       Map<String, Object> arguments, Command<S> command) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                Object value = child.parse(childReader);
                if (value != null) childArguments.put(child.getName(), value);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw childReader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            CommandNode<S> redirect = child.getRedirect();
            ParseResults<S> result;
            if (childReader.canRead(redirect == null ? 2 : 1)) {
                childReader.skip();
                if (redirect != null) {
                    ParseResults<S> inner = parseNodes(redirect, childReader, source, new LinkedHashMap<>(), null);
                    result = new ParseResults<>(new CommandContext<>(source, childArguments, child.getCommand(),
                        inner.getContext()), inner.getReader(), inner.getExceptions());
                } else {
                    result = parseNodes(child, childReader, source, childArguments, child.getCommand());
                }
            } else {
                result = new ParseResults<>(new CommandContext<>(source, childArguments, child.getCommand(), null),
                    childReader, Map.of());
            }
            if (best == null || rank(result) < rank(best)) best = result;
        }
        return best != null ? best
            : new ParseResults<>(new CommandContext<>(source, arguments, command, null), reader, errors);
    }

    private static int rank(ParseResults<?> parse) {
        return (parse.getReader().canRead() ? 2 : 0) + (parse.getExceptions().isEmpty() ? 0 : 1);
    }
}
