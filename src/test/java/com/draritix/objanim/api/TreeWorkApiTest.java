/*
 * Tests drive the tree-work API the way another mod's mob would, with no player input. Each test
 * builds its own level in the temporary directory, lays a floor and an oak stump at ROOT, and
 * places a plain Mob holding nothing or an iron axe. The first test raycasts from the worker's eye
 * straight along +Z, inspects the returned token, waits a tick, works it once and releases the
 * claim twice. The second test has a player fell a settled slice, then the worker queries the
 * nearest target around the slice's pickup box and collects it.
 */
package com.draritix.objanim.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeTestWorld;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another mod's worker finds, inspects, works, releases and collects tree targets through the API. */
class TreeWorkApiTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, 0);

    /** Another mod's woodcutter. */
    static final class Lumberjack extends Mob {
        /**
         * A standalone entity type, 0.6 wide and 1.95 tall, so the worker is a bare Mob with no
         * behaviour of its own and every action comes from the API calls below.
         */
        static final EntityType<Lumberjack> TYPE = EntityType.Builder.<Lumberjack>of(Lumberjack::new, MobCategory.CREATURE)
                .sized(0.6F, 1.95F).build("lumberjack");

        Lumberjack(EntityType<Lumberjack> type, Level level) {
            super(type, level);
        }
    }

    @TempDir
    Path world;

    @Test
    void aWorkerFindsInspectsWorksAndReleasesAStump() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, ROOT, 4);
        TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        Lumberjack worker = new Lumberjack(Lumberjack.TYPE, level);
        // Subtracting the eye height puts the eye at exactly y 64.4 whatever the type's size. At x
        // 0.5, z -1.5, a ray along +Z meets the stump's block (z 0 to 1) after 1.5 blocks, well
        // inside the 5.0 reach used below.
        worker.setPos(0.5, 64.4 - worker.getEyeHeight(), -1.5);
        worker.setItemInHand(InteractionHand.MAIN_HAND, TreeTestWorld.stack("iron_axe"));
        level.addFreshEntity(worker);
        // Work needs a ServerPlayer as the owner of the action alongside the mob; a fake player
        // with a random id fills that role.
        ServerPlayer owner = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "[Lumberjack]"));
        Vec3 eye = worker.getEyePosition();

        TreeWorkApi.TargetResult found = TreeWorkApi.raycast(level, eye.x, eye.y, eye.z, 0, 0, 1, 5.0);
        assertEquals(TreeWorkApi.FOUND, found.status());
        TreeWorkApi.TargetToken stump = found.target();
        assertEquals(TreeWorkApi.FOUND, TreeWorkApi.inspect(level, worker, stump, eye.x, eye.y, eye.z).status());
        // The API takes one call per worker and tick, so a tick passes between inspect and work.
        TreeTestWorld.tick(level, 1);
        TreeWorkApi.WorkResult hit = TreeWorkApi.work(level, worker, owner, stump, eye.x, eye.y, eye.z, 0, 0, 1, 5.0);
        assertEquals(TreeWorkApi.PROGRESS, hit.status());
        // One swing yields progress 1 and a PROGRESS status, not a felled tree.
        assertEquals(1, hit.progress());
        assertTrue(TreeWorkApi.release(level, worker, hit.currentTarget()), "the worker's claim is let go");
        // A second release of the same target reports false, so a claim can't be let go twice.
        assertFalse(TreeWorkApi.release(level, worker, hit.currentTarget()), "and only once");
    }

    @Test
    void aWorkerCollectsASettledPortablePiece() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, ROOT, 4);
        TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        ServerPlayer axeman = TreeTestWorld.player(level, 0.5, 62.78, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        FallingBlockClusterEntity piece = TreeTestWorld.settledSlice(level, ROOT, axeman);
        // The felling player is moved well away, to (8.5, 63, 8.5), before the worker looks for
        // the piece.
        axeman.setPos(8.5, 63.0, 8.5);
        AABB bounds = piece.getPortablePickupCollisionInstance().worldBounds;
        Lumberjack worker = new Lumberjack(Lumberjack.TYPE, level);
        // The worker stands at the bottom centre of the piece's pickup box in x and z.
        worker.setPos((bounds.minX + bounds.maxX) / 2, bounds.minY, (bounds.minZ + bounds.maxZ) / 2);
        level.addFreshEntity(worker);

        // The search box is the pickup bounds grown by one block on every side, so the piece lies
        // inside it.
        TreeWorkApi.TargetResult nearest = TreeWorkApi.queryNearest(level, worker, worker.getX(), worker.getY(), worker.getZ(),
                bounds.minX - 1, bounds.minY - 1, bounds.minZ - 1, bounds.maxX + 1, bounds.maxY + 1, bounds.maxZ + 1, 8);
        assertEquals(TreeWorkApi.KIND_PORTABLE, nearest.target().kind());
        // One API call per worker and tick.
        TreeTestWorld.tick(level, 1);
        assertEquals(TreeWorkApi.COLLECTED, TreeWorkApi.collectPortable(level, worker, nearest.target()).status());
        // Collecting removes the piece's entity from the world.
        assertTrue(piece.isRemoved());
    }
}
