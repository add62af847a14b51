/*
 * Bridges the client to an external tree renderer reached through reflection. It turns that
 * renderer's shared OBJ tree meshes into per-component bark and leaf triangle lists, which feed
 * axe raycasts, chopped-tree, stump and falling-section rendering, and highlighted collision
 * shells. Each render or raycast path first gets a MeshData from meshForSignature, which accepts
 * the current mesh only when its geometry signature suits the stored topology and otherwise remaps
 * an archived historical source. Built meshes are cached per owning entity and reused only while
 * revision, chop epoch, signature and cache key still match. clearCaches archives live meshes as
 * history before it drops every cache.
 */
package com.draritix.objanim.client.compat;

import com.draritix.objanim.client.render.TreeCollisionShellVboCache;
import com.draritix.objanim.client.render.TreePieceVboCache;
import com.draritix.objanim.client.sculpt.AxeChopMeshBuilder;
import com.draritix.objanim.client.tree.BakedModelMeshExtractor;
import com.draritix.objanim.client.tree.CutMeshCache;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.StumpCollisionMesh;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeComponentFragments;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * Client-only reflection bridge to the VRRW tree renderer.  VRRW classes are
 * resolved lazily on first use.
 */
public final class VrrwTreeClientCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maps a request key such as "oak/3" (wood type plus variant modulo 8) to its MeshData.
     * Several request keys can share one instance taken from PHYSICAL_MESHES when the reflected
     * cache resolves them to the same source mesh.
     */
    private static final Map<String, MeshData> REQUEST_MESHES = new ConcurrentHashMap<>();
    /**
     * Keyed by resolved key, identity hash of the source mesh and atlas texture, so one MeshData
     * (with its BVH and component split) is built per physical mesh no matter how many request
     * keys reach it.
     */
    private static final Map<String, MeshData> PHYSICAL_MESHES = new ConcurrentHashMap<>();
    /**
     * Guards HISTORICAL_SOURCES, HISTORICAL_ALIASES, both history counters, resourceEpoch bumps
     * and the mutable remap fields of every HistoricalSource.
     */
    private static final Object HISTORY_LOCK = new Object();
    /**
     * Access-ordered (third constructor argument true), so each get moves an entry to the tail and
     * iteration runs from least to most recently used; the trim loop hands this key order to the
     * eviction policy.
     */
    private static final LinkedHashMap<HistoricalMeshKey, HistoricalSource> HISTORICAL_SOURCES =
            new LinkedHashMap<>(18, 0.75f, true);
    /**
     * Links a request key plus a signature to the history key it was archived under, because
     * several request keys can share one resolved key.
     */
    private static final Map<HistoricalAliasKey, HistoricalMeshKey> HISTORICAL_ALIASES = new HashMap<>();
    /**
     * Running estimate charged against the history budget: each source's snapshot bytes plus the
     * bytes of its current remapped mesh, clamped at zero after every subtraction.
     */
    private static long historicalBytes;
    private static long historicalTriangles;
    /**
     * Incremented once per clearCaches; it appears in remapped-mesh cache keys and in
     * standing-tree collision-shell descriptors, so geometry from an older epoch never matches.
     */
    private static volatile long resourceEpoch;
    /**
     * Weak keys let an entry go once its block entity is garbage-collected; an entry is reused
     * only while its revision, epoch, source signature and mesh key still match.
     */
    private static final Map<AxeChoppedBlockEntity, ChoppedRenderMesh> CHOPPED_MESHES = new WeakHashMap<>();
    private static final Map<CutStumpBlockEntity, StumpRenderMesh> STUMP_MESHES = new WeakHashMap<>();
    private static final Map<FallingBlockClusterEntity, FallingRenderMesh> FALLING_MESHES = new WeakHashMap<>();
    /**
     * Remembers the last warning token per mesh identity so a given mismatch between the required
     * and the current topology is logged once, not every frame.
     */
    private static final Map<String, Long> FAIL_VISIBLE_WARNINGS = new ConcurrentHashMap<>();
    /**
     * One-shot flag for logFailure; clearCaches resets it so the first failure after a reload is
     * logged again.
     */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    /**
     * Reflection handles resolved once by access(); accessUnavailable makes later calls return
     * null without retrying Class.forName.
     */
    private static volatile Access access;
    private static volatile boolean accessUnavailable;
    /**
     * Tree, hit, level and game tick of the last raycast, read by recentVisualTarget; the level is
     * held weakly so a remembered target does not keep a world alive.
     */
    private static volatile TreeRef lastTreeTarget;
    private static volatile TreeHit lastTreeTargetHit;
    private static volatile WeakReference<Level> lastTreeTargetLevel = new WeakReference<>(null);
    private static volatile long lastTreeTargetGameTick = Long.MIN_VALUE;
    /**
     * Inputs and result of the previous raycast, compared by sameTickRaycast so repeated calls
     * with identical arguments in one tick reuse the result.
     */
    private static WeakReference<Level> lastRaycastLevel = new WeakReference<>(null);
    private static long lastRaycastGameTick = Long.MIN_VALUE;
    private static double lastEyeX;
    private static double lastEyeY;
    private static double lastEyeZ;
    private static double lastLookX;
    private static double lastLookY;
    private static double lastLookZ;
    private static double lastReach;
    private static TreeHit lastRaycastResult;
    private static long lastRaycastProviderGeneration;
    private static long lastRaycastGeometryRevision;
    private static boolean lastRaycastValid;
    /**
     * Per-thread scratch collections reused by raycast to avoid allocation; raycast clears them on
     * entry and again before returning so no positions or candidates are held between calls.
     */
    private static final ThreadLocal<HashSet<BlockPos>> RAY_ROOT_SCRATCH =
            ThreadLocal.withInitial(() -> new HashSet<>(8));
    private static final ThreadLocal<HashSet<BlockPos>> RAY_DIRECT_ROOT_SCRATCH =
            ThreadLocal.withInitial(() -> new HashSet<>(4));
    private static final ThreadLocal<ArrayList<ObjCollisionSpatialIndex.ExternalToolCandidate>>
            STANDING_TOOL_SCRATCH = ThreadLocal.withInitial(() -> new ArrayList<>(4));
    private static final ThreadLocal<ArrayList<ObjCollisionSpatialIndex.ExternalToolCandidate>>
            STUMP_TOOL_SCRATCH = ThreadLocal.withInitial(() -> new ArrayList<>(2));

    private VrrwTreeClientCompat() {}

    /**
     * Result of a tree raycast. worldHit is in world space, while localHitY and the normal are in
     * the tree's local frame; component is a canonical component id, and stump selects which
     * collision provider's generation later validates a cached hit.
     */
    public record TreeHit(BlockPos root, float localHitY, Vec3 worldHit, float nx, float ny, float nz,
            int triangle, int component, boolean stump) {
        /**
         * Convenience constructor for standing-tree and chopped-tree hits, which are never stump
         * hits.
         */
        TreeHit(BlockPos root, float localHitY, Vec3 worldHit, float nx, float ny, float nz,
                int triangle, int component) {
            this(root, localHitY, worldHit, nx, ny, nz, triangle, component, false);
        }
    }

    record VisualTree(BlockPos root, String woodType, int variantId, boolean procedural, float scale,
            float treeYawRad, long meshSignature) {
        /**
         * Normalizes inputs so later lookups are stable: a blank wood type becomes "oak", variant
         * -1 becomes 7 through floorMod, a scale of 0 becomes 0.01, a NaN scale becomes 1 and a
         * non-finite yaw becomes 0.
         */
        VisualTree {
            root = root.immutable();
            woodType = woodType == null || woodType.isBlank() ? "oak" : woodType;
            variantId = Math.floorMod(variantId, 8);
            scale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0F;
            treeYawRad = Float.isFinite(treeYawRad) ? treeYawRad : 0.0F;
        }
    }

    record VisualTarget(VisualTree tree, int triangle, int component) {}

    /**
     * Snapshot of one candidate tree's identity and topology state used during a raycast.
     * topologyDependent is set only when the state uses component ids but no mesh signature is
     * stored; persisted and BVH checks then refuse the candidate.
     */
    private record TreeRef(BlockPos root, String woodType, int variantId, float scale, float treeYawRad,
            long meshSignature, int[] removedComponents, int[] componentIntervals, boolean topologyDependent) {
        private TreeRef(BlockPos root, String woodType, int variantId, float scale, float treeYawRad) {
            // A controller-only tree has no stored signature, no removed components, no intervals
            // and no topology dependence.
            this(root, woodType, variantId, scale, treeYawRad, 0L,
                    new int[0], new int[0], false);
        }

        private TreeRef {
            // Removed ids are filtered, deduplicated and sorted, e.g. {3, -1, 3, 0} becomes {0,
            // 3}; the sort is required because acceptsStandingTriangle looks ids up with
            // Arrays.binarySearch.
            removedComponents = removedComponents == null
                    ? new int[0]
                    : Arrays.stream(removedComponents).filter(value -> value >= 0).distinct().sorted().toArray();
            componentIntervals = TreeComponentFragments.normalizeEncoded(componentIntervals);
        }
    }

    @Nullable
    public static TreeHit raycast(Level level, @Nullable BlockPos hintedBlock, Vec3 eye, Vec3 look, double reach) {
        if (level == null || eye == null || look == null || reach <= 0.0D) {
            return null;
        }
        // The look vector is normalized here, so its length does not matter: look (0, 0, 2) with
        // reach 5 gives rayEnd = eye + (0, 0, 5).
        double lookLength = look.length();
        if (lookLength < 1.0E-9D) {
            return null;
        }
        // Identical inputs in the same tick return the stored result without repeating the search,
        // as long as the hit's collision geometry is unchanged.
        if (sameTickRaycast(level, eye, look, reach)) {
            return lastRaycastResult;
        }
        Vec3 rayEnd = eye.add(look.scale(reach / lookLength));
        Vec3 worldDirection = rayEnd.subtract(eye);
        // directRoots holds roots already tested by the remembered and hinted stages so neither
        // repeats the other; authoritativeRoots holds roots tested against a registered collision
        // instance, or otherwise settled, so the broad phases skip them.
        HashSet<BlockPos> authoritativeRoots = RAY_ROOT_SCRATCH.get();
        HashSet<BlockPos> directRoots = RAY_DIRECT_ROOT_SCRATCH.get();
        authoritativeRoots.clear();
        directRoots.clear();
        // Each consider method replaces the stored hit only when its t is smaller than best.t, so
        // stage order never lets a farther surface override a nearer one.
        RaycastBest best = new RaycastBest();
        // First, consider the previously targeted tree directly.
        TreeRef remembered = lastTreeTarget;
        if (remembered != null) {
            BlockEntity rememberedEntity = level.getBlockEntity(remembered.root);
            // The chopped tree counts as topology-dependent only when it stores no mesh signature,
            // because with a signature the mesh lookup itself enforces the topology.
            if (rememberedEntity instanceof AxeChoppedBlockEntity chopped && chopped.isVrrwTree() && !chopped.isVrrwProcedural()) {
                TreeRef tree = new TreeRef(remembered.root, chopped.getVrrwWoodType(), chopped.getVrrwVariantId(),
                        chopped.getVrrwScale(), chopped.getVrrwTreeYawRad(), chopped.getVrrwMeshSignature(),
                        chopped.getRemovedVrrwComponents(), chopped.getVrrwComponentIntervals(),
                        chopped.getVrrwMeshSignature() == 0L && choppedTopologyDependent(chopped));
                directRoots.add(remembered.root);
                // True means a registered collision instance existed and was tested; false means
                // the fallback BVH test ran instead and the root stays open to the broad phase.
                if (considerStandingCandidate(level, tree, eye, rayEnd, worldDirection, best)) {
                    authoritativeRoots.add(remembered.root);
                }
            } else if (rememberedEntity instanceof CutStumpBlockEntity stump && stump.isVrrwTree() && !stump.isVrrwProcedural()) {
                directRoots.add(remembered.root);
                if (considerStumpCandidate(level, stump, eye, rayEnd, best)) {
                    authoritativeRoots.add(remembered.root);
                }
            } else {
                // No chopped or stump entity at the remembered root, so the reflected controller
                // is asked whether a static, non-procedural tree still stands there.
                VrrwTreeCompat.TreeInfo current = VrrwTreeCompat.describeController(level, remembered.root);
                if (current != null && current.modeKnown() && !current.procedural()) {
                    directRoots.add(current.root());
                    if (considerStandingCandidate(level, new TreeRef(current.root(), current.woodType(),
                            current.variantId(), current.scale(), current.treeYawRad()), eye, rayEnd, worldDirection, best)) {
                        authoritativeRoots.add(current.root());
                    }
                } else {
                    // The remembered root is no longer a known static tree.
                    lastTreeTarget = null;
                }
            }
        }
        // The hinted block is tested only when it is not already in directRoots; the Set.add
        // result doubles as that check.
        if (hintedBlock != null) {
            BlockEntity blockEntity = level.getBlockEntity(hintedBlock);
            if (blockEntity instanceof AxeChoppedBlockEntity chopped && chopped.isVrrwTree()
                    && !chopped.isVrrwProcedural()) {
                BlockPos root = hintedBlock.immutable();
                if (directRoots.add(root)) {
                    TreeRef tree = new TreeRef(root, chopped.getVrrwWoodType(), chopped.getVrrwVariantId(),
                            chopped.getVrrwScale(), chopped.getVrrwTreeYawRad(), chopped.getVrrwMeshSignature(),
                            chopped.getRemovedVrrwComponents(), chopped.getVrrwComponentIntervals(),
                            chopped.getVrrwMeshSignature() == 0L && choppedTopologyDependent(chopped));
                    if (considerStandingCandidate(level, tree, eye, rayEnd, worldDirection, best)) {
                        authoritativeRoots.add(root);
                    }
                }
            } else if (blockEntity instanceof CutStumpBlockEntity stump && stump.isVrrwTree()
                    && !stump.isVrrwProcedural()) {
                BlockPos root = hintedBlock.immutable();
                if (directRoots.add(root)
                        && considerStumpCandidate(level, stump, eye, rayEnd, best)) {
                    authoritativeRoots.add(root);
                }
            }
            // The controller that owns the hinted block can sit at a different root than the block
            // itself, so it is resolved and tested separately unless that root was already tried.
            VrrwTreeCompat.TreeInfo hintedTree = VrrwTreeCompat.resolveController(level, hintedBlock);
            if (hintedTree != null && hintedTree.modeKnown() && !hintedTree.procedural()
                    && directRoots.add(hintedTree.root())
                    && considerStandingCandidate(level, new TreeRef(hintedTree.root(), hintedTree.woodType(),
                    hintedTree.variantId(), hintedTree.scale(), hintedTree.treeYawRad()), eye, rayEnd, worldDirection, best)) {
                authoritativeRoots.add(hintedTree.root());
            }
        }
        // Broad phase: collect standing-tree candidates in the ray's AABB, then
        // test each against its registered collision instance.
        ArrayList<ObjCollisionSpatialIndex.ExternalToolCandidate> standingCandidates =
                STANDING_TOOL_SCRATCH.get();
        standingCandidates.clear();
        // The ray's bounding box is inflated slightly so it keeps some thickness when the ray runs
        // along an axis and the box would otherwise be flat.
        ObjCollisionProvider.collectStandingTreeToolCandidates(level,
                new AABB(eye, rayEnd).inflate(1.0E-7D), standingCandidates);
        for (ObjCollisionSpatialIndex.ExternalToolCandidate candidate
                : standingCandidates) {
            BlockPos root = candidate.owner().anchor();
            // Roots already tested against their collision instance are skipped so no tree is
            // raycast twice.
            if (authoritativeRoots.contains(root)) {
                continue;
            }
            BlockEntity owner = level.getBlockEntity(root);
            // A chopped entity at the candidate's anchor takes precedence over the controller,
            // because only the entity carries removed components, intervals and the stored
            // signature.
            if (owner instanceof AxeChoppedBlockEntity chopped
                    && chopped.isVrrwTree() && !chopped.isVrrwProcedural()) {
                authoritativeRoots.add(root);
                considerPersistedCandidate(new TreeRef(root, chopped.getVrrwWoodType(),
                                chopped.getVrrwVariantId(), chopped.getVrrwScale(),
                                chopped.getVrrwTreeYawRad(), chopped.getVrrwMeshSignature(),
                                chopped.getRemovedVrrwComponents(), chopped.getVrrwComponentIntervals(),
                                chopped.getVrrwMeshSignature() == 0L && choppedTopologyDependent(chopped)),
                        candidate.instance(), eye, rayEnd, best);
                continue;
            }
            VrrwTreeCompat.TreeInfo controller = VrrwTreeCompat.describeController(level, root);
            if (controller != null && controller.modeKnown() && !controller.procedural()) {
                authoritativeRoots.add(root);
                considerPersistedCandidate(new TreeRef(root, controller.woodType(),
                        controller.variantId(), controller.scale(), controller.treeYawRad()),
                        candidate.instance(), eye, rayEnd, best);
            }
        }
        // Lists are cleared after use so the thread-local scratch does not keep candidate
        // references until the next raycast.
        standingCandidates.clear();
        ArrayList<ObjCollisionSpatialIndex.ExternalToolCandidate> stumpCandidates =
                STUMP_TOOL_SCRATCH.get();
        stumpCandidates.clear();
        // Cut stumps come from their own broad-phase index and are tested only when a
        // non-procedural tree stump entity owns the anchor.
        ObjCollisionProvider.collectCutStumpToolCandidates(level,
                new AABB(eye, rayEnd).inflate(1.0E-7D), stumpCandidates);
        for (ObjCollisionSpatialIndex.ExternalToolCandidate candidate : stumpCandidates) {
            BlockPos root = candidate.owner().anchor();
            if (authoritativeRoots.contains(root)) {
                continue;
            }
            BlockEntity owner = level.getBlockEntity(root);
            if (owner instanceof CutStumpBlockEntity stump && stump.isVrrwTree() && !stump.isVrrwProcedural()) {
                authoritativeRoots.add(root);
                considerStumpCandidate(treeRef(stump), candidate.instance(), eye, rayEnd, best);
            }
        }
        stumpCandidates.clear();
        authoritativeRoots.clear();
        directRoots.clear();
        // The game tick is stamped whether the ray hit or missed, so recentVisualTarget measures
        // age from the latest raycast and a miss ends any remembered target at once.
        if (best.hit != null) {
            lastTreeTarget = best.tree;
            lastTreeTargetHit = best.hit;
            rememberTargetLevel(level);
            lastTreeTargetGameTick = level.getGameTime();
        } else {
            // A miss clears the remembered target.
            lastTreeTarget = null;
            lastTreeTargetHit = null;
            rememberTargetLevel(level);
            lastTreeTargetGameTick = level.getGameTime();
        }
        rememberRaycast(level, eye, look, reach, best.hit);
        return best.hit;
    }

    private static boolean sameTickRaycast(Level level, Vec3 eye, Vec3 look, double reach) {
        // Inputs are compared bit for bit through sameDouble, so 0.0 and -0.0 count as different
        // and NaN matches NaN; reuse is limited to the same level and the same game tick.
        return lastRaycastValid
                && lastRaycastLevel.get() == level
                && lastRaycastGameTick == level.getGameTime()
                && sameDouble(lastEyeX, eye.x) && sameDouble(lastEyeY, eye.y) && sameDouble(lastEyeZ, eye.z)
                && sameDouble(lastLookX, look.x) && sameDouble(lastLookY, look.y) && sameDouble(lastLookZ, look.z)
                && sameDouble(lastReach, reach) && sameRaycastGeometry(level);
    }

    private static boolean sameRaycastGeometry(Level level) {
        // A stored miss is reused without checks. A stored hit is reused only while its provider's
        // generation and its instance's geometry revision equal the values rememberRaycast
        // captured; the provider strings must match those used there.
        TreeHit hit = lastRaycastResult;
        if (hit == null) {
            return true;
        }
        String provider = hit.stump
                ? "objanim:cut_stump"
                : "vrrw_trees_and_landscape:standing_tree";
        long generation = ObjCollisionSpatialIndex.externalGeneration(
                level, new ObjCollisionSpatialIndex.ExternalOwner(provider, hit.root));
        ObjCollisionInstance hitInstance = hit.stump
                ? ObjCollisionProvider.cutStumpInstance(level, hit.root)
                : ObjCollisionProvider.standingTreeInstance(level, hit.root);
        // A missing instance is recorded as revision 0, the same value rememberRaycast stores in
        // that case.
        long geometry = hitInstance == null ? 0L : hitInstance.geometryRevisionSignature();
        return generation == lastRaycastProviderGeneration
                && geometry == lastRaycastGeometryRevision;
    }

    private static void rememberRaycast(Level level, Vec3 eye, Vec3 look, double reach,
            @Nullable TreeHit result) {
        // The weak reference is replaced only when the level changes, which avoids a new
        // allocation on every call.
        if (lastRaycastLevel.get() != level) {
            lastRaycastLevel = new WeakReference<>(level);
        }
        lastRaycastGameTick = level.getGameTime();
        lastEyeX = eye.x; lastEyeY = eye.y; lastEyeZ = eye.z;
        lastLookX = look.x; lastLookY = look.y; lastLookZ = look.z;
        lastReach = reach;
        lastRaycastResult = result;
        if (result == null) {
            lastRaycastProviderGeneration = 0L;
            lastRaycastGeometryRevision = 0L;
        } else {
            String provider = result.stump
                    ? "objanim:cut_stump"
                    : "vrrw_trees_and_landscape:standing_tree";
            lastRaycastProviderGeneration = ObjCollisionSpatialIndex.externalGeneration(
                    level, new ObjCollisionSpatialIndex.ExternalOwner(provider, result.root));
            ObjCollisionInstance instance = result.stump
                    ? ObjCollisionProvider.cutStumpInstance(level, result.root)
                    : ObjCollisionProvider.standingTreeInstance(level, result.root);
            lastRaycastGeometryRevision = instance == null ? 0L : instance.geometryRevisionSignature();
        }
        lastRaycastValid = true;
    }

    private static void rememberTargetLevel(Level level) {
        if (lastTreeTargetLevel.get() != level) {
            lastTreeTargetLevel = new WeakReference<>(level);
        }
    }

    private static boolean sameDouble(double first, double second) {
        return Double.doubleToLongBits(first) == Double.doubleToLongBits(second);
    }

    @Nullable
    static VisualTree visualTreeForBlock(Level level, @Nullable BlockPos block) {
        if (level == null || block == null) return null;
        BlockEntity direct = level.getBlockEntity(block);
        VisualTree special = visualTreeForOwner(direct);
        if (special != null) return special;
        VrrwTreeCompat.TreeInfo info = VrrwTreeCompat.resolveController(level, block);
        if (info == null) return null;
        BlockEntity owner = level.getBlockEntity(info.root());
        special = visualTreeForOwner(owner);
        if (special != null) return special;
        float scale = info.scale();
        Access api = access();
        if (api != null) {
            try {
                // The reflected tree data may carry a scale more current than the controller's;
                // failures are logged once and the controller's scale is kept.
                Object data = api.getTreeData.invoke(null, info.root());
                if (data != null) {
                    float candidate = api.treeScale.getFloat(data);
                    if (Float.isFinite(candidate)) {
                        scale = Math.max(0.01F, candidate);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException error) {
                logFailure("VRRW visual target metadata lookup failed", error);
            }
        }
        // Controller-only trees get mesh signature 0 because no entity has recorded a topology for
        // them.
        return new VisualTree(info.root(), info.woodType(), info.variantId(),
                info.procedural(), scale, info.treeYawRad(), 0L);
    }

    @Nullable
    static VisualTree recentVisualTree(Level level, long maximumAgeTicks) {
        VisualTarget target = recentVisualTarget(level, maximumAgeTicks);
        return target == null ? null : target.tree;
    }

    @Nullable
    static VisualTarget recentVisualTarget(Level level, long maximumAgeTicks) {
        if (level == null || lastTreeTargetLevel.get() != level) return null;
        long age = level.getGameTime() - lastTreeTargetGameTick;
        if (age < 0L || age > Math.max(0L, maximumAgeTicks)) return null;
        TreeRef remembered = lastTreeTarget;
        TreeHit hit = lastTreeTargetHit;
        // The target and hit are written separately, so a target whose root differs from the hit's
        // root is treated as stale.
        if (remembered == null || hit == null || !remembered.root.equals(hit.root)) {
            return null;
        }
        VisualTree current = visualTreeForBlock(level, remembered.root);
        // When no entity or controller describes the root any more, the remembered snapshot is
        // used, marked non-procedural.
        if (current == null) {
            current = new VisualTree(remembered.root, remembered.woodType,
                    remembered.variantId, false, remembered.scale, remembered.treeYawRad,
                    remembered.meshSignature);
        }
        return new VisualTarget(current, hit.triangle, hit.component);
    }

    @Nullable
    private static VisualTree visualTreeForOwner(@Nullable BlockEntity owner) {
        if (owner instanceof AxeChoppedBlockEntity chopped && chopped.isVrrwTree()) {
            return new VisualTree(chopped.getBlockPos(), chopped.getVrrwWoodType(),
                    chopped.getVrrwVariantId(), chopped.isVrrwProcedural(),
                    chopped.getVrrwScale(), chopped.getVrrwTreeYawRad(),
                    chopped.getVrrwMeshSignature());
        }
        if (owner instanceof CutStumpBlockEntity stump && stump.isVrrwTree()) {
            return new VisualTree(stump.getBlockPos(), stump.getVrrwWoodType(),
                    stump.getVrrwVariantId(), stump.isVrrwProcedural(),
                    stump.getVrrwScale(), stump.getVrrwTreeYawRad(),
                    stump.getVrrwMeshSignature());
        }
        return null;
    }

    private static void considerPersistedCandidate(TreeRef tree,
            ObjCollisionInstance instance, Vec3 eye, Vec3 rayEnd, RaycastBest best) {
        if (tree == null || instance == null || best == null) return;
        // Topology-dependent state without a stored signature cannot be tied to any mesh, so the
        // candidate is dropped rather than matched against possibly different component ids.
        if (tree.topologyDependent && tree.meshSignature == 0L) return;
        var hit = ObjCollisionRaycaster.raycast(instance, eye, rayEnd, true);
        // t runs from 0 at the eye to 1 at rayEnd; hits outside that range or not nearer than
        // best.t are ignored.
        if (hit == null || hit.t() < 0.0D || hit.t() > 1.0D || hit.t() >= best.t) {
            return;
        }
        Vec3 localNormal = instance.worldVectorToLocal(hit.normal());
        // The canonical axe position, not the raw local position, supplies localHitY so it matches
        // the frame used when cuts are stored.
        Vec3 localHit = instance.canonicalAxeLocalPosition(hit.triangle(), hit.localPosition());
        if (localHit == null || !Double.isFinite(localHit.y)) return;
        int triangle = hit.triangle();
        int component = triangle >= 0 ? instance.canonicalComponentForTriangle(triangle) : -1;
        if (component < 0) return;
        best.t = hit.t();
        best.hit = new TreeHit(tree.root, (float) localHit.y,
                hit.position(), (float) localNormal.x, (float) localNormal.y, (float) localNormal.z,
                triangle, component);
        best.tree = tree;
    }

    private static boolean considerStandingCandidate(Level level, TreeRef tree, Vec3 eye, Vec3 rayEnd,
            Vec3 worldDirection, RaycastBest best) {
        ObjCollisionInstance registered = ObjCollisionProvider.standingTreeInstance(level, tree.root);
        if (registered != null) {
            considerPersistedCandidate(tree, registered, eye, rayEnd, best);
            return true;
        }
        considerCandidate(tree, eye, rayEnd, worldDirection, best);
        return false;
    }

    private static void considerStumpCandidate(TreeRef tree, ObjCollisionInstance instance,
            Vec3 eye, Vec3 rayEnd, RaycastBest best) {
        if (tree == null || instance == null || best == null) return;
        if (tree.topologyDependent && tree.meshSignature == 0L) return;
        var hit = ObjCollisionRaycaster.raycast(instance, eye, rayEnd, true);
        if (hit == null || hit.t() < 0.0D || hit.t() > 1.0D || hit.t() >= best.t) {
            return;
        }
        Vec3 localNormal = instance.worldVectorToLocal(hit.normal());
        // Stump hits use the instance-local hit position as is.
        Vec3 localHit = hit.localPosition();
        int canonicalComponent = StumpCollisionMesh.canonicalComponent(instance.mesh, hit.triangle());
        if (localHit == null || !Double.isFinite(localHit.y) || canonicalComponent < 0) return;
        best.t = hit.t();
        best.hit = new TreeHit(tree.root, (float) localHit.y, hit.position(),
                (float) localNormal.x, (float) localNormal.y, (float) localNormal.z,
                hit.triangle(), canonicalComponent, true);
        best.tree = tree;
    }

    private static boolean considerStumpCandidate(Level level, CutStumpBlockEntity stump,
            Vec3 eye, Vec3 rayEnd, RaycastBest best) {
        ObjCollisionInstance registered = ObjCollisionProvider.cutStumpInstance(
                level, stump.getBlockPos());
        if (registered != null) {
            considerStumpCandidate(treeRef(stump), registered, eye, rayEnd, best);
            return true;
        }
        considerStumpCandidate(treeRef(stump), stumpAxeInstance(level, stump), eye, rayEnd, best);
        return false;
    }

    private static TreeRef treeRef(CutStumpBlockEntity stump) {
        // A stump counts as topology-dependent only when it stores no signature and its own state
        // uses component ids.
        return new TreeRef(stump.getBlockPos(), stump.getVrrwWoodType(), stump.getVrrwVariantId(),
                stump.getVrrwScale(), stump.getVrrwTreeYawRad(), stump.getVrrwMeshSignature(),
                stump.getRemovedVrrwComponents(), stump.getVrrwComponentIntervals(),
                stump.getVrrwMeshSignature() == 0L && stumpTopologyDependent(stump));
    }

    @Nullable
    private static ObjCollisionInstance stumpAxeInstance(Level level, CutStumpBlockEntity stump) {
        String modelPath = VrrwTreeCompat.objModelPath(stump.getVrrwWoodType(),
                stump.getVrrwVariantId(), false);
        return ObjCollisionProvider.cutStumpAxeInstance(level, stump.getBlockPos(), modelPath,
                stump.getVrrwScale(), stump.getVrrwTreeYawRad(), stump.getRingY(),
                stump.getRemovedVrrwComponents(), stump.getVrrwComponentIntervals());
    }

    private static void considerCandidate(TreeRef tree, Vec3 eye, Vec3 rayEnd, Vec3 worldDirection, RaycastBest best) {
        // Fallback test against the mesh's bark BVH in tree-local space. The ray is moved to the
        // block's bottom center, divided by scale and un-yawed; since that transform is affine,
        // the local t equals the world t, so worldHit is eye + worldDirection * t.
        MeshData mesh = meshForSignature(tree.woodType, tree.variantId, tree.meshSignature, tree.topologyDependent);
        if (mesh == null) return;
        float scale = Float.isFinite(tree.scale) ? Math.max(0.01F, tree.scale) : 1.0F;
        Vec3 base = new Vec3(tree.root.getX() + 0.5D, tree.root.getY(), tree.root.getZ() + 0.5D);
        // For root (10, 64, -3), eye (11, 66, -2.5) and scale 2, the base is (10.5, 64, -2.5) and
        // the local origin is (0.25, 1, 0) before the yaw is undone.
        Vec3 localOrigin = undoTreeYaw(eye.subtract(base).scale(1.0D / scale), tree.treeYawRad);
        Vec3 localEnd = undoTreeYaw(rayEnd.subtract(base).scale(1.0D / scale), tree.treeYawRad);
        Vec3 localDirection = localEnd.subtract(localOrigin);
        // Passing best.t lets the BVH prune boxes beyond the nearest hit already found by earlier
        // candidates.
        BvhHit hit = mesh.bvh.intersect(localOrigin, localDirection, best.t, mesh.componentLayout, tree);
        if (hit == null || hit.t < 0.0D || hit.t > 1.0D || hit.t >= best.t) return;
        best.t = hit.t;
        Vec3 worldHit = eye.add(worldDirection.scale(hit.t));
        float localHitY = (float) (localOrigin.y + localDirection.y * hit.t);
        best.hit = new TreeHit(tree.root, localHitY, worldHit, hit.nx, hit.ny, hit.nz, hit.triangle,
                mesh.componentLayout.componentOfTriangle(hit.triangle));
        best.tree = tree;
    }

    private static boolean intersectsBox(Vec3 origin, Vec3 direction, double maximumT,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double min = 0.0D;
        double max = maximumT;
        double d = direction.x;
        // A near-zero direction component means the segment is parallel to that slab, so it hits
        // only if the origin already lies between the two planes.
        if (Math.abs(d) < 1.0E-12D) {
            if (origin.x < minX || origin.x > maxX) return false;
        } else {
            double first = (minX - origin.x) / d;
            double second = (maxX - origin.x) / d;
            if (first > second) { double swap = first; first = second; second = swap; }
            min = Math.max(min, first); max = Math.min(max, second);
            if (max < min) return false;
        }
        d = direction.y;
        if (Math.abs(d) < 1.0E-12D) {
            if (origin.y < minY || origin.y > maxY) return false;
        } else {
            double first = (minY - origin.y) / d;
            double second = (maxY - origin.y) / d;
            if (first > second) { double swap = first; first = second; second = swap; }
            min = Math.max(min, first); max = Math.min(max, second);
            if (max < min) return false;
        }
        d = direction.z;
        if (Math.abs(d) < 1.0E-12D) {
            if (origin.z < minZ || origin.z > maxZ) return false;
        } else {
            double first = (minZ - origin.z) / d;
            double second = (maxZ - origin.z) / d;
            if (first > second) { double swap = first; first = second; second = swap; }
            min = Math.max(min, first); max = Math.min(max, second);
            if (max < min) return false;
        }
        return true;
    }

    public static boolean renderChopped(AxeChoppedBlockEntity blockEntity, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (!blockEntity.isVrrwTree() || blockEntity.isVrrwProcedural()) return false;
        long storedSignature = blockEntity.getVrrwMeshSignature();
        MeshData mesh = meshForSignature(blockEntity.getVrrwWoodType(), blockEntity.getVrrwVariantId(), storedSignature,
                storedSignature == 0L && choppedTopologyDependent(blockEntity));
        if (mesh == null) {
            // No mesh fits the stored topology, so the complete current tree is drawn instead, if
            // one exists.
            return renderCurrentTreeFailVisible(blockEntity, pose, buffers, light, storedSignature);
        }
        long revision = blockEntity.getMeshRevision(); long epoch = AxeChopMeshBuilder.cacheEpoch();
        ChoppedRenderMesh cached = CHOPPED_MESHES.get(blockEntity);
        ChoppedRenderMesh renderMesh;
        // The cached mesh is reused only when the entity's revision, the chop builder's epoch, the
        // source signature and the mesh cache key all match; any change forces a rebuild.
        if (cached != null && cached.revision == revision && cached.epoch == epoch && cached.sourceSignature == mesh.geometrySignature
                && cached.meshKey.equals(mesh.cacheKey)) {
            renderMesh = cached;
        } else {
            renderMesh = buildChoppedMesh(blockEntity, mesh, revision, epoch);
            // A null build means a notch or the stored state does not fit this mesh's topology,
            // which also falls back to the complete current tree.
            if (renderMesh == null) return renderCurrentTreeFailVisible(blockEntity, pose, buffers, light, storedSignature);
            CHOPPED_MESHES.put(blockEntity, renderMesh);
        }
        renderTreeSpace(renderMesh.bark, renderMesh.leaves, mesh.atlasTexture, blockEntity.getVrrwScale(),
                blockEntity.getVrrwTreeYawRad(), pose, buffers, light);
        return true;
    }

    /**
     * Renders the complete current tree, without topology-dependent cuts, when
     * the mesh for the stored topology is unavailable, and warns once per
     * mismatch. Returns false when no current mesh exists either.
     */
    private static boolean renderCurrentTreeFailVisible(AxeChoppedBlockEntity blockEntity,
            PoseStack pose, MultiBufferSource buffers, int light, long requiredSignature) {
        MeshData current = mesh(blockEntity.getVrrwWoodType(), blockEntity.getVrrwVariantId());
        if (current == null) {
            warnFailVisible(blockEntity, requiredSignature, null);
            return false;
        }
        warnFailVisible(blockEntity, requiredSignature, current);
        renderTreeSpace(current.barkTriangles, current.allLeafTriangles, current.atlasTexture,
                blockEntity.getVrrwScale(), blockEntity.getVrrwTreeYawRad(), pose, buffers, light);
        return true;
    }

    private static void warnFailVisible(AxeChoppedBlockEntity blockEntity, long requiredSignature,
            @Nullable MeshData current) {
        String identity = current == null
                ? meshRequestKey(blockEntity.getVrrwWoodType(), blockEntity.getVrrwVariantId())
                : current.resolvedKey;
        long currentSignature = current == null ? 0L : current.geometrySignature;
        long warningToken = requiredSignature * 31L + currentSignature;
        Long previous = FAIL_VISIBLE_WARNINGS.get(identity);
        if (previous == null || previous != warningToken) {
            FAIL_VISIBLE_WARNINGS.put(identity, warningToken);
            if (current == null) {
                LOGGER.warn("VRRW chopped tree {} requires topology {}, but its current render mesh is unavailable; handing off to the generic renderer",
                        identity, Long.toUnsignedString(requiredSignature, 16));
            } else {
                LOGGER.warn("VRRW chopped tree {} requires topology {}, current topology is {}; rendering the complete current tree without topology-dependent cuts",
                        identity, Long.toUnsignedString(requiredSignature, 16),
                        Long.toUnsignedString(currentSignature, 16));
            }
        }
    }

    @Nullable
    private static ChoppedRenderMesh buildChoppedMesh(AxeChoppedBlockEntity blockEntity,
            MeshData mesh, long revision, long epoch) {
        int componentCount = mesh.componentLayout.componentCount();
        long storedSignature = blockEntity.getVrrwMeshSignature();
        if (!matchesTopology(mesh, storedSignature,
                storedSignature == 0L && choppedTopologyDependent(blockEntity))) {
            return null;
        }
        // Out-of-range removed ids are ignored instead of failing the build.
        boolean[] removed = new boolean[componentCount];
        for (int component : blockEntity.getRemovedVrrwComponents()) {
            if (component >= 0 && component < componentCount) removed[component] = true;
        }
        int[] componentIntervals =
                TreeComponentFragments.normalizeEncoded(blockEntity.getVrrwComponentIntervals());
        List<List<AxeChoppedBlockEntity.Notch>> notchesByComponent = new ArrayList<>(componentCount);
        for (int component = 0; component < componentCount; component++) {
            notchesByComponent.add(new ArrayList<>());
        }
        for (AxeChoppedBlockEntity.Notch notch : blockEntity.getNotches()) {
            // One mismatched notch aborts the whole build, so a partly carved tree is never drawn
            // on the wrong topology.
            if (!notchMatchesTopology(mesh, notch)) return null;
            int component = componentForNotch(mesh, notch);
            // Notches on removed components are dropped, since their geometry is not drawn.
            if (component >= 0 && component < componentCount && !removed[component]) {
                notchesByComponent.get(component).add(notch);
            }
        }
        ArrayList<BakedModelMeshExtractor.Tri> bark = new ArrayList<>(mesh.barkTriangles.size());
        // Bark that belongs to no component is always drawn for a chopped tree.
        bark.addAll(mesh.unassignedBarkTriangles);
        ArrayList<List<BakedModelMeshExtractor.Tri>> visibleComponents =
                new ArrayList<>(componentCount);
        for (int component = 0; component < componentCount; component++) {
            if (removed[component]) {
                // An empty placeholder keeps components.get(id) aligned with component ids, which
                // renderCollisionShell relies on.
                visibleComponents.add(List.of());
                continue;
            }
            List<BakedModelMeshExtractor.Tri> original =
                    mesh.componentTriangles.get(component);
            List<AxeChoppedBlockEntity.Notch> notches =
                    notchesByComponent.get(component);
            ArrayList<BakedModelMeshExtractor.Tri> visible =
                    new ArrayList<>(original.size());
            int fragmentOffset = fragmentOffset(componentIntervals, component);
            if (fragmentOffset >= 0) {
                ObjMeshComponents.Component summary = mesh.componentLayout.component(component);
                TreeComponentFragments.Interval interval =
                        TreeComponentFragments.interval(componentIntervals, summary);
                ComponentFragmentRender fragment = componentFragment(mesh,
                        component, original, summary, interval,
                        componentIntervals[fragmentOffset + 1],
                        componentIntervals[fragmentOffset + 2], epoch);
                // Notches are carved into the fragment body, and the fragment's cache key is added
                // to the carve key so carving a fragment never reuses results carved from the
                // whole component.
                visible.addAll(notches.isEmpty()
                        ? fragment.body
                        : carveComponent(mesh, component, fragment.body, notches,
                                fragment.cacheKey));
                visible.addAll(fragment.bottomCap);
                visible.addAll(fragment.topCap);
            } else {
                visible.addAll(notches.isEmpty()
                        ? original
                        : carveComponent(mesh, component, original, notches));
            }
            // One immutable copy serves both the per-component list and the combined bark list.
            List<BakedModelMeshExtractor.Tri> immutableVisible = List.copyOf(visible);
            visibleComponents.add(immutableVisible);
            bark.addAll(immutableVisible);
        }
        // Leaves come from every component that is not removed, with no sliced component and an
        // unbounded Y range, so only fragment intervals trim them.
        return new ChoppedRenderMesh(
                revision, epoch, mesh.cacheKey, mesh.geometrySignature, List.copyOf(bark),
                List.copyOf(visibleComponents),
                leavesForFalling(mesh, invert(removed), -1,
                        Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, true,
                        componentIntervals));
    }

    private static int componentForNotch(MeshData mesh, AxeChoppedBlockEntity.Notch notch) {
        // A notch tagged with another signature maps to no component. A notch tagged with this
        // mesh's signature uses its stored id if in range. Otherwise, when the reload policy
        // permits legacy handling, the component nearest the hit point is used.
        long signature = mesh.geometrySignature;
        if (notch.meshSignature != 0L && notch.meshSignature != signature) return -1;
        int component = notch.meshSignature == signature ? notch.componentId : -1;
        if (component >= 0 && component < mesh.componentLayout.componentCount()) return component;
        return VrrwTreeReloadPolicy.canUseLegacyNotchNearest(notch.meshSignature, notch.componentId)
                ? mesh.componentLayout.nearestComponent(notch.hitX, notch.hitY, notch.hitZ)
                : -1;
    }

    private static int resolvedRoot(MeshData mesh, int storedRoot, long storedSignature) {
        // A stored root of at least 0 is treated as topology-dependent and must be inside the
        // layout, e.g. stored 4 with 3 components gives -1; a negative stored root falls back to
        // the layout's own root component.
        if (!matchesTopology(mesh, storedSignature, storedRoot >= 0)) return -1;
        if (storedRoot >= 0) {
            return storedRoot < mesh.componentLayout.componentCount() ? storedRoot : -1;
        }
        return mesh.componentLayout.rootComponent();
    }

    private static boolean matchesTopology(MeshData mesh, long storedSignature,
            boolean topologyDependent) {
        return mesh != null && VrrwTreeReloadPolicy.mayBind(
                storedSignature, mesh.geometrySignature, topologyDependent);
    }

    private static boolean notchMatchesTopology(MeshData mesh,
            @Nullable AxeChoppedBlockEntity.Notch notch) {
        if (notch == null) return true;
        if (VrrwTreeReloadPolicy.canUseLegacyNotchNearest(notch.meshSignature, notch.componentId)) {
            return true;
        }
        return notch.meshSignature == mesh.geometrySignature
                && notch.componentId >= 0
                && notch.componentId < mesh.componentLayout.componentCount();
    }

    private static boolean choppedTopologyDependent(AxeChoppedBlockEntity blockEntity) {
        // Any notch carrying a component id counts, together with removed components, intervals
        // and the stored root, when the reload policy decides whether the state depends on
        // component numbering.
        boolean componentNotch = false;
        for (AxeChoppedBlockEntity.Notch notch : blockEntity.getNotches()) {
            if (notch != null && notch.componentId >= 0) {
                componentNotch = true;
                break;
            }
        }
        return VrrwTreeReloadPolicy.topologyStateUsesComponentIds(blockEntity.getRemovedVrrwComponents().length,
                false, blockEntity.getVrrwComponentIntervals().length,
                blockEntity.getVrrwRootComponent(), componentNotch);
    }

    private static boolean[] removedMask(int componentCount, int[] removedComponents) {
        // Negative counts give an empty mask, and null or out-of-range ids leave the mask
        // unchanged.
        boolean[] removed = new boolean[Math.max(0, componentCount)];
        if (removedComponents == null) return removed;
        for (int component : removedComponents) {
            if (component >= 0 && component < removed.length) removed[component] = true;
        }
        return removed;
    }

    private static boolean[] includedMask(int componentCount, int[] components, boolean[] removed) {
        // An explicit id is included unless it is out of range or marked removed; ids beyond the
        // removed mask's length count as not removed.
        boolean[] included = new boolean[Math.max(0, componentCount)];
        for (int component : components) {
            if (component >= 0 && component < included.length
                    && (component >= removed.length || !removed[component])) {
                included[component] = true;
            }
        }
        return included;
    }

    private static boolean[] invert(boolean[] values) {
        boolean[] inverted = new boolean[values.length];
        for (int i = 0; i < values.length; i++) inverted[i] = !values[i];
        return inverted;
    }

    private static List<BakedModelMeshExtractor.Tri> leavesForComponents(MeshData mesh, boolean[] included) {
        // Unassigned leaves are included by default.
        return leavesForComponents(mesh, included, true);
    }

    private static List<BakedModelMeshExtractor.Tri> leavesForComponents(
            MeshData mesh, boolean[] included, boolean includeUnassigned) {
        ArrayList<BakedModelMeshExtractor.Tri> selected = new ArrayList<>();
        if (includeUnassigned) {
            selected.addAll(mesh.unassignedLeafTriangles);
        }
        int count = Math.min(included.length, mesh.componentLeafTriangles.size());
        for (int component = 0; component < count; component++) {
            if (included[component]) {
                selected.addAll(mesh.componentLeafTriangles.get(component));
            }
        }
        return List.copyOf(selected);
    }

    private static List<BakedModelMeshExtractor.Tri> leavesForSection(MeshData mesh,
            boolean[] included, int slicedComponent, float fromY, float toY) {
        return leavesForSection(mesh, included, slicedComponent, fromY, toY, true);
    }

    private static List<BakedModelMeshExtractor.Tri> leavesForSection(MeshData mesh,
            boolean[] included, int slicedComponent, float fromY, float toY,
            boolean includeUnassigned) {
        ArrayList<BakedModelMeshExtractor.Tri> selected = new ArrayList<>();
        if (includeUnassigned) {
            addUnassignedForSection(selected, mesh.unassignedLeafTriangles, fromY, toY);
        }
        int count = Math.min(included.length, mesh.componentLeafTriangles.size());
        for (int component = 0; component < count; component++) {
            if (!included[component]) continue;
            List<BakedModelMeshExtractor.Tri> leaves = mesh.componentLeafTriangles.get(component);
            if (component == slicedComponent) {
                addUnassignedForSection(selected, leaves, fromY, toY);
            } else {
                selected.addAll(leaves);
            }
        }
        return List.copyOf(selected);
    }

    private static List<BakedModelMeshExtractor.Tri> leavesForFalling(
            MeshData mesh, boolean[] included, int slicedComponent, float fromY, float toY,
            boolean includeUnassigned, int[] componentIntervals) {
        ArrayList<BakedModelMeshExtractor.Tri> selected = new ArrayList<>();
        if (includeUnassigned) {
            addUnassignedForSection(selected, mesh.unassignedLeafTriangles, fromY, toY);
        }
        int count = Math.min(included.length, mesh.componentLeafTriangles.size());
        for (int component = 0; component < count; component++) {
            if (!included[component]) continue;
            List<BakedModelMeshExtractor.Tri> leaves = mesh.componentLeafTriangles.get(component);
            int intervalOffset = fragmentOffset(componentIntervals, component);
            if (intervalOffset >= 0) {
                ObjMeshComponents.Component summary = mesh.componentLayout.component(component);
                addLeavesForFragment(selected, leaves, summary,
                        componentIntervals[intervalOffset + 1],
                        componentIntervals[intervalOffset + 2]);
            } else if (component == slicedComponent) {
                addUnassignedForSection(selected, leaves, fromY, toY);
            } else {
                selected.addAll(leaves);
            }
        }
        return List.copyOf(selected);
    }

    private static void addLeavesForFragment(List<BakedModelMeshExtractor.Tri> destination,
            List<BakedModelMeshExtractor.Tri> leaves,
            @Nullable ObjMeshComponents.Component component, int fromQ, int toQ) {
        if (component == null || toQ <= fromQ) return;
        int fullFromQ = projectionQ(component.projectionMin());
        int fullToQ = projectionQ(component.projectionMax());
        boolean includesLowerTail = fromQ <= fullFromQ;
        boolean includesUpperTail = toQ >= fullToQ;
        double from = fromQ / 32.0D;
        double to = toQ / 32.0D;
        for (BakedModelMeshExtractor.Tri triangle : leaves) {
            double x = (triangle.p1[0] + triangle.p2[0] + triangle.p3[0]) / 3.0D;
            double y = (triangle.p1[1] + triangle.p2[1] + triangle.p3[1]) / 3.0D;
            double z = (triangle.p1[2] + triangle.p2[2] + triangle.p3[2]) / 3.0D;
            // Signed distance of the centroid from the component center along its principal axis,
            // the same measure used when fragment intervals are quantized.
            double projection = (x - component.centerX()) * component.axisX()
                    + (y - component.centerY()) * component.axisY()
                    + (z - component.centerZ()) * component.axisZ();
            if (Double.isFinite(projection) && (includesLowerTail || projection >= from)
                    && (includesUpperTail || projection < to)) {
                destination.add(triangle);
            }
        }
    }

    private static void addUnassignedForSection(List<BakedModelMeshExtractor.Tri> destination,
            List<BakedModelMeshExtractor.Tri> triangles, float fromY, float toY) {
        for (BakedModelMeshExtractor.Tri triangle : triangles) {
            float y = centroidY(triangle);
            if (Float.isFinite(y) && y >= fromY && y < toY) destination.add(triangle);
        }
    }

    private static float centroidY(BakedModelMeshExtractor.Tri triangle) {
        return (triangle.p1[1] + triangle.p2[1] + triangle.p3[1]) / 3.0F;
    }

    private static List<BakedModelMeshExtractor.Tri> carveComponent(MeshData mesh, int componentId,
            List<BakedModelMeshExtractor.Tri> original, List<AxeChoppedBlockEntity.Notch> notches) {
        return carveComponent(mesh, componentId, original, notches, "");
    }

    private static List<BakedModelMeshExtractor.Tri> carveComponent(MeshData mesh, int componentId,
            List<BakedModelMeshExtractor.Tri> original, List<AxeChoppedBlockEntity.Notch> notches,
            String geometryKeySuffix) {
        ObjMeshComponents.Component component = mesh.componentLayout.component(componentId);
        if (component == null || original.isEmpty()) return original;
        List<BakedModelMeshExtractor.Tri> current = original;
        // The key grows with each notch, so each carve step's cache key covers the mesh,
        // component, suffix and every earlier notch.
        StringBuilder stateKey = new StringBuilder(mesh.cacheKey).append("|oriented-bark|")
                .append(mesh.componentLayout.geometrySignature())
                .append("|component:").append(componentId)
                .append(geometryKeySuffix == null ? "" : geometryKeySuffix);
        int active = 0;
        for (AxeChoppedBlockEntity.Notch notch : notches) {
            // Notches with no ring progress or depth under 0.001 leave no visible mark and are
            // neither carved nor keyed.
            if (notch.ringProgress <= 0 || notch.currentDepth < 0.001F) continue;
            CutFrame frame = CutFrame.forNotch(component, notch);
            appendNotchKey(stateKey, notch, frame, active++);
            FramedTriangles framed = toFrame(current, frame);
            AxeChopMeshBuilder.ChopMesh chopped = AxeChopMeshBuilder.buildExternal(stateKey.toString(),
                    framed.triangles,
                    List.of(AxeChopMeshBuilder.NotchData.atPoint(0.0F, 0.0F, 0.0F, 0.0F,
                            notch.ringProgress, notch.currentDepth)),
                    mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV);
            // Triangles the carver left untouched map back to their exact originals, so repeated
            // carving does not accumulate float drift on unchanged bark.
            current = fromFrame(chopped.tris, frame, framed.originals);
        }
        return current;
    }

    private static ComponentFragmentRender componentFragment(MeshData mesh, int componentId,
            List<BakedModelMeshExtractor.Tri> original, @Nullable ObjMeshComponents.Component component,
            TreeComponentFragments.Interval interval, int fromQ, int toQ, long resourceEpoch) {
        String cacheKey = "|pca-fragment|epoch:" + resourceEpoch
                + "|signature:" + mesh.componentLayout.geometrySignature()
                + "|component:" + componentId + "|q:" + fromQ + ":" + toQ;
        // An invalid interval or an empty range yields no geometry, so the component is not drawn
        // at all.
        if (component == null || interval == null || !interval.valid() || toQ <= fromQ) {
            return new ComponentFragmentRender(List.of(), List.of(), List.of(), cacheKey);
        }
        int fullFromQ = projectionQ(component.projectionMin());
        int fullToQ = projectionQ(component.projectionMax());
        boolean cutBottom = fromQ > fullFromQ;
        boolean cutTop = toQ < fullToQ;
        // An interval covering the component's whole quantized extent needs no cutting.
        if (!cutBottom && !cutTop) {
            return new ComponentFragmentRender(original, List.of(), List.of(), cacheKey);
        }
        CutFrame frame = CutFrame.forComponent(component);
        FramedTriangles framed = toFrame(original, frame);
        // Bounds are stored in 1/32 units, e.g. fromQ 40 is a cut 1.25 along the axis from the
        // component center.
        float from = (float) (fromQ / 32.0D);
        float to = (float) (toQ / 32.0D);
        List<BakedModelMeshExtractor.Tri> framedBody;
        List<BakedModelMeshExtractor.Tri> framedBottom;
        List<BakedModelMeshExtractor.Tri> framedTop;
        if (cutBottom && cutTop) {
            CutMeshCache.CutMesh cut = CutMeshCache.getExternalSectionExact(cacheKey, framed.triangles,
                    from, to, mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV);
            framedBody = cut.upper; framedBottom = cut.capBottom; framedTop = cut.capTop;
        } else if (cutBottom) {
            CutMeshCache.CutMesh cut = CutMeshCache.getExternalExact(cacheKey, framed.triangles,
                    from, mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV);
            framedBody = cut.upper; framedBottom = cut.capBottom; framedTop = List.of();
        } else {
            CutMeshCache.CutMesh cut = CutMeshCache.getExternalExact(cacheKey, framed.triangles,
                    to, mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV);
            framedBody = cut.lower; framedBottom = List.of(); framedTop = cut.capTop;
        }
        // Cap triangles are new geometry with no originals, so they are always transformed back.
        Map<TriangleBits, BakedModelMeshExtractor.Tri> noOriginals = Map.of();
        return new ComponentFragmentRender(fromFrame(framedBody, frame, framed.originals),
                fromFrame(framedBottom, frame, noOriginals), fromFrame(framedTop, frame, noOriginals), cacheKey);
    }

    private static int fragmentOffset(@Nullable int[] componentIntervals, int component) {
        // Binary search over triples (component, fromQ, toQ) ordered by component id, returning
        // the triple's start index or -1. For {2,0,64, 5,-32,16}, component 5 returns 3 and
        // component 4 returns -1.
        if (componentIntervals == null || componentIntervals.length < 3 || component < 0) {
            return -1;
        }
        int low = 0;
        int high = componentIntervals.length / 3 - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int offset = middle * 3;
            int candidate = componentIntervals[offset];
            if (candidate < component) {
                low = middle + 1;
            } else if (candidate > component) {
                high = middle - 1;
            } else {
                return offset;
            }
        }
        return -1;
    }

    private static int projectionQ(double projection) {
        // Quantizes to 1/32 units with round-half-even, e.g. 1.23 becomes 39; infinite values
        // saturate to Integer.MAX_VALUE or MIN_VALUE by sign.
        double quantized = Math.rint(projection * 32.0D);
        if (!Double.isFinite(quantized)) {
            return projection > 0.0D ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, quantized));
    }

    private static void appendNotchKey(StringBuilder key, AxeChoppedBlockEntity.Notch notch, CutFrame frame, int ordinal) {
        // Float and double bit patterns make any change to a notch or its frame produce a
        // different key; the ordinal keeps the same notches in another order distinct.
        key.append("|n:").append(ordinal)
                .append(',').append(Float.floatToIntBits(notch.hitX))
                .append(',').append(Float.floatToIntBits(notch.hitY))
                .append(',').append(Float.floatToIntBits(notch.hitZ))
                .append(',').append(Float.floatToIntBits(notch.normalX))
                .append(',').append(Float.floatToIntBits(notch.normalY))
                .append(',').append(Float.floatToIntBits(notch.normalZ))
                .append(',').append(notch.ringProgress)
                .append(',').append(Float.floatToIntBits(notch.currentDepth))
                .append(',').append(Double.doubleToLongBits(frame.yAxis.x))
                .append(',').append(Double.doubleToLongBits(frame.yAxis.y))
                .append(',').append(Double.doubleToLongBits(frame.yAxis.z));
    }

    private static FramedTriangles toFrame(List<BakedModelMeshExtractor.Tri> triangles, CutFrame frame) {
        // Returns the framed triangles together with a map from each framed triangle's exact bits
        // to its original, which fromFrame uses to restore untouched triangles.
        ArrayList<BakedModelMeshExtractor.Tri> transformed = new ArrayList<>(triangles.size());
        Map<TriangleBits, BakedModelMeshExtractor.Tri> originals = new HashMap<>(Math.max(16, triangles.size() * 2));
        for (BakedModelMeshExtractor.Tri triangle : triangles) {
            BakedModelMeshExtractor.Tri framed = transformTri(triangle, frame, true);
            transformed.add(framed);
            originals.put(new TriangleBits(framed), triangle);
        }
        return new FramedTriangles(List.copyOf(transformed), originals);
    }

    private static List<BakedModelMeshExtractor.Tri> fromFrame(List<BakedModelMeshExtractor.Tri> triangles,
            CutFrame frame, Map<TriangleBits, BakedModelMeshExtractor.Tri> originals) {
        ArrayList<BakedModelMeshExtractor.Tri> restored = new ArrayList<>(triangles.size());
        for (BakedModelMeshExtractor.Tri triangle : triangles) {
            BakedModelMeshExtractor.Tri original = originals.get(new TriangleBits(triangle));
            restored.add(original != null ? original : transformTri(triangle, frame, false));
        }
        return List.copyOf(restored);
    }

    private static BakedModelMeshExtractor.Tri transformTri(BakedModelMeshExtractor.Tri triangle,
            CutFrame frame, boolean intoFrame) {
        return new BakedModelMeshExtractor.Tri(
                transformPoint(triangle.p1, frame, intoFrame), triangle.uv1,
                transformNormal(triangle.n1, frame, intoFrame),
                transformPoint(triangle.p2, frame, intoFrame), triangle.uv2,
                transformNormal(triangle.n2, frame, intoFrame),
                transformPoint(triangle.p3, frame, intoFrame), triangle.uv3,
                transformNormal(triangle.n3, frame, intoFrame));
    }

    private static float[] transformPoint(float[] point, CutFrame frame, boolean intoFrame) {
        // Entering the frame takes dot products with the three axes, i.e. applies the transpose,
        // which is the inverse only because CutFrame builds an orthonormal basis; leaving the
        // frame rebuilds the point as origin plus axis-weighted sum.
        if (intoFrame) {
            double x = point[0] - frame.origin.x;
            double y = point[1] - frame.origin.y;
            double z = point[2] - frame.origin.z;
            return new float[] {
                    (float) (x * frame.xAxis.x + y * frame.xAxis.y + z * frame.xAxis.z),
                    (float) (x * frame.yAxis.x + y * frame.yAxis.y + z * frame.yAxis.z),
                    (float) (x * frame.zAxis.x + y * frame.zAxis.y + z * frame.zAxis.z)
            };
        }
        return new float[] {
                (float) (frame.origin.x + frame.xAxis.x * point[0] + frame.yAxis.x * point[1]
                        + frame.zAxis.x * point[2]),
                (float) (frame.origin.y + frame.xAxis.y * point[0] + frame.yAxis.y * point[1]
                        + frame.zAxis.y * point[2]),
                (float) (frame.origin.z + frame.xAxis.z * point[0] + frame.yAxis.z * point[1]
                        + frame.zAxis.z * point[2])
        };
    }

    @Nullable
    private static float[] transformNormal(@Nullable float[] normal, CutFrame frame, boolean intoFrame) {
        if (normal == null) return null;
        double x;
        double y;
        double z;
        if (intoFrame) {
            x = normal[0] * frame.xAxis.x + normal[1] * frame.xAxis.y + normal[2] * frame.xAxis.z;
            y = normal[0] * frame.yAxis.x + normal[1] * frame.yAxis.y + normal[2] * frame.yAxis.z;
            z = normal[0] * frame.zAxis.x + normal[1] * frame.zAxis.y + normal[2] * frame.zAxis.z;
        } else {
            x = frame.xAxis.x * normal[0] + frame.yAxis.x * normal[1] + frame.zAxis.x * normal[2];
            y = frame.xAxis.y * normal[0] + frame.yAxis.y * normal[1] + frame.zAxis.y * normal[2];
            z = frame.xAxis.z * normal[0] + frame.yAxis.z * normal[1] + frame.zAxis.z * normal[2];
        }
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length <= 1.0E-12D || !Double.isFinite(length)) {
            return new float[] {0.0F, 1.0F, 0.0F};
        }
        return new float[] {(float) (x / length), (float) (y / length), (float) (z / length)};
    }

    public static boolean renderStump(CutStumpBlockEntity blockEntity, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (!blockEntity.isVrrwTree() || blockEntity.isVrrwProcedural()) return false;
        long storedSignature = blockEntity.getVrrwMeshSignature();
        MeshData mesh = meshForSignature(blockEntity.getVrrwWoodType(), blockEntity.getVrrwVariantId(), storedSignature,
                storedSignature == 0L && stumpTopologyDependent(blockEntity));
        if (mesh == null) return true;
        long revision = blockEntity.getMeshRevision(); long epoch = AxeChopMeshBuilder.cacheEpoch();
        StumpRenderMesh cached = STUMP_MESHES.get(blockEntity);
        StumpRenderMesh renderMesh;
        if (cached != null && cached.revision == revision && cached.epoch == epoch && cached.sourceSignature == mesh.geometrySignature
                && cached.meshKey.equals(mesh.cacheKey)) {
            renderMesh = cached;
        } else {
            renderMesh = buildStumpMesh(blockEntity, mesh, revision, epoch);
            if (renderMesh == null) return true;
            STUMP_MESHES.put(blockEntity, renderMesh);
        }
        renderTreeSpace(renderMesh.bark, renderMesh.leaves, mesh.atlasTexture, blockEntity.getVrrwScale(),
                blockEntity.getVrrwTreeYawRad(), pose, buffers, light);
        return true;
    }

    @Nullable
    private static StumpRenderMesh buildStumpMesh(CutStumpBlockEntity blockEntity,
            MeshData mesh, long revision, long epoch) {
        long storedSignature = blockEntity.getVrrwMeshSignature();
        if (!matchesTopology(mesh, storedSignature,
                storedSignature == 0L && stumpTopologyDependent(blockEntity))) {
            return null;
        }
        int count = mesh.componentLayout.componentCount();
        // The root is never treated as removed, even when listed among the removed components.
        boolean[] removed = removedMask(count, blockEntity.getRemovedVrrwComponents());
        int root = resolvedRoot(mesh, blockEntity.getVrrwRootComponent(), storedSignature);
        if (root < 0) return null;
        if (root >= 0) removed[root] = false;
        int[] componentIntervals =
                TreeComponentFragments.normalizeEncoded(blockEntity.getVrrwComponentIntervals());
        float ringY = blockEntity.getRingY();
        boolean[] included = new boolean[count];
        for (int component = 0; component < count; component++) {
            // With ringY 1.5, a branch attached at 0.8 stays on the stump while one attached at
            // 2.0 is left to the falling section.
            included[component] = !removed[component]
                    && (component == root || mesh.componentAttachmentY[component] < ringY);
        }
        AxeChoppedBlockEntity.Notch notch = blockEntity.getActiveVrrwNotch();
        if (!notchMatchesTopology(mesh, notch)) return null;
        int notchComponent = notch == null ? -1 : componentForNotch(mesh, notch);
        ArrayList<BakedModelMeshExtractor.Tri> bark = new ArrayList<>();
        // Unassigned bark is kept when its centroid lies below the ring.
        addUnassignedForSection(bark, mesh.unassignedBarkTriangles, Float.NEGATIVE_INFINITY, ringY);
        for (int component = 0; component < count; component++) {
            if (!included[component]) continue;
            List<BakedModelMeshExtractor.Tri> original = mesh.componentTriangles.get(component);
            if (component == root) {
                // The root is cut at ringY; the lower half and the top cap form the stump's cut
                // face, and the key suffix separates this cut from other users of the mesh key.
                CutMeshCache.CutMesh cut = CutMeshCache.getExternal(
                        mesh.cacheKey + "|root-component:" + root, original, ringY,
                        mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV);
                List<BakedModelMeshExtractor.Tri> rootBody = component == notchComponent
                        ? carveComponent(mesh, component, cut.lower, List.of(notch))
                        : cut.lower;
                bark.addAll(rootBody);
                bark.addAll(cut.capTop);
            } else {
                int fragmentOffset = fragmentOffset(componentIntervals, component);
                if (fragmentOffset >= 0) {
                    ObjMeshComponents.Component summary = mesh.componentLayout.component(component);
                    TreeComponentFragments.Interval interval =
                            TreeComponentFragments.interval(componentIntervals, summary);
                    ComponentFragmentRender fragment = componentFragment(mesh,
                            component, original, summary, interval,
                            componentIntervals[fragmentOffset + 1],
                            componentIntervals[fragmentOffset + 2], epoch);
                    bark.addAll(component == notchComponent
                            ? carveComponent(mesh, component, fragment.body,
                            List.of(notch), fragment.cacheKey)
                            : fragment.body);
                    bark.addAll(fragment.bottomCap);
                    bark.addAll(fragment.topCap);
                } else {
                    bark.addAll(component == notchComponent
                            ? carveComponent(mesh, component, original, List.of(notch))
                            : original);
                }
            }
        }
        // The root acts as the sliced component, so its leaves are kept only when their centroid
        // lies below the ring.
        List<BakedModelMeshExtractor.Tri> leaves = leavesForFalling(mesh, included, root,
                Float.NEGATIVE_INFINITY, ringY, true, componentIntervals);
        return new StumpRenderMesh(revision, epoch, mesh.cacheKey, mesh.geometrySignature,
                List.copyOf(bark), leaves);
    }

    private static boolean stumpTopologyDependent(CutStumpBlockEntity blockEntity) {
        // An active notch that carries a component id makes the stump topology-dependent.
        AxeChoppedBlockEntity.Notch notch = blockEntity.getActiveVrrwNotch();
        return VrrwTreeReloadPolicy.topologyStateUsesComponentIds(
                blockEntity.getRemovedVrrwComponents().length, false,
                blockEntity.getVrrwComponentIntervals().length,
                blockEntity.getVrrwRootComponent(), notch != null && notch.componentId >= 0);
    }

    public static boolean renderFalling(FallingBlockClusterEntity entity, CompoundTag data,
            int ageTicks, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (data == null || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) return false;
        String woodType = data.getString("VrrwWood");
        int variantId = Math.floorMod(data.getInt("VrrwVariant"), 8);
        // Missing keys use defaults: scale 1, section start at RingY, and no upper bound (TopY
        // treated as positive infinity).
        float scale = data.contains("VrrwScale") ? data.getFloat("VrrwScale") : 1.0F;
        float ringY = data.getFloat("RingY");
        float yaw = data.getFloat("Yaw");
        float treeYaw = FallingBlockClusterEntity.treeYaw(data);
        long storedSignature = entity.getVrrwMeshSignature();
        float sectionFrom = data.contains("FromY") ? data.getFloat("FromY") : ringY;
        boolean hasTop = data.contains("TopY");
        float topY = hasTop ? data.getFloat("TopY") : Float.POSITIVE_INFINITY;
        MeshData mesh = meshForSignature(woodType, variantId, storedSignature,
                storedSignature == 0L && fallingTopologyDependent(entity, data));
        // Without a matching mesh, for instance after a reload, the last cached mesh is reused
        // only when signatureSafeCachedFalling proves it still fits.
        FallingRenderMesh renderMesh = mesh == null
                ? signatureSafeCachedFalling(entity, data, storedSignature, sectionFrom, hasTop, topY)
                : fallingMesh(entity, data, mesh, sectionFrom, hasTop, topY);
        if (renderMesh == null) return false;
        ResourceLocation atlasTexture = mesh == null ? renderMesh.atlasTexture() : mesh.atlasTexture;
        if (atlasTexture == null) return false;
        boolean portablePose = entity.hasPortableRigidPose();
        // A portable rigid pose supplies a fixed fall angle; otherwise the angle is animated from
        // age and partial tick.
        float angle = portablePose
                ? entity.getPortableBaseFallAngle()
                : FallingBlockClusterEntity.fallAnimationAngle(data, ageTicks, partialTick);
        Vec3 localPivot = FallingBlockClusterEntity.fallPivot(data);
        // Rotates the local pivot by the tree yaw so the hinge lands where the yawed model puts
        // the pivot point.
        double treeC = Math.cos(treeYaw); double treeS = Math.sin(treeYaw);
        double pivotX = treeC * localPivot.x + treeS * localPivot.z;
        double pivotZ = -treeS * localPivot.x + treeC * localPivot.z;
        // Transforms apply outer to inner: landing offset, portable root offset, block center,
        // scale, fall hinge rotation, tree yaw, slope roll, then portable tumble about the local
        // center.
        pose.pushPose();
        try {
            Vec3 landingOffset = entity.getLandingVisualOffset(partialTick);
            pose.translate(landingOffset.x, landingOffset.y, landingOffset.z);
            if (portablePose) {
                // Portable falls are drawn relative to the model root offset.
                Vec3 rootOffset = entity.getPortableModelRootOffset();
                pose.translate(rootOffset.x, rootOffset.y, rootOffset.z);
            }
            pose.translate(0.5D, 0.0D, 0.5D);
            float safeScale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0F;
            pose.scale(safeScale, safeScale, safeScale);
            // The fall rotation is wrapped in Yaw and -Yaw, so the X or Z hinge rotation tips the
            // tree toward the fall direction, and the pivot is translated in and out so the
            // rotation happens about it.
            pose.translate(pivotX, localPivot.y, pivotZ); pose.mulPose(Axis.YP.rotation(yaw));
            if (FallingBlockClusterEntity.fallAroundX(data)) pose.mulPose(Axis.XP.rotation(angle));
            else pose.mulPose(Axis.ZP.rotation(angle));
            pose.mulPose(Axis.YP.rotation(-yaw)); pose.translate(-pivotX, -localPivot.y, -pivotZ);
            if (treeYaw != 0.0F) pose.mulPose(Axis.YP.rotation(treeYaw));
            if (entity.hasTreeSlopeRollPose()) {
                Vec3 center = entity.getTreeSlopeRollLocalCenter();
                Vec3 axis = entity.getTreeSlopeRollLocalAxis();
                float roll = entity.getTreeSlopeRollAngle(partialTick);
                pose.translate(center.x, center.y, center.z);
                pose.mulPose(new Quaternionf().fromAxisAngleRad(
                        (float) axis.x, (float) axis.y, (float) axis.z, roll));
                pose.translate(-center.x, -center.y, -center.z);
            }
            if (portablePose) {
                Vec3 center = entity.getPortableLocalCenter();
                Vec3 tumble = entity.getPortableRenderAngles(partialTick);
                pose.translate(center.x, center.y, center.z);
                pose.mulPose(Axis.XP.rotation((float) tumble.x));
                pose.mulPose(Axis.YP.rotation((float) tumble.y));
                pose.mulPose(Axis.ZP.rotation((float) tumble.z));
                pose.translate(-center.x, -center.y, -center.z);
            }
            Matrix4f matrix = pose.last().pose(); Matrix3f normalMatrix = pose.last().normal();
            RenderType treeType = staticTreeRenderType(atlasTexture);
            if (treeType != null) {
                // Cached GPU buffers are tried first; the triangles are streamed to the buffer
                // only when that cache does not draw.
                boolean drawnFromVbo = TreePieceVboCache.renderCached(pose, treeType, atlasTexture,
                        renderMesh.epoch(), renderMesh.sourceSignature(), renderMesh.descriptorKey(), light,
                        renderMesh.body, renderMesh.bottomCap, renderMesh.topCap, renderMesh.leaves);
                if (!drawnFromVbo) {
                    VertexConsumer consumer = buffers.getBuffer(treeType);
                    for (BakedModelMeshExtractor.Tri triangle : renderMesh.body) drawTriLit(consumer,
                            matrix, triangle, light);
                    for (BakedModelMeshExtractor.Tri triangle : renderMesh.bottomCap) drawTriLit(consumer,
                            matrix, triangle, light);
                    for (BakedModelMeshExtractor.Tri triangle : renderMesh.topCap) drawTriLit(consumer,
                            matrix, triangle, light);
                    for (BakedModelMeshExtractor.Tri triangle : renderMesh.leaves) drawTriLit(consumer,
                            matrix, triangle, light);
                }
            } else {
                // Without the reflected render type, the entity cutout path is used, with normals
                // and full white color.
                VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(atlasTexture));
                for (BakedModelMeshExtractor.Tri triangle : renderMesh.body) drawTri(consumer,
                        matrix, normalMatrix, triangle, light);
                for (BakedModelMeshExtractor.Tri triangle : renderMesh.bottomCap) drawTri(consumer,
                        matrix, normalMatrix, triangle, light);
                for (BakedModelMeshExtractor.Tri triangle : renderMesh.topCap) drawTri(consumer,
                        matrix, normalMatrix, triangle, light);
                for (BakedModelMeshExtractor.Tri triangle : renderMesh.leaves) drawTri(consumer,
                        matrix, normalMatrix, triangle, light);
            }
        } finally {
            pose.popPose();
        }
        return true;
    }

    @Nullable
    private static FallingRenderMesh signatureSafeCachedFalling(FallingBlockClusterEntity entity,
            CompoundTag data, long storedSignature, float sectionFrom, boolean hasTop, float topY) {
        FallingRenderMesh cached = FALLING_MESHES.get(entity);
        if (cached == null || cached.revision() != entity.getMeshRevision()
                || cached.epoch() != AxeChopMeshBuilder.cacheEpoch()
                || cached.sectionFrom() != sectionFrom || cached.hasTop() != hasTop || cached.topY() != topY
                || cached.atlasTexture() == null
                || !Arrays.equals(cached.componentIntervals(),
                        TreeComponentFragments.encoded(data))) {
            return null;
        }
        if (storedSignature != 0L) {
            return cached.sourceSignature() == storedSignature ? cached : null;
        }
        // Without a stored signature only topology-independent state may reuse
        // the cached mesh.
        return fallingTopologyDependent(entity, data) ? null : cached;
    }

    @Nullable
    private static FallingRenderMesh fallingMesh(FallingBlockClusterEntity entity, CompoundTag data,
            MeshData mesh, float sectionFrom, boolean hasTop, float topY) {
        long epoch = AxeChopMeshBuilder.cacheEpoch(); long revision = entity.getMeshRevision();
        long storedSignature = entity.getVrrwMeshSignature();
        if (!matchesTopology(mesh, storedSignature,
                storedSignature == 0L && fallingTopologyDependent(entity, data))) {
            return null;
        }
        FallingRenderMesh cached = FALLING_MESHES.get(entity);
        if (cached != null && cached.revision == revision && cached.epoch == epoch
                && cached.sourceSignature == mesh.geometrySignature && cached.meshKey.equals(mesh.cacheKey)
                && cached.sectionFrom == sectionFrom
                && cached.hasTop == hasTop && cached.topY == topY) {
            return cached;
        }
        int[] componentIntervals = TreeComponentFragments.encoded(data);
        int count = mesh.componentLayout.componentCount();
        boolean[] removed = removedMask(count, entity.getRemovedVrrwComponents());
        int[] explicitComponents = entity.getVrrwIncludedComponents();
        int root = resolvedRoot(mesh, entity.getVrrwRootComponent(), storedSignature);
        // Without an explicit list, a root component is required to decide what falls.
        if (explicitComponents == null && root < 0) return null;
        boolean[] included;
        if (explicitComponents != null) {
            included = includedMask(count, explicitComponents, removed);
        } else {
            // The root is forced in, since the falling section always carries the cut part of the
            // trunk.
            if (root >= 0) removed[root] = false;
            included = new boolean[count];
            for (int component = 0; component < count; component++) {
                float attachmentY = mesh.componentAttachmentY[component];
                included[component] = !removed[component]
                        && (component == root
                        || (attachmentY >= sectionFrom && (!hasTop || attachmentY < topY)));
            }
        }
        AxeChoppedBlockEntity.Notch notch = entity.getActiveVrrwNotch();
        // Older data stores the cut as CutHits, CutAngle and CutAt tags, which legacyFallingNotch
        // turns into an equivalent notch on the root.
        if (notch == null) notch = legacyFallingNotch(data, mesh, root);
        if (!notchMatchesTopology(mesh, notch)) return null;
        int notchComponent = notch == null ? -1 : componentForNotch(mesh, notch);
        ArrayList<BakedModelMeshExtractor.Tri> body = new ArrayList<>();
        ArrayList<BakedModelMeshExtractor.Tri> bottomCap = new ArrayList<>();
        ArrayList<BakedModelMeshExtractor.Tri> topCap = new ArrayList<>();
        // Unassigned bark joins by centroid height only when inclusion is implicit; an explicit
        // component list excludes it.
        if (explicitComponents == null) {
            addUnassignedForSection(body, mesh.unassignedBarkTriangles, sectionFrom,
                    hasTop ? topY : Float.POSITIVE_INFINITY);
        }
        for (int component = 0; component < count; component++) {
            if (!included[component]) continue;
            List<BakedModelMeshExtractor.Tri> original = mesh.componentTriangles.get(component);
            int fragmentOffset = fragmentOffset(componentIntervals, component);
            if (fragmentOffset >= 0) {
                ObjMeshComponents.Component summary = mesh.componentLayout.component(component);
                TreeComponentFragments.Interval interval =
                        TreeComponentFragments.interval(componentIntervals, summary);
                ComponentFragmentRender fragment = componentFragment(mesh,
                        component, original, summary, interval,
                        componentIntervals[fragmentOffset + 1],
                        componentIntervals[fragmentOffset + 2], epoch);
                List<BakedModelMeshExtractor.Tri> fragmentBody = component == notchComponent
                        ? carveComponent(mesh, component, fragment.body,
                        List.of(notch), fragment.cacheKey)
                        : fragment.body;
                body.addAll(fragmentBody);
                bottomCap.addAll(fragment.bottomCap);
                topCap.addAll(fragment.topCap);
                continue;
            }
            if (component != root) {
                body.addAll(component == notchComponent
                        ? carveComponent(mesh, component, original, List.of(notch))
                        : original);
            } else {
                // The root is cut at sectionFrom, and also at topY when a top exists; the upper
                // part plus the bottom cap, and the top cap if present, form the falling trunk.
                CutMeshCache.CutMesh cut = hasTop
                        ? CutMeshCache.getExternalSection(mesh.cacheKey + "|root-component:" + root,
                        original, sectionFrom, topY, mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV)
                        : CutMeshCache.getExternal(mesh.cacheKey + "|root-component:" + root, original,
                        sectionFrom, mesh.capU0, mesh.capV0, mesh.capScaleU, mesh.capScaleV);
                List<BakedModelMeshExtractor.Tri> rootBody = component == notchComponent
                        ? carveComponent(mesh, component, cut.upper, List.of(notch))
                        : cut.upper;
                body.addAll(rootBody);
                bottomCap.addAll(cut.capBottom);
                if (hasTop) topCap.addAll(cut.capTop);
            }
        }
        // The descriptor captures everything that shapes the geometry, so equal descriptors can
        // share one cached GPU buffer.
        FallingGeometryKey descriptorKey = new FallingGeometryKey(
                mesh.cacheKey, mesh.geometrySignature, root, sectionFrom, hasTop, topY,
                entity.getRemovedVrrwComponents(), explicitComponents, componentIntervals,
                AxeNotchKey.from(notch));
        // Unassigned leaves are included only when inclusion is implicit, matching the rule for
        // unassigned bark.
        FallingRenderMesh built = new FallingRenderMesh(revision, epoch, mesh.cacheKey, mesh.geometrySignature,
                mesh.atlasTexture, sectionFrom, hasTop, topY, List.copyOf(body),
                List.copyOf(bottomCap), List.copyOf(topCap),
                leavesForFalling(mesh, included, root, sectionFrom,
                        hasTop ? topY : Float.POSITIVE_INFINITY, explicitComponents == null, componentIntervals),
                componentIntervals.clone(), descriptorKey);
        FALLING_MESHES.put(entity, built); return built;
    }

    private static boolean fallingTopologyDependent(FallingBlockClusterEntity entity, CompoundTag data) {
        // An explicit included list, removed ids, encoded intervals, the root or a
        // component-tagged notch can each make the state depend on component numbering.
        int[] explicit = entity.getVrrwIncludedComponents();
        AxeChoppedBlockEntity.Notch notch = entity.getActiveVrrwNotch();
        return VrrwTreeReloadPolicy.topologyStateUsesComponentIds(
                entity.getRemovedVrrwComponents().length, explicit != null,
                TreeComponentFragments.encoded(data).length,
                entity.getVrrwRootComponent(), notch != null && notch.componentId >= 0);
    }

    @Nullable
    private static AxeChoppedBlockEntity.Notch legacyFallingNotch(CompoundTag data, MeshData mesh, int root) {
        int hits = Math.max(0, Math.min(8, data.getInt("CutHits")));
        ObjMeshComponents.Component component = mesh.componentLayout.component(root);
        if (hits == 0 || component == null) {
            return null;
        }
        float angle = data.getFloat("CutAngle");
        if (!Float.isFinite(angle)) angle = 0.0F;
        float cutY = data.getFloat("CutAt");
        if (!Float.isFinite(cutY)) cutY = (float) component.centerY();
        double radius = Math.sqrt(Math.max(0.01D, component.meanRadiusSquared()));
        Vec3 normal = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        Vec3 hit = new Vec3(component.centerX() + normal.x * radius,
                cutY,
                component.centerZ() + normal.z * radius);
        AxeChoppedBlockEntity.Notch notch = new AxeChoppedBlockEntity.Notch(
                Direction.NORTH, hit, normal, new Vec3(0, 1, 0), root,
                mesh.componentLayout.geometrySignature());
        notch.ringProgress = hits;
        notch.currentDepth = hits / 8.0F * 0.4F;
        return notch;
    }

    public static void clearCaches() {
        // Archive the live meshes as history, then start a new resource epoch.
        archiveCurrentMeshes();
        // REQUEST_MESHES must still be populated when archiveCurrentMeshes runs, so clearing the
        // caches comes after it; marking the stored raycast invalid forces the next call to search
        // again.
        beginResourceEpoch();
        REQUEST_MESHES.clear();
        PHYSICAL_MESHES.clear();
        CHOPPED_MESHES.clear();
        STUMP_MESHES.clear();
        FALLING_MESHES.clear();
        FAIL_VISIBLE_WARNINGS.clear();
        TreePieceVboCache.requestClear();
        TreeCollisionShellVboCache.requestClear();
        lastTreeTarget = null;
        lastTreeTargetHit = null;
        lastTreeTargetLevel = new WeakReference<>(null);
        lastTreeTargetGameTick = Long.MIN_VALUE;
        lastRaycastLevel = new WeakReference<>(null);
        lastRaycastGameTick = Long.MIN_VALUE;
        lastRaycastResult = null;
        lastRaycastValid = false;
        AxeChopMeshBuilder.clearCache();
        CutMeshCache.clear(); FAILURE_LOGGED.set(false);
    }

    static boolean renderCollisionShell(Level level, VisualTree target, PoseStack pose,
            Vec3 cameraPosition, long visualRevision, int targetComponent, int colorRgb,
            float opacity, float glow, float worldOffset) {
        if (level == null || target == null || target.procedural || pose == null
                || cameraPosition == null) return false;
        BlockEntity owner = level.getBlockEntity(target.root);
        boolean wholeStump = owner instanceof CutStumpBlockEntity stump
                && stump.isVrrwTree() && !stump.isVrrwProcedural();
        // A negative component is accepted only for a stump, where the whole stump bark is shown.
        if (targetComponent < 0 && !wholeStump) return false;
        List<BakedModelMeshExtractor.Tri> bark;
        Object descriptor;
        float scale = target.scale;
        float yaw = target.treeYawRad;
        if (owner instanceof AxeChoppedBlockEntity chopped && chopped.isVrrwTree() && !chopped.isVrrwProcedural()) {
            long signature = chopped.getVrrwMeshSignature();
            MeshData mesh = meshForSignature(chopped.getVrrwWoodType(), chopped.getVrrwVariantId(), signature,
                    signature == 0L && choppedTopologyDependent(chopped));
            if (mesh == null) return false;
            long revision = chopped.getMeshRevision(); long epoch = AxeChopMeshBuilder.cacheEpoch();
            ChoppedRenderMesh current = CHOPPED_MESHES.get(chopped);
            if (current == null || current.revision != revision || current.epoch != epoch
                    || current.sourceSignature != mesh.geometrySignature
                    || !current.meshKey.equals(mesh.cacheKey)) {
                current = buildChoppedMesh(chopped, mesh, revision, epoch);
                if (current == null) return false;
                CHOPPED_MESHES.put(chopped, current);
            }
            // Components are indexed by id thanks to the placeholder lists in buildChoppedMesh;
            // ids beyond the list cannot be drawn.
            if (targetComponent >= current.components.size()) return false;
            bark = current.components.get(targetComponent);
            if (bark.isEmpty()) return false;
            // Chopped geometry is keyed by the owner's mesh revision and epoch.
            descriptor = new CollisionShellGeometryKey(
                    chopped, mesh.cacheKey, mesh.geometrySignature, revision, epoch, 1, targetComponent);
            scale = chopped.getVrrwScale();
            yaw = chopped.getVrrwTreeYawRad();
        } else if (owner instanceof CutStumpBlockEntity stump && stump.isVrrwTree() && !stump.isVrrwProcedural()) {
            long signature = stump.getVrrwMeshSignature();
            MeshData mesh = meshForSignature(stump.getVrrwWoodType(), stump.getVrrwVariantId(), signature,
                    signature == 0L && stumpTopologyDependent(stump));
            if (mesh == null) return false;
            long revision = stump.getMeshRevision(); long epoch = AxeChopMeshBuilder.cacheEpoch();
            StumpRenderMesh current = STUMP_MESHES.get(stump);
            if (current == null || current.revision != revision || current.epoch != epoch
                    || current.sourceSignature != mesh.geometrySignature
                    || !current.meshKey.equals(mesh.cacheKey)) {
                current = buildStumpMesh(stump, mesh, revision, epoch);
                if (current == null) return false;
                STUMP_MESHES.put(stump, current);
            }
            bark = current.bark;
            if (bark.isEmpty()) return false;
            descriptor = new CollisionShellGeometryKey(
                    stump, mesh.cacheKey, mesh.geometrySignature, revision, epoch, 2, -1);
            scale = stump.getVrrwScale();
            yaw = stump.getVrrwTreeYawRad();
        } else {
            // Standing trees have no stored topology state, so the mesh is requested as
            // topology-independent.
            MeshData mesh = meshForSignature(target.woodType, target.variantId, target.meshSignature, false);
            if (mesh == null) return false;
            if (targetComponent >= mesh.componentTriangles.size()) return false;
            bark = mesh.componentTriangles.get(targetComponent);
            if (bark.isEmpty()) return false;
            // Standing trees have no owner revision; they are keyed by the resource epoch.
            descriptor = new CollisionShellGeometryKey(
                    null, mesh.cacheKey, mesh.geometrySignature, 0L, resourceEpoch, 0, targetComponent);
        }
        float safeScale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0F;
        pose.pushPose();
        try {
            pose.translate(target.root.getX() - cameraPosition.x,
                    target.root.getY() - cameraPosition.y,
                    target.root.getZ() - cameraPosition.z);
            pose.translate(0.5D, 0.0D, 0.5D);
            pose.scale(safeScale, safeScale, safeScale);
            if (yaw != 0.0F) pose.mulPose(Axis.YP.rotation(yaw));
            // The offset is given in world units and divided by the scale because the shell is
            // drawn in scaled tree space, e.g. 0.02 at scale 2 becomes 0.01.
            return TreeCollisionShellVboCache.renderCached(pose, descriptor, visualRevision,
                    colorRgb, opacity, glow, Math.max(0.0F, worldOffset) / safeScale, bark);
        } finally {
            pose.popPose();
        }
    }

    private static void renderTreeSpace(List<BakedModelMeshExtractor.Tri> triangles, ResourceLocation atlasTexture,
            float scale, float treeYaw, PoseStack pose, MultiBufferSource buffers, int light) {
        renderTreeSpace(triangles, List.of(), atlasTexture, scale, treeYaw, pose, buffers, light);
    }

    private static void renderTreeSpace(List<BakedModelMeshExtractor.Tri> first,
            List<BakedModelMeshExtractor.Tri> second, ResourceLocation atlasTexture,
            float scale, float treeYaw, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        try {
            pose.translate(0.5D, 0.0D, 0.5D);
            float safeScale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0F;
            pose.scale(safeScale, safeScale, safeScale);
            if (treeYaw != 0.0F) pose.mulPose(Axis.YP.rotation(treeYaw));
            Matrix4f matrix = pose.last().pose(); Matrix3f normalMatrix = pose.last().normal();
            RenderType treeType = staticTreeRenderType(atlasTexture);
            if (treeType != null) {
                VertexConsumer consumer = buffers.getBuffer(treeType);
                for (BakedModelMeshExtractor.Tri triangle : first) drawTriLit(consumer, matrix, triangle, light);
                for (BakedModelMeshExtractor.Tri triangle : second) drawTriLit(consumer, matrix, triangle, light);
            } else {
                VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(atlasTexture));
                for (BakedModelMeshExtractor.Tri triangle : first) drawTri(consumer, matrix, normalMatrix, triangle, light);
                for (BakedModelMeshExtractor.Tri triangle : second) drawTri(consumer, matrix, normalMatrix, triangle, light);
            }
        } finally { pose.popPose(); }
    }

    @Nullable
    private static RenderType staticTreeRenderType(ResourceLocation atlasTexture) {
        Access api = access();
        if (api == null || api.staticRenderType == null || atlasTexture == null) return null;
        try {
            Object value = api.staticRenderType.invoke(null, atlasTexture);
            return value instanceof RenderType type ? type : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            logFailure("VRRW static tree render type unavailable", error);
            return null;
        }
    }

    private static void drawTriLit(VertexConsumer consumer, Matrix4f matrix,
            BakedModelMeshExtractor.Tri triangle, int light) {
        putLit(consumer, matrix, triangle.p1, triangle.uv1, light);
        putLit(consumer, matrix, triangle.p2, triangle.uv2, light);
        putLit(consumer, matrix, triangle.p3, triangle.uv3, light);
        putLit(consumer, matrix, triangle.p3, triangle.uv3, light);
    }

    private static void putLit(VertexConsumer consumer, Matrix4f matrix,
            float[] position, float[] uv, int light) {
        consumer.addVertex(matrix, position[0], position[1], position[2])
                .setUv(uv[0], uv[1]).setLight(light);
    }

    private static void drawTri(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
            BakedModelMeshExtractor.Tri triangle, int light) {
        float[] normal = triangle.n1 != null ? triangle.n1 : normal(triangle.p1, triangle.p2, triangle.p3);
        put(consumer, matrix, normalMatrix, triangle.p1, triangle.uv1, normal, light);
        put(consumer, matrix, normalMatrix, triangle.p2, triangle.uv2, triangle.n2 != null ? triangle.n2 : normal, light);
        put(consumer, matrix, normalMatrix, triangle.p3, triangle.uv3, triangle.n3 != null ? triangle.n3 : normal, light);
        put(consumer, matrix, normalMatrix, triangle.p3, triangle.uv3, triangle.n3 != null ? triangle.n3 : normal, light);
    }

    private static void put(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
            float[] position, float[] uv, float[] normal, int light) {
        float nx = normalMatrix.m00() * normal[0] + normalMatrix.m10() * normal[1] + normalMatrix.m20() * normal[2];
        float ny = normalMatrix.m01() * normal[0] + normalMatrix.m11() * normal[1] + normalMatrix.m21() * normal[2];
        float nz = normalMatrix.m02() * normal[0] + normalMatrix.m12() * normal[1] + normalMatrix.m22() * normal[2];
        consumer.addVertex(matrix, position[0], position[1], position[2])
                .setColor(255, 255, 255, 255).setUv(uv[0], uv[1]).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nx, ny, nz);
    }

    @Nullable
    private static MeshData meshForSignature(String woodType, int variantId, long requiredSignature,
            boolean topologyDependent) {
        MeshData current = mesh(woodType, variantId);
        if (current != null && VrrwTreeReloadPolicy.mayBind(
                requiredSignature, current.geometrySignature, topologyDependent)) {
            return current;
        }
        if (requiredSignature == 0L) return null;
        String requestKey = meshRequestKey(woodType, variantId);
        HistoricalMeshKey historyKey;
        HistoricalSource source;
        synchronized (HISTORY_LOCK) {
            historyKey = HISTORICAL_ALIASES.get(new HistoricalAliasKey(requestKey, requiredSignature));
            // Without an alias, the required signature is looked up under the current mesh's
            // resolved key, so history still works when the request key changed but the resolved
            // key did not.
            if (historyKey == null && current != null) {
                // Without an alias, look the signature up under the current mesh's resolved key.
                historyKey = new HistoricalMeshKey(current.resolvedKey, requiredSignature);
            }
            source = historyKey == null ? null : HISTORICAL_SOURCES.get(historyKey);
        }
        return source == null ? null : remapHistoricalMesh(historyKey, source);
    }

    @Nullable
    private static MeshData mesh(String woodType, int variantId) {
        Access api = access(); if (api == null) return null;
        String requestKey = meshRequestKey(woodType, variantId);
        MeshData cached = REQUEST_MESHES.get(requestKey); if (cached != null) return cached;
        // Same normalization as meshRequestKey, so the reflected cache and the request key agree.
        String safeWoodType = woodType == null ? "oak" : woodType;
        int safeVariant = Math.floorMod(variantId, 8);
        try {
            Object sourceMesh = api.getTreeMesh.invoke(null, safeWoodType, safeVariant);
            if (sourceMesh == null) return null;
            Object resolvedValue = api.resolveMeshKey.invoke(null, safeWoodType, safeVariant);
            String resolvedKey = resolvedValue == null ? requestKey : resolvedValue.toString();
            // Builds the atlas before the shared mesh is built and the atlas texture read, the
            // same order remapHistoricalMesh follows.
            api.buildAtlasIfNeeded.invoke(null);
            Object shared = api.buildSharedObjMesh.invoke(null, sourceMesh);
            ResourceLocation atlasTexture = (ResourceLocation) api.getAtlasTexture.invoke(null);
            if (shared == null || atlasTexture == null) return null;
            float[] vertices = (float[]) api.sharedVertices.invoke(shared);
            int[] indices = (int[]) api.sharedIndices.invoke(shared);
            int barkIndexCount = (Integer) api.sharedBarkIndexCount.invoke(shared);
            if (vertices == null || indices == null || barkIndexCount < 3) return null;
            float[] capRegion = capRegion(api, sourceMesh, vertices, indices, barkIndexCount);
            // Identity hash plus atlas texture means a reloaded source mesh or a rebuilt atlas
            // gets a fresh MeshData instead of a stale one.
            String cacheKey = resolvedKey + "@" + System.identityHashCode(sourceMesh) + "@" + atlasTexture;
            MeshData physical = PHYSICAL_MESHES.computeIfAbsent(cacheKey, ignored ->
                    new MeshData(sourceMesh, resolvedKey, cacheKey, atlasTexture, vertices, indices,
                            barkIndexCount, capRegion[0], capRegion[1], capRegion[2], capRegion[3]));
            // If another call stored a mesh for this request key first, that instance is returned,
            // so every caller of one key sees the same MeshData.
            MeshData raced = REQUEST_MESHES.putIfAbsent(requestKey, physical);
            return raced != null ? raced : physical;
        } catch (ReflectiveOperationException | RuntimeException error) {
            logFailure("VRRW OBJ mesh/BVH bridge failed", error); return null;
        }
    }

    private static String meshRequestKey(String woodType, int variantId) {
        // Null wood defaults to oak and the variant wraps modulo 8, e.g. (null, 9) gives "oak/1".
        return (woodType == null ? "oak" : woodType) + "/" + Math.floorMod(variantId, 8);
    }

    private static void archiveCurrentMeshes() {
        // Snapshots each live mesh with a non-zero signature as a CPU-only source keyed by
        // resolved key and signature, records every request key that pointed at it, then installs
        // all of them under the lock and trims to budget. It does nothing when snapshot support is
        // missing.
        Access api = access;
        if (api == null || api.historicalCpuAccess == null || REQUEST_MESHES.isEmpty()) return;
        Map<HistoricalMeshKey, PendingHistoricalSource> pending = new LinkedHashMap<>();
        for (Map.Entry<String, MeshData> entry : REQUEST_MESHES.entrySet()) {
            MeshData mesh = entry.getValue();
            if (mesh == null || mesh.geometrySignature == 0L) continue;
            HistoricalMeshKey key = new HistoricalMeshKey(mesh.resolvedKey, mesh.geometrySignature);
            PendingHistoricalSource candidate = pending.get(key);
            // Request keys sharing one source are snapshotted once; each still gets its own alias.
            if (candidate == null) {
                CpuMeshSnapshot snapshot = cpuSnapshot(api, mesh.sourceMesh);
                if (snapshot == null) continue;
                HistoricalSource source = new HistoricalSource(
                        snapshot.sourceMesh, mesh.componentLayout.rootComponent(),
                        mesh.barkIndexCount, mesh.indices.length - mesh.barkIndexCount,
                        snapshot.bytes, snapshot.triangles);
                candidate = new PendingHistoricalSource(source);
                pending.put(key, candidate);
            }
            candidate.aliases.add(new HistoricalAliasKey(entry.getKey(), mesh.geometrySignature));
        }
        if (pending.isEmpty()) return;
        synchronized (HISTORY_LOCK) {
            for (Map.Entry<HistoricalMeshKey, PendingHistoricalSource> entry : pending.entrySet()) {
                // An older source under the same key is removed first so its bytes are not counted
                // twice.
                removeHistoricalSource(entry.getKey());
                HistoricalSource source = entry.getValue().source;
                HISTORICAL_SOURCES.put(entry.getKey(), source);
                historicalBytes += source.sourceBytes;
                historicalTriangles += source.sourceTriangles;
                for (HistoricalAliasKey alias : entry.getValue().aliases) {
                    HISTORICAL_ALIASES.put(alias, entry.getKey());
                }
            }
            trimHistoricalSources(null);
        }
    }

    private static void beginResourceEpoch() {
        // Called by clearCaches right after archiving, so freshly archived sources start with no
        // remap and are rebuilt against the new atlas on first use.
        synchronized (HISTORY_LOCK) {
            // Sources are kept; their remapped meshes and byte charge are dropped
            // and rebuilt lazily against the new epoch.
            resourceEpoch++;
            for (HistoricalSource source : HISTORICAL_SOURCES.values()) {
                historicalBytes -= source.remappedBytes;
                historicalTriangles -= source.remappedTriangles;
                source.remapped = null;
                source.remappedBytes = 0L;
                source.remappedTriangles = 0L;
                source.remapEpoch = Long.MIN_VALUE;
            }
            // Clamping keeps rounding or double removal from leaving negative counters.
            historicalBytes = Math.max(0L, historicalBytes);
            historicalTriangles = Math.max(0L, historicalTriangles);
            trimHistoricalSources(null);
        }
    }

    @Nullable
    private static CpuMeshSnapshot cpuSnapshot(Access api, Object sourceMesh) {
        HistoricalCpuAccess cpu = api.historicalCpuAccess;
        if (cpu == null || sourceMesh == null) return null;
        try {
            Object verticesValue = cpu.rawVertices.get(sourceMesh);
            Object indicesValue = cpu.rawIndices.get(sourceMesh);
            if (!(verticesValue instanceof float[] rawVertices)
                    || !(indicesValue instanceof int[] rawIndices)
                    || rawVertices.length == 0 || rawIndices.length < 3) {
                return null;
            }
            Map<String, ResourceLocation> materialTextures = new LinkedHashMap<>();
            Object texturesValue = api.meshMaterialTextures.get(sourceMesh);
            if (texturesValue instanceof Map<?, ?> textures) {
                for (Map.Entry<?, ?> entry : textures.entrySet()) {
                    if (entry.getKey() instanceof String name && entry.getValue() instanceof ResourceLocation texture) {
                        materialTextures.put(name, texture);
                    }
                }
            }
            List<String> materialNames = new ArrayList<>();
            Object namesValue = api.meshMaterialNames.get(sourceMesh);
            if (namesValue instanceof List<?> names) {
                for (Object value : names) {
                    if (value instanceof String name) materialNames.add(name);
                }
            }
            // Copy so later changes to the source arrays do not affect the snapshot.
            float[] vertices = rawVertices.clone();
            int[] indices = rawIndices.clone();
            // Snapshots that hold GPU resources are rejected.
            Object cpuOnly = cpu.newCpuOnlyWithMaterials.invoke(
                    null, vertices, indices, Map.copyOf(materialTextures), List.copyOf(materialNames));
            if (cpuOnly == null || cpu.hasGpuResources.getBoolean(cpuOnly)) return null;
            // Byte estimate: 4 per float and index, 96 per texture entry, 48 per material name;
            // e.g. 1000 floats, 600 indices, 2 textures and 2 names give 6688 bytes and 200
            // triangles.
            long bytes = 4L * vertices.length + 4L * indices.length
                    + 96L * materialTextures.size() + 48L * materialNames.size();
            return new CpuMeshSnapshot(cpuOnly, bytes, indices.length / 3L);
        } catch (ReflectiveOperationException | RuntimeException error) {
            logFailure("VRRW historical CPU mesh snapshot failed", error);
            return null;
        }
    }

    @Nullable
    private static MeshData remapHistoricalMesh(HistoricalMeshKey key, HistoricalSource source) {
        Access api = access(); if (api == null) return null;
        long epoch;
        synchronized (HISTORY_LOCK) {
            HistoricalSource current = HISTORICAL_SOURCES.get(key);
            if (current != source) return null;
            epoch = resourceEpoch;
            // Once claimed for an epoch, later calls return the stored result, which stays null if
            // this epoch's build failed or is still running.
            if (source.remapEpoch == epoch) return source.remapped;
            source.remapEpoch = epoch;
            source.remapped = null;
        }
        MeshData rebuilt;
        try {
            api.buildAtlasIfNeeded.invoke(null);
            Object shared = api.buildSharedObjMesh.invoke(null, source.sourceMesh);
            ResourceLocation atlasTexture = (ResourceLocation) api.getAtlasTexture.invoke(null);
            if (shared == null || atlasTexture == null) return null;
            float[] vertices = (float[]) api.sharedVertices.invoke(shared);
            int[] indices = (int[]) api.sharedIndices.invoke(shared);
            int barkIndexCount = (Integer) api.sharedBarkIndexCount.invoke(shared);
            if (vertices == null || indices == null || barkIndexCount < 3) return null;
            float[] capRegion = capRegion(api, source.sourceMesh, vertices, indices, barkIndexCount);
            // The key names the historical signature, the epoch and the atlas, so
            // it never matches a cache key from before the reload.
            String cacheKey = key.resolvedKey + "@historical:"
                    + Long.toUnsignedString(key.signature, 16)
                    + "@epoch:" + epoch + "@" + atlasTexture;
            rebuilt = new MeshData(source.sourceMesh, key.resolvedKey, cacheKey, atlasTexture,
                    vertices, indices, barkIndexCount, capRegion[0], capRegion[1], capRegion[2], capRegion[3]);
        } catch (ReflectiveOperationException | RuntimeException error) {
            logFailure("VRRW historical OBJ atlas remap failed", error); return null;
        }
        int leafIndexCount = rebuilt.indices.length - rebuilt.barkIndexCount;
        // The rebuild must reproduce the archived signature, root component and bark and leaf
        // index counts; anything else means the source no longer yields the topology that was
        // stored.
        if (rebuilt.geometrySignature != key.signature
                || rebuilt.componentLayout.rootComponent() != source.rootComponent
                || rebuilt.barkIndexCount != source.barkIndexCount
                || leafIndexCount != source.leafIndexCount) {
            return null;
        }
        long remappedTriangles = rebuilt.indices.length / 3L;
        long remappedBytes = estimateRemappedBytes(rebuilt, remappedTriangles);
        synchronized (HISTORY_LOCK) {
            // A reload or eviction during the unlocked build makes the result stale, so it is
            // discarded.
            if (resourceEpoch != epoch || HISTORICAL_SOURCES.get(key) != source) return null;
            historicalBytes += remappedBytes;
            historicalTriangles += remappedTriangles;
            source.remappedBytes = remappedBytes;
            source.remappedTriangles = remappedTriangles;
            // The source itself is protected from eviction; if the budget still
            // cannot be met, undo the charge.
            if (!trimHistoricalSources(key)) {
                historicalBytes -= remappedBytes;
                historicalTriangles -= remappedTriangles;
                source.remappedBytes = 0L;
                source.remappedTriangles = 0L;
                return null;
            }
            source.remapped = rebuilt;
            return rebuilt;
        }
    }

    /** vertices + indices + a per-triangle estimate. */
    private static long estimateRemappedBytes(MeshData mesh, long triangles) {
        return 4L * mesh.vertices.length + 4L * mesh.indices.length + 256L * triangles;
    }

    private static boolean trimHistoricalSources(@Nullable HistoricalMeshKey protectedKey) {
        // Evicts the policy's chosen eldest key until the budget fits, never the protected key;
        // returns false when nothing evictable is left while the budget is still exceeded.
        while (VrrwTreeReloadPolicy.historyBudgetExceeded(
                HISTORICAL_SOURCES.size(), historicalBytes, historicalTriangles)) {
            HistoricalMeshKey eldest = VrrwTreeReloadPolicy.eldestEvictable(
                    HISTORICAL_SOURCES.keySet(), protectedKey);
            if (eldest == null) return false;
            removeHistoricalSource(eldest);
        }
        return true;
    }

    private static void removeHistoricalSource(HistoricalMeshKey key) {
        // Subtracts the source's snapshot and remap charges and drops every alias pointing at it;
        // callers must hold HISTORY_LOCK.
        HistoricalSource removed = HISTORICAL_SOURCES.remove(key);
        if (removed != null) {
            historicalBytes -= removed.sourceBytes + removed.remappedBytes;
            historicalTriangles -= removed.sourceTriangles + removed.remappedTriangles;
        }
        HISTORICAL_ALIASES.entrySet().removeIf(entry -> entry.getValue().equals(key));
        historicalBytes = Math.max(0L, historicalBytes);
        historicalTriangles = Math.max(0L, historicalTriangles);
    }

    private static float[] capRegion(Access api, Object sourceMesh, float[] vertices,
            int[] indices, int barkIndexCount) throws ReflectiveOperationException {
        Object namesValue = api.meshMaterialNames.get(sourceMesh);
        Object texturesValue = api.meshMaterialTextures.get(sourceMesh);
        if (namesValue instanceof List<?> names && texturesValue instanceof Map<?, ?> textures) {
            String preferred = null; ResourceLocation preferredTexture = null; int preferredScore = 0;
            for (Object nameValue : names) {
                if (!(nameValue instanceof String name)) continue;
                Object textureValue = textures.get(name);
                if (!(textureValue instanceof ResourceLocation texture) || isLeaf(name, texture)) continue;
                int score = cutMaterialScore(name, texture);
                if (score > preferredScore) { preferred = name; preferredTexture = texture; preferredScore = score; }
            }
            if (preferred != null && preferredTexture != null) {
                Object region = api.getAtlasRegion.invoke(null, preferredTexture);
                if (region != null) return atlasRegion(api, region);
            }
            for (Object nameValue : names) {
                if (!(nameValue instanceof String name)) continue;
                Object textureValue = textures.get(name);
                if (!(textureValue instanceof ResourceLocation texture) || isLeaf(name, texture)) continue;
                Object region = api.getAtlasRegion.invoke(null, texture);
                if (region != null) return atlasRegion(api, region);
            }
        }
        float minU = Float.POSITIVE_INFINITY; float minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY; float maxV = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < barkIndexCount; i++) {
            // Vertices are packed five floats each (x, y, z, u, v), so UV sits at offsets 3 and 4;
            // indices that fall outside the array are skipped.
            int offset = indices[i] * 5; if (offset < 0 || offset + 4 >= vertices.length) continue;
            minU = Math.min(minU, vertices[offset + 3]); minV = Math.min(minV, vertices[offset + 4]);
            maxU = Math.max(maxU, vertices[offset + 3]); maxV = Math.max(maxV, vertices[offset + 4]);
        }
        // No bark UVs, or a zero-width or zero-height range, falls back to the unit region {0, 0,
        // 1, 1}.
        if (!Float.isFinite(minU) || maxU <= minU || maxV <= minV) return new float[] {0.0F, 0.0F, 1.0F, 1.0F};
        return new float[] {minU, minV, maxU - minU, maxV - minV};
    }

    private static float[] atlasRegion(Access api, Object region) throws ReflectiveOperationException {
        return new float[] {((Number) api.regionU0.invoke(region)).floatValue(),
                ((Number) api.regionV0.invoke(region)).floatValue(),
                ((Number) api.regionScaleU.invoke(region)).floatValue(),
                ((Number) api.regionScaleV.invoke(region)).floatValue()};
    }

    private static int cutMaterialScore(String materialName, ResourceLocation texture) {
        // Scores name plus texture path by keywords; each line adds at most once. "oak_log_top"
        // scores 135 (110 for log_top, 25 for top), and a score of 0 is never chosen.
        String value = (materialName + " " + texture.getPath()).toLowerCase(Locale.ROOT);
        int score = 0;
        if (value.contains("endgrain") || value.contains("end_grain")) score += 120;
        if (value.contains("wood_end") || value.contains("log_top")) score += 110;
        if (value.contains("cross_section") || value.contains("crosssection")) score += 100;
        if (value.contains("heartwood") || value.contains("growth_ring")) score += 90;
        if (value.contains("stump") || value.contains("cut") || value.contains("ring")) score += 60;
        if (value.contains("end") || value.contains("top")) score += 25;
        return score;
    }

    private static boolean isLeaf(String materialName, ResourceLocation texture) {
        // Material name or texture path containing leaf, leaves or foliage, in any case, marks a
        // leaf material.
        String material = materialName.toLowerCase(Locale.ROOT);
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        return material.contains("leaf") || material.contains("leaves") || material.contains("foliage")
                || path.contains("leaf") || path.contains("leaves") || path.contains("foliage");
    }

    @Nullable
    private static Access access() {
        Access current = access; if (current != null) return current;
        if (accessUnavailable) return null;
        synchronized (VrrwTreeClientCompat.class) {
            current = access; if (current != null) return current;
            if (accessUnavailable) return null;
            try {
                Class<?> registry = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry");
                Class<?> renderData = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry$TreeRenderData");
                Class<?> meshCache = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjTreeMeshCache");
                Class<?> objMesh = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh");
                Class<?> ghostBuilder = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeGhostChunkBuilder");
                Class<?> sharedMesh = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeGhostChunkBuilder$SharedObjMeshData");
                Class<?> atlas = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeTextureAtlas");
                Class<?> atlasRegion = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeTextureAtlas$AtlasRegion");
                current = new Access(registry.getMethod("getTreeData", BlockPos.class),
                        renderData.getField("woodType"), renderData.getField("variantId"),
                        renderData.getField("renderMode"), renderData.getField("scale"),
                        meshCache.getMethod("getTreeMesh", String.class, int.class),
                        meshCache.getMethod("resolveMeshKey", String.class, int.class),
                        ghostBuilder.getMethod("buildSharedObjMesh", objMesh),
                        sharedMesh.getMethod("vertices"), sharedMesh.getMethod("indices"), sharedMesh.getMethod("barkIndexCount"),
                        atlas.getMethod("buildIfNeeded"), atlas.getMethod("getAtlasTexture"),
                        atlas.getMethod("getRegion", ResourceLocation.class), atlasRegion.getMethod("u0"),
                        atlasRegion.getMethod("v0"), atlasRegion.getMethod("scaleU"), atlasRegion.getMethod("scaleV"),
                        objMesh.getField("materialNames"), objMesh.getField("materialTextures"),
                        resolveHistoricalCpuAccess(objMesh), resolveStaticRenderType());
                access = current; return current;
            } catch (ClassNotFoundException missingVrrw) {
                accessUnavailable = true; return null;
            } catch (ReflectiveOperationException | LinkageError error) {
                accessUnavailable = true; logFailure("VRRW client compatibility API is unavailable", error); return null;
            }
        }
    }

    private static void logFailure(String message, Throwable error) {
        // Only the first failure is logged until clearCaches resets the flag, so a broken bridge
        // does not flood the log every frame.
        if (FAILURE_LOGGED.compareAndSet(false, true)) LOGGER.warn(message, error);
    }

    private static Vec3 undoTreeYaw(Vec3 value, float treeYawRad) {
        // Rotates about Y by the negative of the tree yaw, undoing the rotation applied when
        // rendering so world rays can be tested against the unrotated mesh.
        if (value == null || !Float.isFinite(treeYawRad) || treeYawRad == 0.0F) return value;
        double c = Math.cos(treeYawRad), s = Math.sin(treeYawRad);
        return new Vec3(c * value.x - s * value.z, value.y, s * value.x + c * value.z);
    }

    private static boolean acceptsStandingTriangle(
            ObjMeshComponents.Layout components,
            int triangle, Vec3 localHit, TreeRef tree) {
        if (components == null || tree == null) {
            return false;
        }
        boolean filtered = tree.removedComponents.length > 0 || tree.componentIntervals.length > 0;
        if (filtered || tree.topologyDependent) {
            if (tree.meshSignature == 0L) return false;
        }
        if (tree.meshSignature != 0L
                && tree.meshSignature != components.geometrySignature()) {
            return false;
        }
        int component = components.componentOfTriangle(triangle);
        // Bark outside every component cannot be removed or fragmented, so it always counts.
        if (component < 0) return true;
        if (Arrays.binarySearch(tree.removedComponents, component) >= 0) return false;
        int interval = fragmentOffset(tree.componentIntervals, component);
        if (interval < 0) return true;
        ObjMeshComponents.Component summary =
                components.component(component);
        if (summary == null || localHit == null) return false;
        double projection = TreeComponentFragments.projection(summary, localHit);
        double from = tree.componentIntervals[interval + 1] / 32.0D;
        double to = tree.componentIntervals[interval + 2] / 32.0D;
        // The 1e-8 tolerance keeps hits exactly on a stored cut plane inside the fragment.
        return projection >= from - 1.0E-8D && projection <= to + 1.0E-8D;
    }

    private static final class RaycastBest {
        /**
         * Starts at positive infinity so the first valid hit of any candidate wins.
         */
        private double t = Double.POSITIVE_INFINITY;
        private TreeHit hit;
        private TreeRef tree;
    }

    private record Access(Method getTreeData, Field treeWoodType, Field treeVariantId, Field treeRenderMode,
            Field treeScale, Method getTreeMesh, Method resolveMeshKey, Method buildSharedObjMesh,
            Method sharedVertices, Method sharedIndices, Method sharedBarkIndexCount, Method buildAtlasIfNeeded,
            Method getAtlasTexture, Method getAtlasRegion, Method regionU0, Method regionV0,
            Method regionScaleU, Method regionScaleV, Field meshMaterialNames, Field meshMaterialTextures,
            @Nullable HistoricalCpuAccess historicalCpuAccess, @Nullable Method staticRenderType) {}

    private record HistoricalCpuAccess(Field rawVertices, Field rawIndices, Field hasGpuResources,
            Method newCpuOnlyWithMaterials) {}

    @Nullable private static HistoricalCpuAccess resolveHistoricalCpuAccess(Class<?> objMesh) {
        // Optional: without these members, archiveCurrentMeshes does nothing and reload history is
        // unavailable.
        try {
            return new HistoricalCpuAccess(
                    objMesh.getField("rawVertices"), objMesh.getField("rawIndices"),
                    objMesh.getField("hasGpuResources"),
                    objMesh.getMethod("newCpuOnlyWithMaterials",
                            float[].class, int[].class, Map.class, List.class));
        } catch (ReflectiveOperationException | LinkageError missing) {
            LOGGER.info("VRRW CPU-only OBJ snapshot API not present; reload topology history disabled");
            return null;
        }
    }

    @Nullable private static Method resolveStaticRenderType() {
        // Optional: without it, staticTreeRenderType returns null and every path uses the entity
        // cutout render type.
        try {
            return Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeStaticRenderType")
                    .getMethod("cutout", ResourceLocation.class);
        } catch (ReflectiveOperationException | LinkageError missing) {
            LOGGER.info("VRRW static tree render type not present; felled trees keep the entity path");
            return null;
        }
    }

    private static SeparatedTriangles separateTriangles(float[] vertices, int[] indices,
                                                        int barkIndexCount) {
        int barkSourceCount = barkIndexCount / 3;
        BakedModelMeshExtractor.Tri[] barkBySource = new BakedModelMeshExtractor.Tri[barkSourceCount];
        float[] barkSoup = new float[barkSourceCount * 9];
        // Skipped bark triangles stay as NaN slots so positions in the soup keep matching source
        // triangle numbers, which componentOfTriangle relies on.
        Arrays.fill(barkSoup, Float.NaN);
        ArrayList<BakedModelMeshExtractor.Tri> bark = new ArrayList<>(barkSourceCount);
        for (int triangle = 0; triangle < barkSourceCount; triangle++) {
            BakedModelMeshExtractor.Tri built = triangle(vertices, indices, triangle * 3);
            if (built == null) continue;
            barkBySource[triangle] = built;
            bark.add(built);
            int soupOffset = triangle * 9;
            System.arraycopy(built.p1, 0, barkSoup, soupOffset, 3);
            System.arraycopy(built.p2, 0, barkSoup, soupOffset + 3, 3);
            System.arraycopy(built.p3, 0, barkSoup, soupOffset + 6, 3);
        }
        ObjMeshComponents.Layout layout = ObjMeshComponents.build(barkSoup);
        ArrayList<List<BakedModelMeshExtractor.Tri>> mutableComponents =
                new ArrayList<>(layout.componentCount());
        for (int component = 0; component < layout.componentCount(); component++) {
            mutableComponents.add(new ArrayList<>());
        }
        ArrayList<BakedModelMeshExtractor.Tri> unassigned = new ArrayList<>();
        for (int triangle = 0; triangle < barkBySource.length; triangle++) {
            BakedModelMeshExtractor.Tri built = barkBySource[triangle];
            if (built == null) continue;
            int component = layout.componentOfTriangle(triangle);
            if (component >= 0 && component < mutableComponents.size()) {
                mutableComponents.get(component).add(built);
            } else {
                unassigned.add(built);
            }
        }
        ArrayList<List<BakedModelMeshExtractor.Tri>> components =
                new ArrayList<>(mutableComponents.size());
        for (List<BakedModelMeshExtractor.Tri> component : mutableComponents) {
            components.add(List.copyOf(component));
        }
        float[] attachmentY = componentAttachmentHeights(layout);
        ArrayList<List<BakedModelMeshExtractor.Tri>> mutableLeafComponents =
                new ArrayList<>(layout.componentCount());
        for (int component = 0; component < layout.componentCount(); component++) {
            mutableLeafComponents.add(new ArrayList<>());
        }
        ArrayList<BakedModelMeshExtractor.Tri> allLeaves =
                new ArrayList<>(Math.max(0, (indices.length - barkIndexCount) / 3));
        ArrayList<BakedModelMeshExtractor.Tri> unassignedLeaves = new ArrayList<>();
        for (int index = barkIndexCount; index + 2 < indices.length; index += 3) {
            BakedModelMeshExtractor.Tri built = triangle(vertices, indices, index);
            if (built == null) continue;
            allLeaves.add(built);
            double x = (built.p1[0] + built.p2[0] + built.p3[0]) / 3.0D;
            double y = (built.p1[1] + built.p2[1] + built.p3[1]) / 3.0D;
            double z = (built.p1[2] + built.p2[2] + built.p3[2]) / 3.0D;
            // Leaves are not connected to bark, so each is given to the component nearest its
            // centroid.
            int owner = layout.nearestComponent(x, y, z);
            if (owner >= 0 && owner < mutableLeafComponents.size()) {
                mutableLeafComponents.get(owner).add(built);
            } else {
                unassignedLeaves.add(built);
            }
        }
        ArrayList<List<BakedModelMeshExtractor.Tri>> leafComponents =
                new ArrayList<>(mutableLeafComponents.size());
        for (List<BakedModelMeshExtractor.Tri> component : mutableLeafComponents) {
            leafComponents.add(List.copyOf(component));
        }
        return new SeparatedTriangles(
                List.copyOf(bark), layout, List.copyOf(components),
                List.copyOf(unassigned), List.copyOf(allLeaves), List.copyOf(leafComponents),
                List.copyOf(unassignedLeaves), attachmentY);
    }

    private static float[] componentAttachmentHeights(ObjMeshComponents.Layout layout) {
        float[] result = new float[layout.componentCount()];
        for (int id = 0; id < result.length; id++) {
            result[id] = layout.attachmentY(id);
        }
        return result;
    }

    @Nullable
    private static BakedModelMeshExtractor.Tri triangle(float[] vertices, int[] indices, int index) {
        if (index < 0 || index + 2 >= indices.length) return null;
        // Multiplying in long avoids overflow for huge indices, which would otherwise wrap into a
        // valid-looking offset.
        long aLong = (long) indices[index] * 5L;
        long bLong = (long) indices[index + 1] * 5L;
        long cLong = (long) indices[index + 2] * 5L;
        if (aLong < Integer.MIN_VALUE || aLong > Integer.MAX_VALUE
                || bLong < Integer.MIN_VALUE || bLong > Integer.MAX_VALUE
                || cLong < Integer.MIN_VALUE || cLong > Integer.MAX_VALUE) {
            return null;
        }
        int a = (int) aLong;
        int b = (int) bLong;
        int c = (int) cLong;
        if (!validVertex(a, vertices) || !validVertex(b, vertices) || !validVertex(c, vertices)) {
            return null;
        }
        float[] p1 = pos(vertices, a);
        float[] p2 = pos(vertices, b);
        float[] p3 = pos(vertices, c);
        float[] uv1 = uv(vertices, a);
        float[] uv2 = uv(vertices, b);
        float[] uv3 = uv(vertices, c);
        float[] faceNormal = normal(p1, p2, p3);
        return new BakedModelMeshExtractor.Tri(
                p1, uv1, faceNormal, p2, uv2, faceNormal, p3, uv3, faceNormal);
    }

    private record SeparatedTriangles(List<BakedModelMeshExtractor.Tri> bark,
                                      ObjMeshComponents.Layout layout,
                                      List<List<BakedModelMeshExtractor.Tri>> components,
                                      List<BakedModelMeshExtractor.Tri> unassignedBark,
                                      List<BakedModelMeshExtractor.Tri> allLeaves,
                                      List<List<BakedModelMeshExtractor.Tri>> componentLeaves,
                                      List<BakedModelMeshExtractor.Tri> unassignedLeaves,
                                      float[] componentAttachmentY) {}

    private record FramedTriangles(List<BakedModelMeshExtractor.Tri> triangles,
            Map<TriangleBits, BakedModelMeshExtractor.Tri> originals) {}

    private record CpuMeshSnapshot(Object sourceMesh, long bytes, long triangles) {}

    /**
     * Collects one snapshot and every alias that shares it before history is updated under the
     * lock.
     */
    private static final class PendingHistoricalSource {
        private final HistoricalSource source;
        private final Set<HistoricalAliasKey> aliases = new HashSet<>();

        private PendingHistoricalSource(HistoricalSource source) {
            this.source = source;
        }
    }

    private record CutFrame(Vec3 origin, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
        /**
         * Orthonormal frame whose Y axis is the component's principal axis. The reference is world
         * up unless that axis is within about 29 degrees of vertical (|y| at least 0.875), then
         * world X; Z comes from a cross product and X is recomputed so all three are exactly
         * perpendicular.
         */
        private static CutFrame forComponent(ObjMeshComponents.Component component) {
            Vec3 origin = new Vec3(component.centerX(), component.centerY(), component.centerZ());
            Vec3 yAxis = unit(new Vec3(component.axisX(), component.axisY(), component.axisZ()), new Vec3(0.0D, 1.0D, 0.0D));
            Vec3 reference = Math.abs(yAxis.y) < 0.875D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 xAxis = unit(reference.subtract(yAxis.scale(reference.dot(yAxis))), new Vec3(1.0D, 0.0D, 0.0D));
            Vec3 zAxis = unit(xAxis.cross(yAxis), new Vec3(0.0D, 0.0D, 1.0D));
            xAxis = unit(yAxis.cross(zAxis), xAxis);
            return new CutFrame(origin, xAxis, yAxis, zAxis);
        }

        private static CutFrame forNotch(ObjMeshComponents.Component component, AxeChoppedBlockEntity.Notch notch) {
            // Frame centered on the notch hit, or the component center if the hit is not finite. Y
            // follows the notch's stored axis when it has a component id, else the principal axis;
            // X is the surface normal with its Y part removed, so the carve points into the
            // surface.
            Vec3 center = new Vec3(component.centerX(), component.centerY(), component.centerZ());
            Vec3 origin = finite(new Vec3(notch.hitX, notch.hitY, notch.hitZ))
                    ? new Vec3(notch.hitX, notch.hitY, notch.hitZ)
                    : center;
            Vec3 pcaAxis = unit(new Vec3(component.axisX(), component.axisY(), component.axisZ()),
                    new Vec3(0.0D, 1.0D, 0.0D));
            Vec3 yAxis = notch.componentId >= 0 ? unit(notch.componentAxis(), pcaAxis) : pcaAxis;
            Vec3 legacy = notch.face == null
                    ? new Vec3(1.0D, 0.0D, 0.0D)
                    : new Vec3(notch.face.getStepX(), notch.face.getStepY(), notch.face.getStepZ());
            Vec3 surfaceNormal = unit(new Vec3(notch.normalX, notch.normalY, notch.normalZ), legacy);
            Vec3 xAxis = surfaceNormal.subtract(yAxis.scale(surfaceNormal.dot(yAxis)));
            // A normal parallel to the axis leaves nothing after projection, so the same reference
            // choice as forComponent supplies X.
            if (!finite(xAxis) || xAxis.lengthSqr() < 1.0E-12D) {
                Vec3 reference = Math.abs(yAxis.y) < 0.875D
                        ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
                xAxis = reference.subtract(yAxis.scale(reference.dot(yAxis)));
            }
            xAxis = unit(xAxis, new Vec3(1.0D, 0.0D, 0.0D));
            Vec3 zAxis = unit(xAxis.cross(yAxis), new Vec3(0.0D, 0.0D, 1.0D));
            xAxis = unit(yAxis.cross(zAxis), xAxis);
            return new CutFrame(origin, xAxis, yAxis, zAxis);
        }

        private static boolean finite(Vec3 value) {
            return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                    && Double.isFinite(value.z);
        }

        private static Vec3 unit(Vec3 value, Vec3 fallback) {
            // Non-finite or nearly zero vectors, with squared length below 1e-20, are replaced by
            // the fallback instead of being normalized.
            return !finite(value) || value.lengthSqr() < 1.0E-20D ? fallback : value.normalize();
        }
    }

    private record FallingRenderMesh(long revision, long epoch, String meshKey, long sourceSignature,
            ResourceLocation atlasTexture, float sectionFrom, boolean hasTop, float topY,
            List<BakedModelMeshExtractor.Tri> body, List<BakedModelMeshExtractor.Tri> bottomCap,
            List<BakedModelMeshExtractor.Tri> topCap, List<BakedModelMeshExtractor.Tri> leaves,
            int[] componentIntervals, FallingGeometryKey descriptorKey) {}

    private static final class FallingGeometryKey {
        /**
         * Value key for falling geometry. Floats are stored as bits, component arrays are made
         * canonical and intervals normalized, so equivalent states compare equal; the hash is
         * computed once at construction.
         */
        private final String meshKey;
        private final long meshSignature;
        private final int root;
        private final int sectionFromBits;
        private final boolean hasTop;
        private final int topBits;
        private final int[] removed;
        private final int[] included;
        private final int[] intervals;
        private final AxeNotchKey notch;
        private final int hash;

        private FallingGeometryKey(String meshKey, long meshSignature, int root,
                                  float sectionFrom, boolean hasTop, float topY,
                                  int[] removed, @Nullable int[] included, int[] intervals,
                                  @Nullable AxeNotchKey notch) {
            this.meshKey = meshKey == null ? "" : meshKey;
            this.meshSignature = meshSignature;
            this.root = root;
            this.sectionFromBits = Float.floatToIntBits(sectionFrom);
            this.hasTop = hasTop;
            this.topBits = Float.floatToIntBits(topY);
            this.removed = canonicalComponents(removed);
            // Null and empty explicit lists stay distinct, since null means inclusion by
            // attachment height.
            this.included = included == null ? null : canonicalComponents(included);
            this.intervals = TreeComponentFragments.normalizeEncoded(intervals);
            this.notch = notch;
            int value = this.meshKey.hashCode();
            value = 31 * value + Long.hashCode(meshSignature);
            value = 31 * value + root;
            value = 31 * value + sectionFromBits;
            value = 31 * value + Boolean.hashCode(hasTop);
            value = 31 * value + topBits;
            value = 31 * value + Arrays.hashCode(this.removed);
            value = 31 * value + Arrays.hashCode(this.included);
            value = 31 * value + Arrays.hashCode(this.intervals);
            value = 31 * value + Objects.hashCode(notch);
            hash = value;
        }

        private static int[] canonicalComponents(@Nullable int[] values) {
            // Sorted, distinct, non-negative ids make the same set in any order produce one key.
            if (values == null || values.length == 0) return new int[0];
            return Arrays.stream(values).filter(value -> value >= 0)
                    .distinct().sorted().toArray();
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof FallingGeometryKey other)) return false;
            return meshSignature == other.meshSignature && root == other.root
                    && sectionFromBits == other.sectionFromBits && hasTop == other.hasTop
                    && topBits == other.topBits && meshKey.equals(other.meshKey)
                    && Arrays.equals(removed, other.removed)
                    && Arrays.equals(included, other.included)
                    && Arrays.equals(intervals, other.intervals)
                    && Objects.equals(notch, other.notch);
        }
    }

    private record AxeNotchKey(int face, int hitX, int hitY, int hitZ, int normalX,
                               int normalY, int normalZ, int axisX, int axisY, int axisZ,
                               int component, long meshSignature, int progress, int depth) {
        @Nullable
        private static AxeNotchKey from(@Nullable AxeChoppedBlockEntity.Notch notch) {
            if (notch == null) return null;
            return new AxeNotchKey(notch.face == null ? -1 : notch.face.ordinal(),
                    Float.floatToIntBits(notch.hitX), Float.floatToIntBits(notch.hitY),
                    Float.floatToIntBits(notch.hitZ), Float.floatToIntBits(notch.normalX),
                    Float.floatToIntBits(notch.normalY), Float.floatToIntBits(notch.normalZ),
                    Float.floatToIntBits(notch.axisX), Float.floatToIntBits(notch.axisY),
                    Float.floatToIntBits(notch.axisZ), notch.componentId,
                    notch.meshSignature, notch.ringProgress,
                    Float.floatToIntBits(notch.currentDepth));
        }
    }

    private record ComponentFragmentRender(List<BakedModelMeshExtractor.Tri> body,
            List<BakedModelMeshExtractor.Tri> bottomCap, List<BakedModelMeshExtractor.Tri> topCap,
            String cacheKey) {}

    private static final class TriangleBits {
        /** Bits stored for missing array entries. */
        private static final int MISSING = 2143289345;
        /**
         * Three corners of position (3), UV (2) and normal (3) give 24 ints.
         */
        private final int[] values = new int[24];
        private final int hash;

        private TriangleBits(BakedModelMeshExtractor.Tri triangle) {
            int offset = 0;
            offset = append(values, offset, triangle.p1, 3);
            offset = append(values, offset, triangle.uv1, 2);
            offset = append(values, offset, triangle.n1, 3);
            offset = append(values, offset, triangle.p2, 3);
            offset = append(values, offset, triangle.uv2, 2);
            offset = append(values, offset, triangle.n2, 3);
            offset = append(values, offset, triangle.p3, 3);
            offset = append(values, offset, triangle.uv3, 2);
            append(values, offset, triangle.n3, 3);
            hash = Arrays.hashCode(values);
        }

        private static int append(int[] target, int offset, @Nullable float[] source, int count) {
            // Missing arrays or entries write the MISSING bits, so a triangle with no normals
            // still gets a full, comparable key.
            for (int i = 0; i < count; i++) {
                target[offset++] = source != null && i < source.length
                        ? Float.floatToIntBits(source[i]) : MISSING;
            }
            return offset;
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            return other instanceof TriangleBits key && Arrays.equals(values, key.values);
        }
    }

    private static final class MeshData {
        /**
         * Immutable result of loading one OBJ mesh: packed arrays, cut-face UV region, a bark-only
         * BVH, and bark and leaf triangles split by component. geometrySignature comes from the
         * component layout and is what stored topology is checked against.
         */
        private final Object sourceMesh;
        private final String resolvedKey;
        private final String cacheKey;
        private final ResourceLocation atlasTexture;
        private final float[] vertices;
        private final int[] indices;
        private final int barkIndexCount;
        private final float capU0; private final float capV0; private final float capScaleU; private final float capScaleV;
        private final TriangleBvh bvh;
        private final List<BakedModelMeshExtractor.Tri> barkTriangles;
        private final ObjMeshComponents.Layout componentLayout;
        private final List<List<BakedModelMeshExtractor.Tri>> componentTriangles;
        private final List<BakedModelMeshExtractor.Tri> unassignedBarkTriangles;
        private final List<BakedModelMeshExtractor.Tri> allLeafTriangles;
        private final List<List<BakedModelMeshExtractor.Tri>> componentLeafTriangles;
        private final List<BakedModelMeshExtractor.Tri> unassignedLeafTriangles;
        private final float[] componentAttachmentY;
        private final long geometrySignature;

        private MeshData(Object sourceMesh, String resolvedKey, String cacheKey, ResourceLocation atlasTexture,
                         float[] vertices, int[] indices, int barkIndexCount,
                         float capU0, float capV0, float capScaleU, float capScaleV) {
            this.sourceMesh = sourceMesh;
            this.resolvedKey = resolvedKey == null ? "" : resolvedKey;
            this.cacheKey = cacheKey; this.atlasTexture = atlasTexture; this.vertices = vertices; this.indices = indices;
            // The bark count is clamped to the index array and rounded down to whole triangles,
            // e.g. 100 with 120 indices gives 99 and 130 gives 120.
            int safeBarkIndexCount = Math.max(0, Math.min(barkIndexCount, indices.length));
            this.barkIndexCount = safeBarkIndexCount - safeBarkIndexCount % 3;
            this.capU0 = capU0; this.capV0 = capV0; this.capScaleU = capScaleU; this.capScaleV = capScaleV;
            // Only bark triangles go into the BVH, so leaves never block axe raycasts.
            this.bvh = new TriangleBvh(vertices, indices, this.barkIndexCount / 3);
            SeparatedTriangles separated = VrrwTreeClientCompat.separateTriangles(
                    vertices, indices, this.barkIndexCount);
            this.barkTriangles = separated.bark;
            this.componentLayout = separated.layout;
            this.componentTriangles = separated.components;
            this.unassignedBarkTriangles = separated.unassignedBark;
            this.allLeafTriangles = separated.allLeaves;
            this.componentLeafTriangles = separated.componentLeaves;
            this.unassignedLeafTriangles = separated.unassignedLeaves;
            this.componentAttachmentY = separated.componentAttachmentY.clone();
            this.geometrySignature = componentLayout.geometrySignature();
        }
    }

    private record HistoricalMeshKey(String resolvedKey, long signature) {
        private HistoricalMeshKey { resolvedKey = resolvedKey == null ? "" : resolvedKey; }
    }

    private record HistoricalAliasKey(String requestKey, long signature) {
        private HistoricalAliasKey { requestKey = requestKey == null ? "" : requestKey; }
    }

    private static final class HistoricalSource {
        private final Object sourceMesh;
        private final int rootComponent;
        private final int barkIndexCount;
        private final int leafIndexCount;
        private final long sourceBytes;
        private final long sourceTriangles;
        /**
         * Epoch whose remap was last claimed; a matching value means remapped is final for that
         * epoch, even if null.
         */
        private long remapEpoch = Long.MIN_VALUE;
        private MeshData remapped;
        private long remappedBytes;
        private long remappedTriangles;

        private HistoricalSource(Object sourceMesh, int rootComponent, int barkIndexCount,
                                 int leafIndexCount, long sourceBytes, long sourceTriangles) {
            this.sourceMesh = sourceMesh;
            this.rootComponent = rootComponent;
            this.barkIndexCount = barkIndexCount;
            this.leafIndexCount = leafIndexCount;
            this.sourceBytes = Math.max(0L, sourceBytes);
            this.sourceTriangles = Math.max(0L, sourceTriangles);
        }
    }

    private record ChoppedRenderMesh(long revision, long epoch, String meshKey,
                                     long sourceSignature,
                                     List<BakedModelMeshExtractor.Tri> bark,
                                     List<List<BakedModelMeshExtractor.Tri>> components,
                                     List<BakedModelMeshExtractor.Tri> leaves) {}

    /**
     * Cache key for a collision shell: owner, mesh identity, owner revision,
     * epoch, kind (0 standing, 1 chopped, 2 stump) and component id, or -1 for
     * a whole stump.
     */
    private record CollisionShellGeometryKey(@Nullable Object owner, String meshKey, long meshSignature,
                                             long ownerRevision, long geometryEpoch,
                                             int kind, int component) {
        @Nullable @Override public Object owner() { return owner; }
    }

    private record StumpRenderMesh(long revision, long epoch, String meshKey, long sourceSignature,
                                   List<BakedModelMeshExtractor.Tri> bark,
                                   List<BakedModelMeshExtractor.Tri> leaves) {}

    private static boolean validVertex(int offset, float[] vertices) {
        // A vertex needs five floats from its offset, so offset + 4 must be inside the array.
        return offset >= 0 && offset + 4 < vertices.length;
    }

    private static float[] pos(float[] vertices, int offset) {
        return new float[] {vertices[offset], vertices[offset + 1], vertices[offset + 2]};
    }

    private static float[] uv(float[] vertices, int offset) {
        return new float[] {vertices[offset + 3], vertices[offset + 4]};
    }

    private static float[] normal(float[] a, float[] b, float[] c) {
        // Unit normal from the cross product of the two edges from a; a length under 1e-6 (a
        // degenerate triangle) returns straight up.
        float ux = b[0] - a[0]; float uy = b[1] - a[1]; float uz = b[2] - a[2];
        float vx = c[0] - a[0]; float vy = c[1] - a[1]; float vz = c[2] - a[2];
        float nx = uy * vz - uz * vy; float ny = uz * vx - ux * vz; float nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0E-6F) return new float[] {0.0F, 1.0F, 0.0F};
        return new float[] {nx / length, ny / length, nz / length};
    }

    private static final class MutableHit {
        /**
         * Nearest hit so far; t shrinks as closer triangles are found, which lets intersectNode
         * prune boxes beyond it.
         */
        private double t; private int triangle = -1; private float nx; private float ny; private float nz;
        private MutableHit(double t) { this.t = t; }
    }

    private record BvhHit(double t, float nx, float ny, float nz, int triangle) {}

    private static final class Node {
        /**
         * Bounds start inverted so the first include sets them; leaves have null children and
         * cover order[start, start + count).
         */
        private float minX = Float.POSITIVE_INFINITY; private float minY = Float.POSITIVE_INFINITY; private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY; private float maxY = Float.NEGATIVE_INFINITY; private float maxZ = Float.NEGATIVE_INFINITY;
        private Node left; private Node right; private int start; private int count;
        private void include(float x, float y, float z) {
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
    }

    private static final class TriangleBvh {
        /**
         * Bounding-volume hierarchy over bark triangles in mesh space. Nodes split at the median
         * centroid along their longest axis until a node holds at most 8 triangles; order[] is
         * permuted during building so each node covers a contiguous range.
         */
        private static final int LEAF_TRIANGLES = 8;
        private final float[] vertices;
        private final int[] indices;
        private final int[] order;
        private final Node root;

        private TriangleBvh(float[] vertices, int[] indices, int triangleCount) {
            this.vertices = vertices; this.indices = indices; this.order = new int[Math.max(0, triangleCount)];
            for (int i = 0; i < order.length; i++) order[i] = i;
            this.root = order.length == 0 ? null : build(0, order.length);
        }

        @Nullable private BvhHit intersect(Vec3 origin, Vec3 direction, double maximumT,
                                           ObjMeshComponents.Layout components,
                                           TreeRef tree) {
            if (root == null) return null;
            // Hits beyond t = 1, the end of the segment, or beyond the current best are never
            // reported.
            MutableHit hit = new MutableHit(Math.min(1.0D, maximumT)); intersectNode(root, origin, direction, hit, components, tree);
            return hit.triangle < 0 ? null : new BvhHit(hit.t, hit.nx, hit.ny, hit.nz, hit.triangle);
        }

        private void intersectNode(Node node, Vec3 origin, Vec3 direction, MutableHit hit,
                                   ObjMeshComponents.Layout components, TreeRef tree) {
            if (!intersectsBox(node, origin, direction, hit.t)) return;
            if (node.left == null) {
                // Leaf: tests each triangle and keeps the nearest hit that acceptsStandingTriangle
                // allows, so removed or out-of-interval bark does not stop the ray.
                for (int i = node.start; i < node.start + node.count; i++) {
                    int triangle = order[i];
                    double t = intersectTriangle(triangle, origin, direction);
                    if (t < 0.0D || t >= hit.t) continue;
                    Vec3 localHit = origin.add(direction.scale(t));
                    if (!VrrwTreeClientCompat.acceptsStandingTriangle(
                            components, triangle, localHit, tree)) continue;
                    hit.t = t; hit.triangle = triangle; setNormal(triangle, hit);
                }
                return;
            }
            // Both children are visited; the shrinking hit.t makes the box test skip subtrees that
            // cannot be nearer.
            intersectNode(node.left, origin, direction, hit, components, tree);
            intersectNode(node.right, origin, direction, hit, components, tree);
        }

        private Node build(int start, int end) {
            Node node = bounds(start, end); int count = end - start;
            if (count <= LEAF_TRIANGLES) { node.start = start; node.count = count; return node; }
            float dx = node.maxX - node.minX; float dy = node.maxY - node.minY; float dz = node.maxZ - node.minZ;
            // Splits on the longest extent, with ties favoring X, then Y.
            int axis = dx >= dy && dx >= dz ? 0 : dy >= dz ? 1 : 2;
            // Quicksort on centroids along the chosen axis, then a median split, e.g. 20 triangles
            // from 0 give children [0, 10) and [10, 20).
            sort(start, end - 1, axis); int middle = (start + end) >>> 1;
            node.left = build(start, middle); node.right = build(middle, end); return node;
        }

        private Node bounds(int start, int end) {
            Node node = new Node();
            for (int i = start; i < end; i++) {
                int triangle = order[i] * 3;
                for (int corner = 0; corner < 3; corner++) {
                    int offset = indices[triangle + corner] * 5;
                    if (validVertex(offset, vertices)) node.include(vertices[offset], vertices[offset + 1], vertices[offset + 2]);
                }
            }
            return node;
        }

        private void sort(int low, int high, int axis) {
            // Hoare-style in-place quicksort over the order[] range [low, high], inclusive,
            // comparing triangle centroids on one axis.
            int i = low, j = high; float pivot = centroid(order[(low + high) >>> 1], axis);
            while (i <= j) {
                while (centroid(order[i], axis) < pivot) i++;
                while (centroid(order[j], axis) > pivot) j--;
                if (i <= j) { int swap = order[i]; order[i] = order[j]; order[j] = swap; i++; j--; }
            }
            if (low < j) sort(low, j, axis); if (i < high) sort(i, high, axis);
        }

        private float centroid(int triangle, int axis) {
            int index = triangle * 3; int a = indices[index] * 5 + axis; int b = indices[index + 1] * 5 + axis; int c = indices[index + 2] * 5 + axis;
            return (vertices[a] + vertices[b] + vertices[c]) / 3.0F;
        }

        private double intersectTriangle(int triangle, Vec3 origin, Vec3 direction) {
            // Möller–Trumbore ray-triangle test: returns the segment parameter t of the hit, or -1
            // when the ray is parallel (determinant under 1e-10) or the barycentric coordinates
            // fall outside the triangle.
            int index = triangle * 3; int a = indices[index] * 5; int b = indices[index + 1] * 5; int c = indices[index + 2] * 5;
            double ax = vertices[a]; double ay = vertices[a + 1]; double az = vertices[a + 2];
            double e1x = vertices[b] - ax; double e1y = vertices[b + 1] - ay; double e1z = vertices[b + 2] - az;
            double e2x = vertices[c] - ax; double e2y = vertices[c + 1] - ay; double e2z = vertices[c + 2] - az;
            double hx = direction.y * e2z - direction.z * e2y; double hy = direction.z * e2x - direction.x * e2z; double hz = direction.x * e2y - direction.y * e2x;
            double determinant = e1x * hx + e1y * hy + e1z * hz; if (Math.abs(determinant) < 1.0E-10D) return -1.0D;
            double inverse = 1.0D / determinant; double sx = origin.x - ax; double sy = origin.y - ay; double sz = origin.z - az;
            double u = inverse * (sx * hx + sy * hy + sz * hz); if (u < 0.0D || u > 1.0D) return -1.0D;
            double qx = sy * e1z - sz * e1y; double qy = sz * e1x - sx * e1z; double qz = sx * e1y - sy * e1x;
            double v = inverse * (direction.x * qx + direction.y * qy + direction.z * qz); if (v < 0.0D || u + v > 1.0D) return -1.0D;
            // Because direction spans the whole segment, only t in [0, 1] lies between origin and
            // end.
            double t = inverse * (e2x * qx + e2y * qy + e2z * qz); return t >= 0.0D && t <= 1.0D ? t : -1.0D;
        }

        private void setNormal(int triangle, MutableHit hit) {
            int index = triangle * 3; int a = indices[index] * 5; int b = indices[index + 1] * 5; int c = indices[index + 2] * 5;
            float[] n = VrrwTreeClientCompat.normal(new float[] {vertices[a], vertices[a + 1], vertices[a + 2]},
                    new float[] {vertices[b], vertices[b + 1], vertices[b + 2]}, new float[] {vertices[c], vertices[c + 1], vertices[c + 2]});
            hit.nx = n[0]; hit.ny = n[1]; hit.nz = n[2];
        }

        private static boolean intersectsBox(Node node, Vec3 origin, Vec3 direction, double maximumT) {
            return VrrwTreeClientCompat.intersectsBox(origin, direction, maximumT,
                    node.minX, node.minY, node.minZ, node.maxX, node.maxY, node.maxZ);
        }
    }
}
