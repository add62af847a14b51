/*
 * Picks, on each client tick, which tree the player's axe is aimed at: a standing tree from the
 * crosshair block, or in EXACT_OBJ mode the winner of a distance contest between a standing-tree
 * raycast and a felled trunk entity. The choice goes into volatile statics, along with cached
 * proxy geometry (world triangles or boxes) built on the tick. The render callback runs after
 * translucent blocks and only reads those statics. It draws a felled trunk shell through the VBO
 * cache or a standing shell through the compat layer, and otherwise draws a wireframe proxy. The
 * highlight handler hides the vanilla outline on tree blocks, and level unload resets everything.
 */
package com.draritix.objanim.client.compat;

import com.draritix.objanim.client.config.TreeCollisionVisualSettings;
import com.draritix.objanim.client.render.TreeCollisionShellVboCache;
import com.draritix.objanim.client.sculpt.AxeHitArbiter;
import com.draritix.objanim.client.sculpt.FelledTrunkRaycast;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class TreeCollisionVisualRenderer {

    /**
     * Passed to recentVisualTarget as the oldest exact target, in ticks, that EXACT_OBJ mode may
     * still use.
     */
    private static final long EXACT_TARGET_MAX_AGE_TICKS = 1L;

    /**
     * Level the target fields were resolved in; the renderer draws nothing unless this is the
     * current client level.
     */
    private static volatile ClientLevel targetLevel;
    private static volatile VrrwTreeClientCompat.VisualTarget target;
    private static volatile FallingBlockClusterEntity felledTarget;
    private static volatile ObjCollisionInstance felledTargetInstance;
    /**
     * Entity, collision instance and tree collision revision bundled together and passed to
     * renderCachedWorldInstance as its key; null unless both felled fields are set.
     */
    private static volatile FelledGeometryKey felledTargetKey;

    private TreeCollisionVisualRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        TreeCollisionVisualSettings.Mode mode =
                TreeCollisionVisualSettings.mode();
        // OFF also drops the proxy cache, so switching the mode back on starts from an empty
        // cache.
        if (mode == TreeCollisionVisualSettings.Mode.OFF) {
            clearTarget();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||, so the axe test only applies when onlyWithAxe is set; an open
        // screen also hides the visual.
        if (mc.level == null || mc.player == null || mc.screen != null
                || TreeCollisionVisualSettings.onlyWithAxe()
                && !mc.player.getMainHandItem().is(ItemTags.AXES)) {
            clearTarget();
            return;
        }

        // Null when the vanilla crosshair is on an entity or on nothing; visualTreeForBlock is
        // then handed a null position.
        BlockPos hinted = mc.hitResult instanceof BlockHitResult blockHit
                ? blockHit.getBlockPos()
                : null;
        VrrwTreeClientCompat.VisualTree direct =
                VrrwTreeClientCompat.visualTreeForBlock(mc.level, hinted);
        // Default target for non-exact modes: the tree owning the crosshair block, with both extra
        // indices set to -1.
        VrrwTreeClientCompat.VisualTarget resolved = direct == null
                ? null
                : new VrrwTreeClientCompat.VisualTarget(direct, -1, -1);
        FallingBlockClusterEntity resolvedFelled = null;
        ObjCollisionInstance resolvedFelledInstance = null;

        if (mode == TreeCollisionVisualSettings.Mode.EXACT_OBJ) {
            Vec3 eye = mc.player.getEyePosition(1.0F);
            Vec3 look = mc.player.getLookAngle();
            // Standing trees are tested within block reach plus 1; felled trunks within entity
            // reach plus 2.
            double standingReach = mc.player.blockInteractionRange() + 1.0D;
            double felledReach = mc.player.entityInteractionRange() + 2.0D;
            VrrwTreeClientCompat.TreeHit standingHit =
                    VrrwTreeClientCompat.raycast(
                            mc.level, hinted, eye, look, standingReach);
            VrrwTreeClientCompat.VisualTarget exact =
                    VrrwTreeClientCompat.recentVisualTarget(
                            mc.level, EXACT_TARGET_MAX_AGE_TICKS);
            FelledTrunkRaycast.FelledHit felled = FelledTrunkRaycast.findClosestVisual(
                    mc.player, eye, look, felledReach);
            // A missing hit becomes an infinite distance, so the arbiter still gets three
            // comparable numbers.
            double standingDistance = standingHit == null
                    ? Double.POSITIVE_INFINITY : eye.distanceTo(standingHit.worldHit());
            double felledDistance = felled == null
                    ? Double.POSITIVE_INFINITY : felled.distance();
            double blockDistance = AxeHitArbiter.blockDistance(
                    mc.hitResult, eye, look, Math.max(standingReach, felledReach));
            // True only when the vanilla block hit is the standing tree's root or resolves to a
            // controller with the same root.
            boolean standingOwnsBlock = standingHit != null
                    && mc.hitResult instanceof BlockHitResult blockHit
                    && blockBelongsToTree(mc.level, blockHit.getBlockPos(), standingHit.root());
            AxeHitArbiter.Winner winner = AxeHitArbiter.choose(
                    felledDistance, standingDistance, blockDistance, standingOwnsBlock);
            // A standing win with no recent exact target falls to the else branch and clears the
            // target. A felled win needs an axe collision instance, or nothing is targeted.
            if (winner == AxeHitArbiter.Winner.STANDING_TREE && exact != null) {
                resolved = exact;
            } else if (winner == AxeHitArbiter.Winner.FELLED_TREE && felled != null) {
                resolved = null;
                ObjCollisionInstance instance =
                        felled.trunk().getAxeCollisionInstance();
                if (instance != null) {
                    resolvedFelled = felled.trunk();
                    resolvedFelledInstance = instance;
                }
            } else {
                resolved = null;
            }
        }

        target = resolved;
        felledTarget = resolvedFelled;
        felledTargetInstance = resolvedFelledInstance;
        // The revision is read now, so a later change to the trunk's collision revision gives a
        // different key.
        felledTargetKey = resolvedFelled == null || resolvedFelledInstance == null
                ? null
                : new FelledGeometryKey(resolvedFelled, resolvedFelledInstance,
                        resolvedFelled.getTreeCollisionRevision());
        targetLevel = mc.level;
        // With no standing target the cache is dropped. PROXY_HYBRID keeps proxy geometry for any
        // tree, and every other mode keeps it only for procedural trees.
        if (resolved == null
                || mode != TreeCollisionVisualSettings.Mode.PROXY_HYBRID
                        && !resolved.tree().procedural()) {
            clearProxyCache();
        } else {
            // Proxy geometry is rebuilt on the tick so the render callback only draws it.
            updateProxyGeometry(mc.level, resolved.tree());
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only here puts the shell after translucent
        // blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        TreeCollisionVisualSettings.Mode mode =
                TreeCollisionVisualSettings.mode();
        if (mode == TreeCollisionVisualSettings.Mode.OFF) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Each volatile field is read once, so every check below works on one snapshot.
        VrrwTreeClientCompat.VisualTarget current = target;
        FallingBlockClusterEntity currentFelled = felledTarget;
        ObjCollisionInstance currentFelledInstance = felledTargetInstance;
        FelledGeometryKey currentFelledKey = felledTargetKey;
        // Targets resolved in a previous level are ignored until the next tick replaces them.
        if (level == null || targetLevel != level) {
            return;
        }

        if (mode == TreeCollisionVisualSettings.Mode.EXACT_OBJ) {
            // A felled trunk takes priority over any standing target and is skipped once the
            // entity has been removed.
            if (currentFelled != null && currentFelledInstance != null
                    && currentFelledKey != null
                    && !currentFelled.isRemoved()) {
                PoseStack pose = event.getPoseStack();
                Vec3 camera = event.getCamera().getPosition();
                pose.pushPose();
                try {
                    // The instance is drawn in world coordinates, so the pose is moved by minus
                    // the camera position; popPose in finally keeps the stack balanced.
                    pose.translate(-camera.x, -camera.y, -camera.z);
                    TreeCollisionShellVboCache.renderCachedWorldInstance(
                            pose, currentFelledKey,
                            TreeCollisionVisualSettings.revision(),
                            TreeCollisionVisualSettings.colorRgb(),
                            TreeCollisionVisualSettings.opacity(),
                            TreeCollisionVisualSettings.glow(),
                            TreeCollisionVisualSettings.shellOffset(),
                            currentFelledInstance);
                } finally {
                    pose.popPose();
                }
                return;
            }
            if (current == null) {
                return;
            }
            // True means the exact standing shell was drawn. When it is false, only procedural
            // trees fall through to the proxy wireframe.
            if (VrrwTreeClientCompat.renderCollisionShell(
                    level,
                    current.tree(),
                    event.getPoseStack(),
                    event.getCamera().getPosition(),
                    TreeCollisionVisualSettings.revision(),
                    current.component(),
                    TreeCollisionVisualSettings.colorRgb(),
                    TreeCollisionVisualSettings.opacity(),
                    TreeCollisionVisualSettings.glow(),
                    TreeCollisionVisualSettings.shellOffset())) {
                return;
            }
            if (!current.tree().procedural()) {
                return;
            }
        }

        // Non-exact modes come straight here and draw only the proxy built on the tick.
        if (current == null) {
            return;
        }
        renderProxy(level, current.tree(), event.getPoseStack(),
                event.getCamera().getPosition(),
                mc.renderBuffers().bufferSource());
    }

    /**
     * Only blocks that belong to a visual tree are affected; other blocks keep the vanilla
     * outline.
     */
    @SubscribeEvent
    public static void onBlockHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        BlockPos pos = event.getTarget().getBlockPos();
        if (VrrwTreeClientCompat.visualTreeForBlock(mc.level, pos) == null) {
            return;
        }
        TreeCollisionVisualSettings.Mode mode =
                TreeCollisionVisualSettings.mode();
        // OFF cancels the outline on tree blocks too, so the vanilla outline only shows when
        // onlyWithAxe is set and no axe is held.
        if (mode == TreeCollisionVisualSettings.Mode.OFF) {
            event.setCanceled(true);
            return;
        }
        boolean activeCustom =
                !TreeCollisionVisualSettings.onlyWithAxe()
                || mc.player.getMainHandItem().is(ItemTags.AXES);
        if (activeCustom) {
            event.setCanceled(true);
        }
    }

    private static void renderProxy(
            ClientLevel level,
            VrrwTreeClientCompat.VisualTree current,
            PoseStack pose,
            Vec3 camera,
            MultiBufferSource.BufferSource buffers) {
        // Draws only geometry cached for this level and this tree. Otherwise it waits for the next
        // tick to rebuild, and the frame shows nothing.
        if (proxyLevel != level || proxyKey == null
                || !current.equals(proxyKey.tree())) {
            return;
        }
        if (proxyWorldTriangles.length == 0 && proxyBoxes.isEmpty()) {
            return;
        }
        // The glow-lifted color is unpacked from 0xRRGGBB into 0..1 floats; opacity is used
        // directly as alpha.
        int color = liftedColor(
                TreeCollisionVisualSettings.colorRgb(),
                TreeCollisionVisualSettings.glow());
        float red = ((color >>> 16) & 0xFF) / 255F;
        float green = ((color >>> 8) & 0xFF) / 255F;
        float blue = (color & 0xFF) / 255F;
        float alpha = TreeCollisionVisualSettings.opacity();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        try {
            renderProxyTriangles(pose, lines, proxyWorldTriangles, camera,
                    red, green, blue, alpha);
            for (AABB box : proxyBoxes) {
                // Each box is drawn relative to the camera and grown by 0.002 on every side, so
                // its lines sit just outside the faces.
                LevelRenderer.renderLineBox(
                        pose,
                        lines,
                        box.minX - camera.x - 0.002,
                        box.minY - camera.y - 0.002,
                        box.minZ - camera.z - 0.002,
                        box.maxX - camera.x + 0.002,
                        box.maxY - camera.y + 0.002,
                        box.maxZ - camera.z + 0.002,
                        red, green, blue, alpha);
            }
        } finally {
            pose.popPose();
        }
        // Flushes the lines batch right away, so the wireframe is drawn in this stage.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Proxy cache, written only by updateProxyGeometry and clearProxyCache and read by
     * renderProxy.
     */
    private static ClientLevel proxyLevel;
    private static ProxyGeometryKey proxyKey;
    private static final double[] NO_PROXY_TRIANGLES = new double[0];
    private static double[] proxyWorldTriangles = NO_PROXY_TRIANGLES;
    private static List<AABB> proxyBoxes = List.of();
    /**
     * Long.MIN_VALUE means no box-based build has been timed yet, so the next box-based update
     * runs at once.
     */
    private static long legacyProxyRefreshTick = Long.MIN_VALUE;
    /**
     * Box-based proxies are rebuilt at least this often, even when the key is unchanged.
     */
    private static final long LEGACY_PROXY_REFRESH_TICKS = 10L;

    /**
     * Record equality over these fields decides whether cached proxy geometry is still valid. A
     * change of tree, block state, block entity, mesh revision, transform or mesh forces a
     * rebuild.
     */
    private record ProxyGeometryKey(
            VrrwTreeClientCompat.VisualTree tree,
            BlockState rootState,
            BlockEntity rootOwner,
            long ownerRevision,
            ObjCollisionInstance transform,
            ObjCollisionMesh proxyMesh
    ) {
    }

    private record FelledGeometryKey(FallingBlockClusterEntity entity,
            ObjCollisionInstance instance, long collisionRevision) {
    }

    /**
     * Prefers a dedicated proxy instance. Failing that, it uses a proxy mesh derived from the
     * exact standing instance, with the exact instance as the transform. With neither, it falls
     * back to boxes.
     */
    private static void updateProxyGeometry(
            ClientLevel level,
            VrrwTreeClientCompat.VisualTree current) {
        BlockState rootState = level.getBlockState(current.root());
        BlockEntity rootOwner = level.getBlockEntity(current.root());
        long ownerRevision = ownerRevision(rootOwner);
        ObjCollisionInstance transform =
                ObjCollisionProvider.standingTreeProxyInstance(
                        level, current.root());
        ObjCollisionMesh proxyMesh = transform == null
                ? null : transform.mesh;
        if (transform == null) {
            ObjCollisionInstance exact =
                    ObjCollisionProvider.standingTreeInstance(
                            level, current.root());
            ObjCollisionMesh derived =
                    ObjCollisionProvider.standingTreeProxyMeshForVisual(exact);
            if (derived != null) {
                transform = exact;
                proxyMesh = derived;
            }
        }
        ProxyGeometryKey currentKey = new ProxyGeometryKey(
                current, rootState, rootOwner, ownerRevision,
                transform, proxyMesh);
        boolean legacy = transform == null || proxyMesh == null;
        // Example: boxes built at game time 100 stay until 110, when 110 - 100 >= 10 triggers a
        // rebuild.
        boolean legacyExpired = legacy
                && (legacyProxyRefreshTick == Long.MIN_VALUE
                || level.getGameTime() - legacyProxyRefreshTick
                        >= LEGACY_PROXY_REFRESH_TICKS);
        // Same level, equal key and no expired box timer means the cached geometry is reused.
        if (proxyLevel == level && currentKey.equals(proxyKey)
                && !legacyExpired) {
            return;
        }
        proxyLevel = level;
        proxyKey = currentKey;
        if (!legacy) {
            proxyWorldTriangles = worldTriangles(transform, proxyMesh);
            proxyBoxes = List.of();
            // Mesh-based geometry is refreshed only by key changes, so the box timer is reset.
            legacyProxyRefreshTick = Long.MIN_VALUE;
        } else {
            proxyWorldTriangles = NO_PROXY_TRIANGLES;
            VrrwTreeCompat.TreeInfo info =
                    new VrrwTreeCompat.TreeInfo(
                            current.root(),
                            current.woodType(),
                            current.variantId(),
                            current.procedural(),
                            true,
                            current.scale(),
                            current.treeYawRad());
            // The tree info is rebuilt from the visual tree's fields. If the compat layer gives no
            // boxes, the root block's own shape is used.
            proxyBoxes = VrrwTreeCompat.collisionProxyBoxes(level, info);
            if (proxyBoxes.isEmpty()) {
                proxyBoxes = directShapeBoxes(level, current.root());
            }
            legacyProxyRefreshTick = level.getGameTime();
        }
    }

    /**
     * Mesh vertices come as flat xyz floats; each point is moved to world space, and the result
     * keeps the same length and order. A null or empty input returns the shared empty array.
     */
    private static double[] worldTriangles(ObjCollisionInstance transform,
            ObjCollisionMesh mesh) {
        if (transform == null || mesh == null || mesh.isEmpty()) {
            return NO_PROXY_TRIANGLES;
        }
        float[] local = mesh.triangleVerticesCopy();
        double[] world = new double[local.length];
        for (int index = 0; index < local.length; index += 3) {
            Vec3 point = transform.localPointToWorld(new Vec3(
                    local[index], local[index + 1], local[index + 2]));
            world[index] = point.x;
            world[index + 1] = point.y;
            world[index + 2] = point.z;
        }
        return world;
    }

    /**
     * Each nine values form one triangle; the index+8 bound skips a trailing partial triangle. The
     * camera is subtracted in double before the float cast, which keeps precision at large world
     * coordinates.
     */
    private static void renderProxyTriangles(
            PoseStack pose, VertexConsumer lines, double[] triangles,
            Vec3 camera, float red, float green, float blue, float alpha) {
        for (int index = 0; index + 8 < triangles.length; index += 9) {
            float ax = (float) (triangles[index] - camera.x);
            float ay = (float) (triangles[index + 1] - camera.y);
            float az = (float) (triangles[index + 2] - camera.z);
            float bx = (float) (triangles[index + 3] - camera.x);
            float by = (float) (triangles[index + 4] - camera.y);
            float bz = (float) (triangles[index + 5] - camera.z);
            float cx = (float) (triangles[index + 6] - camera.x);
            float cy = (float) (triangles[index + 7] - camera.y);
            float cz = (float) (triangles[index + 8] - camera.z);
            float ux = bx - ax;
            float uy = by - ay;
            float uz = bz - az;
            float vx = cx - ax;
            float vy = cy - ay;
            float vz = cz - az;
            // The face normal is the cross product of edges AB and AC. A near-zero length
            // (degenerate triangle) uses straight up instead of dividing by almost zero.
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length > 1.0E-7F) {
                nx /= length;
                ny /= length;
                nz /= length;
            } else {
                nx = 0.0F;
                ny = 1.0F;
                nz = 0.0F;
            }
            // Three segments outline the triangle, all sharing the face normal, which the lines
            // format needs per vertex.
            putLine(lines, pose, ax, ay, az, bx, by, bz,
                    nx, ny, nz, red, green, blue, alpha);
            putLine(lines, pose, bx, by, bz, cx, cy, cz,
                    nx, ny, nz, red, green, blue, alpha);
            putLine(lines, pose, cx, cy, cz, ax, ay, az,
                    nx, ny, nz, red, green, blue, alpha);
        }
    }

    /**
     * Adds one segment as two vertices transformed by the current pose matrix, with equal color
     * and normal.
     */
    private static void putLine(
            VertexConsumer lines, PoseStack pose, float ax, float ay, float az,
            float bx, float by, float bz, float nx, float ny, float nz,
            float red, float green, float blue, float alpha) {
        lines.addVertex(pose.last().pose(), ax, ay, az)
                .setColor(red, green, blue, alpha).setNormal(nx, ny, nz);
        lines.addVertex(pose.last().pose(), bx, by, bz)
                .setColor(red, green, blue, alpha).setNormal(nx, ny, nz);
    }

    /**
     * Sculpted and stump block entities report a mesh revision, so re-cutting a tree changes the
     * proxy key; all other owners give 0.
     */
    private static long ownerRevision(BlockEntity owner) {
        if (owner instanceof AxeChoppedBlockEntity chopped) {
            return chopped.getMeshRevision();
        }
        if (owner instanceof CutStumpBlockEntity stump) {
            return stump.getMeshRevision();
        }
        return 0L;
    }

    /**
     * Null input gives false and the root itself gives true. Any other block counts only if its
     * resolved controller has the same root.
     */
    private static boolean blockBelongsToTree(ClientLevel level, BlockPos block, BlockPos root) {
        if (level == null || block == null || root == null) {
            return false;
        }
        if (block.equals(root)) {
            return true;
        }
        VrrwTreeCompat.TreeInfo info = VrrwTreeCompat.resolveController(level, block);
        return info != null && root.equals(info.root());
    }

    /**
     * Shape boxes are block-local, so each is moved by the block position; an empty shape gives an
     * empty list.
     */
    private static List<AABB> directShapeBoxes(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return List.of();
        }
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getShape(level, pos);
        if (shape == null || shape.isEmpty()) {
            return List.of();
        }
        return shape.toAabbs().stream()
                .map(box -> box.move(pos.getX(), pos.getY(), pos.getZ()))
                .toList();
    }

    /**
     * Glow is clamped to 0..1 (NaN and infinities become 0) and scaled by 0.55. Each channel then
     * moves that fraction of the way to 255. Example: channel 100 at glow 1 gives 100 + 155 * 0.55
     * = 185.25, rounded to 185.
     */
    private static int liftedColor(int colorRgb, float rawGlow) {
        float glow = Math.max(0.0F, Math.min(
                1.0F, Float.isFinite(rawGlow) ? rawGlow : 0.0F)) * 0.55F;
        int red = lift((colorRgb >>> 16) & 0xFF, glow);
        int green = lift((colorRgb >>> 8) & 0xFF, glow);
        int blue = lift(colorRgb & 0xFF, glow);
        return (red << 16) | (green << 8) | blue;
    }

    private static int lift(int channel, float amount) {
        return Math.max(0, Math.min(255, Math.round(channel + (255 - channel) * amount)));
    }

    /**
     * Resets both the tick-resolved target and the proxy cache, so rendering stops until a later
     * tick resolves something.
     */
    private static void clearTarget() {
        target = null;
        felledTarget = null;
        felledTargetInstance = null;
        felledTargetKey = null;
        targetLevel = null;
        clearProxyCache();
    }

    private static void clearProxyCache() {
        proxyLevel = null;
        proxyKey = null;
        proxyWorldTriangles = NO_PROXY_TRIANGLES;
        proxyBoxes = List.of();
        legacyProxyRefreshTick = Long.MIN_VALUE;
    }

    /**
     * Only client levels matter. Targets are cleared only when they belong to the unloaded level,
     * but the shell VBO cache clear is requested on every client unload.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ClientLevel unloaded)) {
            return;
        }
        if (targetLevel == unloaded || proxyLevel == unloaded) {
            clearTarget();
        }
        TreeCollisionShellVboCache.requestClear();
    }
}
