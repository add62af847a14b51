// Stand-in for Mojang's Brigadier (not served here): only what objanim calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** The dispatcher's root: its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true, null);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public Object parse(StringReader reader) { return null; }
}
