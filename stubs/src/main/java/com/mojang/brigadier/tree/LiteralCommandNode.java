// Stand-in for Mojang's Brigadier (not served here): only what objanim calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

/** A fixed word of the command line. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement,
                              CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        // Prefix check only; Brigadier also needs a space or the end of input after the literal,
        // so here foo matches foobar.
        if (!reader.getString().startsWith(literal, reader.getCursor())) {
            throw reader.error("Expected literal " + literal);
        }
        reader.setCursor(end);
        return null;
    }
}
