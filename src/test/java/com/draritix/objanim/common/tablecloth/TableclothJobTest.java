/*
 * Follows a tablecloth from item use to a settled block. Using the red tablecloth item on a stone
 * table top spawns one FallingTableclothEntity and spends one item. Ticking until that entity
 * removes itself leaves a TableclothBlock above the table, whose block entity holds the cloth's
 * simulation positions. The first test compares those positions with the entity's, checks that
 * they lie flat at table height and round-trips the block entity through its saved tag. The second
 * test saves a falling cloth, loads it into a new entity and checks that it still reaches the
 * table.
 */
package com.draritix.objanim.common.tablecloth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tablecloth item drops a cloth that drapes and settles into the tablecloth block. */
class TableclothJobTest {
    @TempDir
    Path world;

    @Test
    void theDroppedClothSettlesIntoATableclothBlockThatKeepsItsShape() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos table = new BlockPos(0, 64, 0);
        // A three-by-three table top: the two-block cloth comes to rest flat on it.
        TestHost.fill(level, table.offset(-1, 0, -1), table.offset(1, 0, 1), Blocks.STONE.defaultBlockState());
        ServerPlayer player = TestHost.player(server, 0.5, 64, -2.5);
        ItemStack cloths = TestHost.hold(player,
                new ItemStack(ModRegistries.TABLECLOTH_ITEMS.get(DyeColor.RED).get(), 2));

        // The hit is on the table's top face: atCenterOf gives (0.5, 64.5, 0.5), and adding 0.5
        // puts it at y 65.
        cloths.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, cloths,
                new BlockHitResult(Vec3.atCenterOf(table).add(0, 0.5, 0), Direction.UP, table, false)));
        // Two cloths were held, and one is used.
        assertEquals(1, cloths.getCount());
        List<FallingTableclothEntity> falling = level.getEntitiesOfClass(FallingTableclothEntity.class,
                new AABB(table).inflate(4));
        assertEquals(1, falling.size());
        FallingTableclothEntity cloth = falling.get(0);

        // Ticks for up to 600 ticks and stops once the entity removes itself on settling.
        for (int tick = 0; tick < 600 && !cloth.isRemoved(); tick++) TestHost.tick(server, 1);
        assertTrue(cloth.isRemoved(), "the cloth never settled");

        // The block appears in the space just above the centre of the table.
        BlockPos clothPos = table.above();
        assertInstanceOf(TableclothBlock.class, level.getBlockState(clothPos).getBlock());
        TableclothBlockEntity settled = (TableclothBlockEntity) level.getBlockEntity(clothPos);
        assertEquals(DyeColor.RED, settled.getColor());
        // The loop below reads every third value starting at index 1, which is the y of each x, y,
        // z triple in this array.
        float[] kept = settled.getSimulation().serializePositions();
        // The block keeps exactly the positions the entity ended with; the entity's positions are
        // still readable after its removal.
        assertArrayEquals(cloth.getSimulation().serializePositions(), kept);
        // Every point rests at about y 65.06, within 0.01, just above the table top at y 65.
        for (int i = 1; i < kept.length; i += 3) assertEquals(65.06, kept[i], 0.01);

        // The tag is loaded into a fresh block entity at the same position to check that both the
        // colour and the positions survive saving.
        CompoundTag saved = settled.saveWithoutMetadata(level.registryAccess());
        TableclothBlockEntity reloaded = new TableclothBlockEntity(clothPos, level.getBlockState(clothPos));
        reloaded.loadWithComponents(saved, level.registryAccess());
        assertEquals(DyeColor.RED, reloaded.getColor());
        assertArrayEquals(kept, reloaded.getSimulation().serializePositions());
    }

    @Test
    void aFallingClothLoadedFromItsSaveStillFallsOntoTheTable() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos table = new BlockPos(0, 64, 0);
        TestHost.fill(level, table.offset(-1, 0, -1), table.offset(1, 0, 1), Blocks.STONE.defaultBlockState());
        // The cloth starts at y 66.5, above the table top at y 65, and only its saved tag is kept.
        CompoundTag saved = new FallingTableclothEntity(level, 0.5, 66.5, 0.5, DyeColor.RED).saveWithoutId(new CompoundTag());
        // The entity is built from the registered type and then filled by load, the way an entity
        // is restored from a save.
        FallingTableclothEntity cloth = new FallingTableclothEntity(ModRegistries.FALLING_TABLECLOTH.get(), level);
        cloth.load(saved);
        // It is added to the level only after loading, so it enters with the saved state.
        level.addFreshEntity(cloth);

        for (int tick = 0; tick < 600 && !cloth.isRemoved(); tick++) TestHost.tick(server, 1);
        // Within 600 ticks the loaded cloth must have fallen and become a block on the table.
        assertInstanceOf(TableclothBlock.class, level.getBlockState(table.above()).getBlock(), "the loaded cloth hung in the air");
    }
}
