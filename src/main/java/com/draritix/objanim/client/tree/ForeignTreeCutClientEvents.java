package com.draritix.objanim.client.tree;

import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.network.ForeignTreeCutPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * ForeignTreeCutClientEvents
 *
 * Client-seitige Erkennung von Axt-Linksklicks auf Baum-Blöcke.
 *
 * Ablauf:
 *   1. Left-Click auf Baum-Kandidat mit Axt in der Haupthand
 *   2. hitResult.getLocation().y relativ zum Block-Ursprung als Treffhöhe
 *   3. Triangles laden, Höhe in den Mesh-Bereich klemmen und auf 1/64-Raster snappen
 *      (kein Cut wenn kein Mesh vorhanden ist)
 *   4. Schnittebene + Blickrichtung an den Server senden und den Klick canceln
 */
public final class ForeignTreeCutClientEvents {

    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        // Cut detection runs on the client only; the server learns of the cut solely through the
        // packet sent below.
        if (!e.getLevel().isClientSide) return;
        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = e.getEntity();
        if (player == null) return;
        if (!player.getMainHandItem().is(ItemTags.AXES)) return;

        BlockPos pos = e.getPos();
        BlockState state = e.getLevel().getBlockState(pos);
        if (!BlockNameHelper.isTreeCandidate(state)) return;

        // Vanilla-Block-Treffer nutzen, um den exakten Treffpunkt auf dem Block zu bekommen.
        if (Minecraft.getInstance().hitResult instanceof BlockHitResult bhr) {
            // The crosshair hit must lie on the event's block, or the local hit height would refer
            // to another block. Returning here leaves the click uncanceled, so vanilla breaking
            // goes on.
            if (!bhr.getBlockPos().equals(pos)) return;  // sicherstellen dass wir den Block getroffen haben
            Vec3 hitWorld = bhr.getLocation();

            // 2) RingY = Welt-Y relativ zum Block-Ursprung
            Vec3 hitLocal = hitWorld.subtract(pos.getX(), pos.getY(), pos.getZ());
            // Subtracting the block origin gives a height in block units, e.g. world Y 64.3 on a
            // block at Y 64 gives 0.3.
            Float ringY = findCutY(state, (float) hitLocal.y);
            if (ringY == null) return;  // kein Mesh

            // 3) Yaw des Spielers als Snapshot
            float yawRad = (float) Math.toRadians(player.getYRot());

            // 4) Cut-Paket senden.
            ForeignTreeCutPacket.sendToServer(pos, ringY, yawRad);

            // 5) Klick unterdrücken damit der Block nicht sofort gebrochen wird.
            e.setCanceled(true);
        }
    }

    /** Klemmt hitY in den Y-Bereich des Meshes und snappt auf das 1/64-Raster; null ohne brauchbares Mesh. */
    private static Float findCutY(BlockState state, float hitY) {
        List<BakedModelMeshExtractor.Tri> tris =
            BakedModelMeshExtractor.extractForCutting(state);
        if (tris.isEmpty()) return null;

        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (BakedModelMeshExtractor.Tri t : tris) {
            minY = Math.min(minY, Math.min(t.p1[1], Math.min(t.p2[1], t.p3[1])));
            maxY = Math.max(maxY, Math.max(t.p1[1], Math.max(t.p2[1], t.p3[1])));
        }
        // An empty or flat mesh yields no cut. NaN vertex coordinates also end here, because
        // Math.min and Math.max pass NaN through.
        if (!Float.isFinite(minY) || !Float.isFinite(maxY) || (maxY - minY) < 1e-4f) return null;

        // Auf das 1/64-Raster snappen, damit jeder Klick auf dieselbe Ebene trifft.
        float eps = 1.0f / 1000.0f;
        // The 1/1000 margin keeps the cut from starting exactly on the mesh's bottom or top face.
        float cutY = Math.max(minY + eps, Math.min(maxY - eps, hitY));
        float step = 1.0f / 64.0f;
        // Example: 0.3 / (1/64) = 19.2, which rounds to 19, giving 19/64 = 0.296875.
        cutY = Math.round(cutY / step) * step;
        cutY = Math.max(minY + eps, Math.min(maxY - eps, cutY));
        return cutY;
    }
}
