/*
 * Checks that walking into a settled portable tree piece collects it and gives oak bark and wood
 * pieces. TreeTestWorld builds a floor and a test oak stump with a 0.75 value, and then a settled
 * slice cut from it by a player holding an iron axe. The player is placed inside the piece's
 * pickup bounds and eight ticks are run. The piece must then be gone, with no item entities left
 * nearby and two harvest items in the inventory, each with a burn time of 30.
 */
package com.draritix.objanim.common.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A settled portable piece is picked up by walking into it, as bark and wood pieces that burn. */
class PortablePiecePickupTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void walkingIntoASettledPieceTurnsItIntoBarkAndWoodPieces() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, ROOT, 4);
        TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 62.78, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        FallingBlockClusterEntity piece = TreeTestWorld.settledSlice(level, ROOT, player);
        // The pickup collision box in world coordinates shows where the player has to stand.
        AABB bounds = piece.getPortablePickupCollisionInstance().worldBounds;

        // Puts the player at the box's centre in x and z with its feet on the box's bottom, so the
        // player overlaps the piece.
        player.setPos((bounds.minX + bounds.maxX) / 2, bounds.minY, (bounds.minZ + bounds.maxZ) / 2);
        // Eight ticks are enough for the pickup to happen.
        TreeTestWorld.tick(level, 8);

        assertTrue(piece.isRemoved(), "the piece is collected");
        assertTrue(level.getEntities((Entity) null, player.getBoundingBox().inflate(2.0),
                e -> e instanceof ItemEntity).isEmpty(), "nothing is left lying on the ground");
        // The drops spawn at the collector without pickup delay, so they are in its hands by now.
        int small = 0;
        // Counts oak bark and oak wood-piece items together across the main inventory.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModRegistries.BARK_ITEMS.get(TreeWood.OAK).get())
                    || stack.is(ModRegistries.WOOD_PIECE_ITEMS.get(TreeWood.OAK).get())) {
                small += stack.getCount();
                // getBurnTime with a null recipe type must return 30 for each of these items.
                assertEquals(30, stack.getItem().getBurnTime(stack, null), "harvest items burn");
            }
        }
        assertEquals(2, small, "a quarter-block slice gives two tenths of a log");
    }
}
