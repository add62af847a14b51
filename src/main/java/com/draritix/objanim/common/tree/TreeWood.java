/*
 * Maps each supported wood kind to its Minecraft log item and converts between constants and
 * lowercase names.
 */
package com.draritix.objanim.common.tree;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum TreeWood {
    OAK(Items.OAK_LOG),
    BIRCH(Items.BIRCH_LOG),
    SPRUCE(Items.SPRUCE_LOG),
    JUNGLE(Items.JUNGLE_LOG),
    DARK_OAK(Items.DARK_OAK_LOG),
    ACACIA(Items.ACACIA_LOG),
    CHERRY(Items.CHERRY_LOG),
    MANGROVE(Items.MANGROVE_LOG);

    private final Item log;

    TreeWood(Item log) {
        this.log = log;
    }

    public Item log() {
        return log;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching lowercases the input with Locale.ROOT, so "Dark_Oak" gives DARK_OAK; null or
     * unknown names fall back to OAK instead of throwing.
     */
    public static TreeWood fromName(String name) {
        if (name == null) {
            return OAK;
        }

        for (TreeWood wood : values()) {
            if (wood.serializedName().equals(name.toLowerCase(Locale.ROOT))) {
                return wood;
            }
        }

        return OAK;
    }
}
