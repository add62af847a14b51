// Stand-in for Mojang's Brigadier (not served here): only what objanim calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Builds a literal node. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public LiteralCommandNode<S> build() {
        // Unlike Brigadier's, this node gets no redirect modifier or fork flag.
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand(), getRequirement(), getRedirect());
        for (CommandNode<S> child : getArguments()) node.addChild(child);
        return node;
    }
}
