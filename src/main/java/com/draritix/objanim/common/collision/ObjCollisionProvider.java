/*
 * Keeps collision for plain OBJ blocks, standing trees and cut stumps registered in
 * ObjCollisionSpatialIndex, each under an owner that pairs a provider ID with a block position.
 * Registering calls first store a sanitized per-level descriptor and then register from it.
 * resetStandingTrees and reconfigurePlainBlocks can therefore replay every stored descriptor when
 * the tree mode or prop profiles change. Physical, selectable and tool roles come from
 * CollisionSettings at registration time. Chunk and level unload events drop both the index
 * entries and the stored descriptors. Each per-level map is a WeakHashMap guarded by synchronizing
 * on the map itself, and index registration runs outside those locks.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.tree.TreeComponentFragments;
import com.draritix.objanim.common.tree.TreeTopologyBindingPolicy;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Provider facade used by gameplay systems to feed collision into ObjAnim's spatial index.
 *
 * <p>The gameplay system discovers a concrete OBJ model. This facade loads the cached collision
 * mesh, constructs the pose and registers it under a stable owner. Integration code passes
 * plain scalar data through these static methods.</p>
 */
@SuppressWarnings("unused") @EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class ObjCollisionProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Looked up reflectively by updateVrrwExternalTreeSuppression. If the class or its method
     * cannot be found, suppression updates are skipped and nothing else changes.
     */
    private static final String VRRW_COLLISION_BRIDGE =
            "net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge";

    /** Provider ID for plain OBJ blocks. */
    public static final String PLAIN_BLOCK_PROVIDER = "objanim:plain_block";
    /** Provider ID for standing VRRW trees. */
    public static final String VRRW_TREE_PROVIDER = "vrrw_trees_and_landscape:standing_tree";
    /** Proxy collision registered beside the exact tree in Proxy mode. */
    public static final String VRRW_TREE_PROXY_PROVIDER = "vrrw_trees_and_landscape:standing_tree_proxy";
    /** Provider ID for cut tree stumps. */
    public static final String CUT_STUMP_PROVIDER = "objanim:cut_stump";

    /**
     * Per-level yaw of each standing-tree root, keyed by BlockPos.asLong, with a chunk index so
     * removeChunk can drop them. WeakHashMap does not keep an unused Level alive and is not
     * thread-safe, so every access synchronizes on this map.
     */
    private static final Map<Level, StandingTreeTransforms> STANDING_TREE_TRANSFORMS =
            new WeakHashMap<>();
    /**
     * Persisted standing-tree descriptors per level, kept so resetStandingTrees and the component
     * update methods can rebuild a tree's registration from stored fields.
     */
    private static final Map<Level, PersistedStandingTrees> PERSISTED_STANDING_TREES =
            new WeakHashMap<>();
    /**
     * Cut-stump descriptors per level, laid out like the standing-tree map and replayed by
     * resetStandingTrees.
     */
    private static final Map<Level, PersistedCutStumps> PERSISTED_CUT_STUMPS = new WeakHashMap<>();
    /** Plain block descriptors per level, kept so they can be re-registered on reconfiguration. */
    private static final Map<Level, PlainBlockDescriptors> PLAIN_BLOCK_DESCRIPTORS =
            new WeakHashMap<>();
    // Lazily resolved hook of the optional VRRW bridge.
    private static volatile Method vrrwExternalSuppressionHook;
    /**
     * Set in a finally block once lookup has been tried, whether or not it succeeded, so a missing
     * bridge class is looked up only once.
     */
    private static volatile boolean vrrwExternalSuppressionHookResolved;
    /**
     * Keeps a failing bridge call from logging a warning more than once.
     */
    private static volatile boolean vrrwExternalSuppressionFailureLogged;

    /**
     * Holds only static state and is never instantiated.
     */
    private ObjCollisionProvider() {
    }

    /** Key combining tree mode, exact selection and detailed entity collision. */
    public static int standingTreeConfigurationKey() {
        // Reads the three settings and packs them into one int. For example, PROXY with exact
        // selection and detailed entities gives 0b011 | 4 | 8 = 15.
        return standingTreeConfigurationKey(CollisionSettings.treeMode(),
                CollisionSettings.exactTreeSelectionRaycast(),
                CollisionSettings.entitiesDetailed());
    }

    /** Returns the plain OBJ collision configuration revision. */
    public static long plainBlockConfigurationRevision() {
        return CollisionSettings.plainBlockConfigurationRevision();
    }

    /** Bits 0-1 encode the tree mode, bit 2 exact selection. */
    static int standingTreeConfigurationKey(CollisionSettings.TreeMode mode,
            boolean exactSelection) {
        // A null mode is treated as PROXY. Each mode sets different low bits (PROXY 3, OFF 1,
        // OBJ_BVH 2), so no mode encodes as zero and every mode is told apart.
        final int proxyPolicy = switch (mode == null ? CollisionSettings.TreeMode.PROXY : mode) {
            case PROXY -> 0b011;
            case OFF -> 0b001;
            case OBJ_BVH -> 0b010;
        };
        // Exact selection sets bit 2. For example, OBJ_BVH with exact selection gives 0b010 | 4 =
        // 6.
        return proxyPolicy | (exactSelection ? 4 : 0);
    }

    /** Adds bit 3 for detailed entity collision. */
    static int standingTreeConfigurationKey(CollisionSettings.TreeMode mode,
            boolean exactSelection, boolean entitiesDetailed) {
        // Detailed entity collision adds bit 3 on top of the three-bit key, so OFF with both flags
        // gives 1 | 4 | 8 = 13.
        return standingTreeConfigurationKey(mode, exactSelection)
                | (entitiesDetailed ? 8 : 0);
    }

    /**
     * The four owner factories differ only in provider ID, so a tree, its proxy and a stump at the
     * same root are separate registrations in the index.
     */
    public static ObjCollisionSpatialIndex.ExternalOwner plainBlockOwner(BlockPos pos) {
        return new ObjCollisionSpatialIndex.ExternalOwner(PLAIN_BLOCK_PROVIDER, pos);
    }

    public static ObjCollisionSpatialIndex.ExternalOwner standingTreeOwner(BlockPos root) {
        return new ObjCollisionSpatialIndex.ExternalOwner(VRRW_TREE_PROVIDER, root);
    }

    public static ObjCollisionSpatialIndex.ExternalOwner standingTreeProxyOwner(BlockPos root) {
        return new ObjCollisionSpatialIndex.ExternalOwner(VRRW_TREE_PROXY_PROVIDER, root);
    }

    public static ObjCollisionSpatialIndex.ExternalOwner cutStumpOwner(BlockPos root) {
        return new ObjCollisionSpatialIndex.ExternalOwner(CUT_STUMP_PROVIDER, root);
    }

    /** Loads the static OBJ collision meshes for the given keys. */
    public static int prewarmPlainBlockMeshes(String[] concreteObjResourceKeys) {
        // Plain blocks load the FULL_STATIC profile and build no proxy mesh.
        return prewarmMeshes(concreteObjResourceKeys,
                ObjCollisionProfile.FULL_STATIC, "plain static OBJ", false);
    }

    /** Loads standing-tree meshes and builds their tree-proxy meshes. */
    public static int prewarmStandingTreeMeshes(String[] concreteObjResourceKeys) {
        // Tree meshes use the TREE_TRUNK_STATIC profile, and a proxy mesh is also built for each
        // one that loads non-empty.
        return prewarmMeshes(concreteObjResourceKeys,
                ObjCollisionProfile.TREE_TRUNK_STATIC, "standing-tree bark", true);
    }

    /**
     * Returns how many distinct canonical keys produced a non-empty mesh and logs counts and
     * elapsed time. Keys whose mesh is null or empty count toward the logged total but not toward
     * the result.
     */
    private static int prewarmMeshes(String[] resourceKeys,
            ObjCollisionProfile profile, String label, boolean prewarmTreeProxy) {
        // Null or empty input returns 0 without loading or logging.
        if (resourceKeys == null || resourceKeys.length == 0) return 0;
        // Dedupe, sort and cap the keys before loading.
        final TreeSet<String> sorted = new TreeSet<>();
        for (final String resourceKey : resourceKeys) {
            final String canonical = ObjCollisionMeshCache.canonicalKey(resourceKey);
            if (!canonical.isEmpty()) sorted.add(canonical);
            if (sorted.size() > 128) sorted.pollLast();
        }
        final long started = System.nanoTime();
        int ready = 0;
        int triangles = 0;
        // Iterates in sorted order, so load order and the logged totals do not depend on the order
        // of the input array.
        for (final String resourceKey : sorted) {
            final ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(resourceKey, profile);
            if (mesh != null && !mesh.isEmpty()) {
                if (prewarmTreeProxy) TreeProxyCollisionMesh.getOrBuild(mesh);
                ready++;
                triangles += mesh.triangleCount();
            }
        }
        // Integer division of nanoseconds gives whole milliseconds, so a 1.9 ms prewarm logs as 1.
        final long millis = (System.nanoTime() - started) / 1_000_000L;
        LOGGER.info("Prewarmed {} shared {} BVHs: {}/{} ready, {} triangles, {} ms",
                label, profile.serializedName(), ready, sorted.size(), triangles, millis);
        return ready;
    }

    /** Registers the block at pos using its registry id and the given model key. */
    public static boolean registerBlock(Level level, BlockPos pos, String registryOrModelKey) {
        // Uses the registry ID of the block currently placed at pos. If the registry gives no key,
        // the string "minecraft:air" is passed instead, with both rotations zero.
        if (level == null || pos == null) return false;
        final ResourceLocation key = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return registerBlockState(level, pos, key == null ? "minecraft:air" : key.toString(),
                registryOrModelKey, 0.0F, 0.0F);
    }

    /** Remembers a plain OBJ block descriptor and registers it; invalid input removes the block. */
    public static boolean registerBlockState(Level level, BlockPos ownerPos, String registryBlockId,
            String concreteObjResourceKey, float rotationXDegrees, float rotationYDegrees) {
        // Any missing or blank argument also removes the stored descriptor and handle at that
        // position, when level and position are present. A bad update therefore clears the old
        // collision instead of leaving it registered.
        if (level == null || ownerPos == null || registryBlockId == null
                || registryBlockId.isBlank() || concreteObjResourceKey == null
                || concreteObjResourceKey.isBlank()) {
            if (level != null && ownerPos != null) removeBlock(level, ownerPos);
            return false;
        }
        // Stores an immutable copy so later changes to a mutable BlockPos passed by the caller
        // cannot move the stored descriptor.
        final BlockPos stablePos = ownerPos.immutable();
        // IDs are trimmed, and non-finite angles become 0 through finiteAngle. A NaN X rotation is
        // stored as 0.0F.
        final PlainBlockDescriptor descriptor = new PlainBlockDescriptor(stablePos,
                registryBlockId.trim(), concreteObjResourceKey.trim(),
                finiteAngle(rotationXDegrees), finiteAngle(rotationYDegrees));
        // The descriptor is stored before registering, so it is kept even when the current profile
        // gives no roles. A later reconfigurePlainBlocks can then register it under new settings.
        rememberPlainBlock(level, descriptor);
        return registerPlainBlockNow(level, descriptor);
    }

    /**
     * Registers directly with an explicit profile and stores no descriptor. Blocks registered this
     * way are not replayed by reconfigurePlainBlocks and are not counted by plainBlockCount.
     */
    public static boolean registerBlock(Level level, BlockPos pos, String registryOrModelKey,
            ObjCollisionProfile profile, boolean exactSelection) {
        // With no physical or selectable role, an existing registration at pos is removed and
        // false is returned.
        final RegistrationRoles roles = plainBlockRoles(profile, exactSelection);
        if (!roles.any()) {
            remove(level, plainBlockOwner(pos));
            return false;
        }
        // A null profile falls back to VANILLA_FALLBACK. Only TREE_TRUNK_STATIC keeps its own
        // mesh; every other profile, including the fallback, loads the FULL_STATIC mesh.
        final ObjCollisionProfile safe = profile == null
                ? ObjCollisionProfile.VANILLA_FALLBACK : profile;
        // Tree trunk profiles keep their own mesh; everything else loads the full static mesh.
        final ObjCollisionProfile meshProfile = safe == ObjCollisionProfile.TREE_TRUNK_STATIC
                ? safe : ObjCollisionProfile.FULL_STATIC;
        final ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(registryOrModelKey, meshProfile);
        // This path always places the block unrotated.
        final ObjCollisionInstance instance = ObjCollisionInstance.blockState(mesh,
                pos.getX(), pos.getY(), pos.getZ(), 0.0, 0.0);
        // Uses the five-argument register, which passes no tool role.
        return ObjCollisionSpatialIndex.register(level, plainBlockOwner(pos), instance,
                roles.physical, roles.selectable);
    }

    /**
     * Registers one stored descriptor under the current prop profile for its block ID. It is
     * shared by registerBlockState and reconfigurePlainBlocks.
     */
    private static boolean registerPlainBlockNow(Level level, PlainBlockDescriptor descriptor) {
        // staticPlainBlockRoles passes false for selection, so roles.any() here is the same as the
        // profile's physical role.
        final RegistrationRoles roles = staticPlainBlockRoles(
                CollisionSettings.propsProfileFor(descriptor.blockId));
        boolean registered = false;
        if (roles.any()) {
            final ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(
                    descriptor.modelId, ObjCollisionProfile.FULL_STATIC);
            final ObjCollisionInstance instance = ObjCollisionInstance.blockState(mesh,
                    descriptor.ownerPos.getX(), descriptor.ownerPos.getY(),
                    descriptor.ownerPos.getZ(), descriptor.rotationXDegrees,
                    descriptor.rotationYDegrees);
            registered = ObjCollisionSpatialIndex.register(level, plainBlockOwner(descriptor.ownerPos),
                    instance, roles.physical, roles.selectable);
        } else {
            // A profile without roles removes any earlier registration, so reconfiguring to a
            // non-detailed profile drops blocks that were physical before.
            ObjCollisionSpatialIndex.remove(level, plainBlockOwner(descriptor.ownerPos));
        }
        // Records the outcome for plainBlockHandleCount. markHandle ignores positions with no
        // stored descriptor.
        markPlainBlockHandle(level, descriptor.ownerPos, registered);
        return registered;
    }

    static RegistrationRoles plainBlockRoles(ObjCollisionProfile profile, boolean exactSelection) {
        // Physical comes from profile.usesDetailedBindPose() after mapping null to
        // VANILLA_FALLBACK; selectable is the flag as given.
        final ObjCollisionProfile safe = profile == null
                ? ObjCollisionProfile.VANILLA_FALLBACK : profile;
        return new RegistrationRoles(safe.usesDetailedBindPose(), exactSelection);
    }

    static RegistrationRoles staticPlainBlockRoles(ObjCollisionProfile profile) {
        return plainBlockRoles(profile, false);
    }

    /**
     * NaN and both infinities map to 0.0F; finite angles pass through unchanged.
     */
    private static float finiteAngle(float degrees) {
        return Float.isFinite(degrees) ? degrees : 0.0F;
    }

    /** Registers an already-posed standing-tree instance. */
    public static boolean registerStandingTree(Level level, BlockPos root, ObjCollisionInstance instance,
            boolean bezierOrProcedural) {
        // Registers an instance the caller has already posed. The yaw is read from the instance
        // and stored for standingTreeYawRadians.
        if (level == null || root == null) return false;
        // The yaw is stored before the mesh check, so it is still reported when no handle is
        // registered, except when the instance is null, in which case it is forgotten below.
        if (instance != null) rememberStandingTreeYaw(level, root, (float) instance.treeYawRadians());
        final boolean meshRequired = requiresStandingTreeMesh(
                CollisionSettings.treeMode(), CollisionSettings.exactTreeSelectionRaycast(),
                bezierOrProcedural);
        // In either failure case both the exact and proxy handles are removed, so no stale tree
        // collision stays at this root.
        if (!meshRequired || instance == null) {
            removeStandingTreeHandles(level, root);
            if (instance == null) forgetStandingTreeYaw(level, root);
            return false;
        }
        // Passes tool=true, so the exact handle stays as a tool target even when neither physical
        // nor selectable applies.
        return registerStandingTreeRoles(level, root, instance, bezierOrProcedural, true);
    }

    public static boolean registerStandingTree(Level level, BlockPos root, String modelPath,
            double originX, double originY, double originZ, double scale,
            double rotationY, ObjCollisionInstance.CoordinateSpace coordinateSpace,
            boolean bezierOrProcedural) {
        if (level == null || root == null) return false;
        // The yaw is remembered even when no mesh is registered.
        final double safeRotationY = Double.isFinite(rotationY) ? rotationY : 0.0;
        rememberStandingTreeYaw(level, root, (float) Math.toRadians(safeRotationY));
        final var mode = CollisionSettings.treeMode();
        final boolean selectable = CollisionSettings.exactTreeSelectionRaycast();
        // When no mesh is needed, both handles are removed but the yaw remembered above stays.
        if (!requiresStandingTreeMesh(mode, selectable, bezierOrProcedural)) {
            removeStandingTreeHandles(level, root);
            return false;
        }
        final ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(
                modelPath, ObjCollisionProfile.TREE_TRUNK_STATIC);
        // Builds the posed instance with pitch and roll 0. If it comes back null, the handles are
        // removed and false is returned, while the remembered yaw is kept.
        final ObjCollisionInstance instance = ObjCollisionInstance.transformed(mesh, originX,
                originY, originZ, scale, safeRotationY, 0.0, 0.0, coordinateSpace);
        if (instance == null) {
            removeStandingTreeHandles(level, root);
            return false;
        }
        return registerStandingTreeRoles(level, root, instance, bezierOrProcedural, true);
    }

    /** Registers the exact and proxy tree handles according to the tree mode. */
    private static boolean registerStandingTreeRoles(Level level, BlockPos root,
            ObjCollisionInstance exactInstance, boolean bezierOrProcedural, boolean tool) {
        if (level == null || root == null) return false;
        final var exactOwner = standingTreeOwner(root);
        final var proxyOwner = standingTreeProxyOwner(root);
        // A missing instance or a procedural tree removes both handles, so switching a tree to
        // procedural clears earlier collision.
        if (exactInstance == null || bezierOrProcedural) {
            ObjCollisionSpatialIndex.remove(level, exactOwner);
            ObjCollisionSpatialIndex.remove(level, proxyOwner);
            return false;
        }

        final var mode = CollisionSettings.treeMode();
        final boolean exactPhysical = mode == CollisionSettings.TreeMode.OBJ_BVH;
        final boolean exactSelectable = CollisionSettings.exactTreeSelectionRaycast();
        boolean exactRegistered;
        // Every caller in this class passes tool=true, so the exact handle is registered in every
        // mode.
        if (exactPhysical || exactSelectable || tool) {
            exactRegistered = registerPreservingIdentity(level, exactOwner, exactInstance,
                    exactPhysical, exactSelectable, tool);
        } else {
            ObjCollisionSpatialIndex.remove(level, exactOwner);
            exactRegistered = false;
        }
        boolean proxyRegistered = false;
        if (mode == CollisionSettings.TreeMode.PROXY) {
            // The proxy shares the exact instance's transform.
            final ObjCollisionMesh proxyMesh = TreeProxyCollisionMesh.getOrBuild(exactInstance.mesh);
            final ObjCollisionInstance proxyInstance =
                    exactInstance.withMesh(proxyMesh);
            // The proxy is physical only, with no selection or tool role, so raycasts and tools
            // still resolve against the exact handle.
            proxyRegistered = registerPreservingIdentity(level, proxyOwner, proxyInstance, true, false, false);
        } else {
            ObjCollisionSpatialIndex.remove(level, proxyOwner);
        }
        return exactRegistered || proxyRegistered;
    }

    /** Only reconfigures roles when the resident instance already matches the request. */
    private static boolean registerPreservingIdentity(Level level,
            ObjCollisionSpatialIndex.ExternalOwner owner, ObjCollisionInstance requested,
            boolean physical, boolean selectable, boolean tool) {
        final ObjCollisionInstance resident =
                ObjCollisionSpatialIndex.externalInstance(level, owner);
        if (resident != null && resident.sameRegistration(requested)) {
            return ObjCollisionSpatialIndex.reconfigureExternalRoles(
                    level, owner, physical, selectable, tool);
        }
        return ObjCollisionSpatialIndex.register(level, owner, requested, physical, selectable, tool);
    }

    /**
     * Removes the exact and proxy handles but not the stored yaw or persisted descriptor.
     */
    private static void removeStandingTreeHandles(Level level, BlockPos root) {
        ObjCollisionSpatialIndex.remove(level, standingTreeOwner(root));
        ObjCollisionSpatialIndex.remove(level, standingTreeProxyOwner(root));
    }

    /** Registers a standing tree from persisted fields. */
    public static boolean registerPersistedStandingTree(Level level, BlockPos root, String modelPath,
            double scale, float treeYawRadians, boolean bezierOrProcedural) {
        // Empty exclusions and intervals are passed in place of null.
        return registerPersistedStandingTree(level, root, modelPath, scale, treeYawRadians,
                bezierOrProcedural, new int[0], new int[0]);
    }

    public static boolean registerPersistedStandingTree(Level level, BlockPos root, String modelPath,
            double scale, float treeYawRadians, boolean bezierOrProcedural,
            int[] excludedComponents, int[] componentIntervals) {
        // Signature 0 and root component -1 mean that, in the static topology check, the root
        // component is not compared.
        return registerPersistedStandingTree(level, root, modelPath, scale, treeYawRadians,
                bezierOrProcedural, excludedComponents, componentIntervals, 0L, -1);
    }

    /** Stores the expected mesh signature and root component used to reject mismatched topology. */
    public static boolean registerPersistedStandingTree(Level level, BlockPos root, String modelPath,
            double scale, float treeYawRadians, boolean bezierOrProcedural,
            int[] excludedComponents, int[] componentIntervals,
            long expectedMeshSignature, int expectedRootComponent) {
        // Null or blank input returns false without storing anything.
        if (level == null || root == null || modelPath == null || modelPath.isBlank()) return false;
        final BlockPos stableRoot = root.immutable();
        // Scale is clamped to at least 0.01 and non-finite scale becomes 1.0; for example 0.0
        // becomes 0.01 and NaN becomes 1.0. A non-finite yaw becomes 0.
        final double safeScale = Double.isFinite(scale) ? Math.max(0.01, scale) : 1.0;
        final float safeYaw = Float.isFinite(treeYawRadians) ? treeYawRadians : 0.0f;
        final PersistedStandingTree descriptor = new PersistedStandingTree(
                stableRoot, modelPath.trim(), safeScale, safeYaw, bezierOrProcedural,
                expectedMeshSignature, expectedRootComponent, excludedComponents, componentIntervals);
        // Stored before registering so resetStandingTrees and the component update methods can
        // rebuild this tree even if the current mode registers nothing.
        rememberPersistedStandingTree(level, descriptor);
        return registerPersistedStandingTreeNow(level, descriptor);
    }

    /** Forgets and removes a persisted standing tree. */
    public static void removePersistedStandingTree(Level level, BlockPos root) {
        // The descriptor is forgotten first, then the handles and stored yaw are removed, and
        // finally the bridge is told to stop suppressing at this root.
        forgetPersistedStandingTree(level, root);
        removeStandingTree(level, root);
        updateVrrwExternalTreeSuppression(level, root, false);
    }

    /**
     * Builds and registers the instance for one persisted descriptor and returns whether any
     * handle was registered. It runs on first registration, on component changes and on every
     * reset.
     */
    private static boolean registerPersistedStandingTreeNow(Level level,
            PersistedStandingTree tree) {
        boolean registered = false;
        if (!tree.bezierOrProcedural) {
            final ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(
                    tree.modelPath, ObjCollisionProfile.TREE_TRUNK_STATIC);
            // The yaw is stored before the topology check, so standingTreeYawRadians reports it
            // even when the stored component data is rejected.
            rememberStandingTreeYaw(level, tree.root, tree.treeYawRadians);
            if (persistedStandingTreeTopologyMatches(tree, mesh)) {
                final ObjCollisionInstance instance;
                // With component intervals, a section mesh from FelledTrunkCollisionMesh is used;
                // otherwise the whole trunk mesh is transformed directly.
                if (tree.componentIntervals.length > 0) {
                    // Section bounds snapped to 1/32 block.
                    final float step = 1.0f / 32.0f;
                    float min = (float) (Math.floor(mesh.minY * 32.0) / 32.0);
                    float max = (float) (Math.ceil(mesh.maxY * 32.0) / 32.0);
                    // If snapping leaves no height, such as a flat mesh at 2.0, max becomes min +
                    // 1/32. The negated test also takes this branch when either bound is NaN.
                    if (!(max > min)) max = min + step;
                    final var section = FelledTrunkCollisionMesh.getSectionForPath(tree.modelPath, min, max,
                            tree.excludedComponents, null, tree.componentIntervals);
                    // The tree is centred on the root block's x and z and placed on its base y,
                    // with the stored radian yaw converted to degrees.
                    instance = ObjCollisionInstance.standingTreeSection(section, tree.root.getX() + 0.5,
                            tree.root.getY(), tree.root.getZ() + 0.5,
                            tree.scale, Math.toDegrees(tree.treeYawRadians));
                } else {
                    instance = ObjCollisionInstance.transformed(mesh, tree.root.getX() + 0.5,
                            tree.root.getY(), tree.root.getZ() + 0.5, tree.scale,
                            Math.toDegrees(tree.treeYawRadians), 0.0, 0.0,
                            ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
                }
                // A section instance already had the exclusions and intervals passed to
                // getSectionForPath. Only an instance without a canonical section gets them set
                // here.
                if (instance != null && instance.canonicalSection() == null) {
                    instance.setExcludedComponents(tree.excludedComponents);
                    instance.setComponentIntervals(tree.componentIntervals);
                }
                // bezierOrProcedural was already checked above, so false is passed; tool=true
                // keeps the exact handle as an axe target.
                registered = registerStandingTreeRoles(
                        level, tree.root, instance, false, true);
            } else {
                // Stored component data does not fit the current mesh.
                removeStandingTreeHandles(level, tree.root);
            }
        } else {
            removeStandingTreeHandles(level, tree.root);
        }
        // Suppression is forwarded in every branch, including mismatch and procedural trees, using
        // the current mode's player-proxy rule.
        updateVrrwExternalTreeSuppression(level, tree.root, shouldSuppressStandingTreePlayerProxy(level, tree.root));
        return registered;
    }

    /** Checks that the stored component data still matches the current mesh topology. */
    private static boolean persistedStandingTreeTopologyMatches(
            PersistedStandingTree tree, ObjCollisionMesh currentMesh) {
        // A null or empty current mesh fails the check before any signature is compared.
        return tree != null && currentMesh != null && !currentMesh.isEmpty()
                && persistedStandingTreeTopologyMatches(tree.expectedMeshSignature,
                tree.expectedRootComponent, currentMesh.componentGeometrySignature(),
                currentMesh.rootComponent(), tree.excludedComponents.length > 0,
                tree.componentIntervals.length > 0);
    }

    /**
     * A current signature of 0 or a negative current root component is always rejected. Otherwise
     * TreeTopologyBindingPolicy must accept, and when a signature was stored, the root components
     * must also be equal. For example, a stored root of 4 against a current root of 5 fails
     * however the policy answers; with a stored signature of 0 the roots are not compared.
     */
    static boolean persistedStandingTreeTopologyMatches(long expectedMeshSignature,
            int expectedRootComponent, long currentMeshSignature, int currentRootComponent,
            boolean hasExcludedComponents, boolean hasComponentIntervals) {
        if (currentMeshSignature == 0L || currentRootComponent < 0) return false;
        return TreeTopologyBindingPolicy.accepts(expectedMeshSignature, currentMeshSignature,
                hasExcludedComponents, false, hasComponentIntervals,
                expectedRootComponent, -1)
                && (expectedMeshSignature == 0L || expectedRootComponent == currentRootComponent);
    }

    /** Returns the registered instance, or builds an unregistered one from the given descriptor. */
    public static ObjCollisionInstance standingTreeAxeInstance(
            Level level, BlockPos root, String modelPath, double scale, float treeYawRadians) {
        final ObjCollisionInstance current = standingTreeInstance(level, root);
        if (current != null) return current;
        if (root == null || modelPath == null || modelPath.isBlank()) return null;
        final ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(
                modelPath, ObjCollisionProfile.TREE_TRUNK_STATIC);
        return ObjCollisionInstance.transformed(mesh, root.getX() + 0.5, root.getY(), root.getZ() + 0.5,
                Double.isFinite(scale) ? Math.max(0.01, scale) : 1.0, Math.toDegrees(
                        Float.isFinite(treeYawRadians) ? treeYawRadians : 0.0f), 0.0, 0.0,
                ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
    }

    /** Merges the given components into the persisted exclusions. */
    public static void excludeStandingTreeComponents(Level level, BlockPos root, int[] components) {
        final ObjCollisionInstance instance = standingTreeInstance(level, root);
        // Without a descriptor and without a live instance, nothing changes.
        if (level == null || root == null || components == null) return;
        PersistedStandingTree updated = null;
        synchronized (PERSISTED_STANDING_TREES) {
            final PersistedStandingTrees trees = PERSISTED_STANDING_TREES.get(level);
            final PersistedStandingTree current = trees == null ? null
                    : trees.byRoot.get(root.asLong());
            if (current != null) {
                // The stored and new exclusions are merged in a BitSet, which drops negatives and
                // duplicates and yields ascending order. For example, stored [2, 5] plus new [5,
                // -1, 7] gives [2, 5, 7].
                final BitSet merged = new BitSet();
                for (final int component : current.excludedComponents) {
                    if (component >= 0) merged.set(component);
                }
                for (final int component : components) {
                    if (component >= 0) merged.set(component);
                }
                updated = new PersistedStandingTree(current.root, current.modelPath,
                        current.scale, current.treeYawRadians, current.bezierOrProcedural,
                        current.expectedMeshSignature, current.expectedRootComponent,
                        merged.stream().toArray(), current.componentIntervals);
                // The descriptor is replaced under the lock, but the registration is rebuilt after
                // the lock is released.
                trees.byRoot.put(root.asLong(), updated);
            }
        }
        if (instance == null) {
            if (updated != null) registerPersistedStandingTreeNow(level, updated);
            return;
        }
        // A live instance with no persisted descriptor is changed in place only. That exclusion is
        // not stored, so resetStandingTrees does not bring it back.
        if (updated == null) {
            instance.excludeComponents(components);
        } else {
            registerPersistedStandingTreeNow(level, updated);
        }
    }

    /** Replaces the persisted exclusions and component intervals. */
    public static void updatePersistedStandingTreeComponents(Level level, BlockPos root,
            int[] excludedComponents, int[] componentIntervals) {
        if (level == null || root == null) return;
        // A null array becomes empty; otherwise negatives are dropped and the rest deduplicated
        // and sorted, so [4, -1, 4, 2] becomes [2, 4].
        final int[] excluded = excludedComponents == null ? new int[0]
                : Arrays.stream(excludedComponents)
                .filter(component -> component >= 0).distinct().sorted().toArray();
        final int[] intervals = TreeComponentFragments.normalizeEncoded(componentIntervals);
        final PersistedStandingTree updated;
        synchronized (PERSISTED_STANDING_TREES) {
            final PersistedStandingTrees trees = PERSISTED_STANDING_TREES.get(level);
            final PersistedStandingTree current = trees == null ? null
                    : trees.byRoot.get(root.asLong());
            // Without a stored descriptor this returns without registering anything, so the update
            // only applies to trees registered through registerPersistedStandingTree.
            if (current == null) return;
            updated = new PersistedStandingTree(current.root, current.modelPath,
                    current.scale, current.treeYawRadians, current.bezierOrProcedural,
                    current.expectedMeshSignature, current.expectedRootComponent,
                    excluded, intervals);
            trees.byRoot.put(root.asLong(), updated);
        }
        // The registration is rebuilt from the new descriptor, so the new component data is
        // checked against the current mesh topology again.
        registerPersistedStandingTreeNow(level, updated);
    }

    /** Registers a cut stump; procedural trees or missing models remove it. */
    public static boolean registerCutStump(Level level, BlockPos root, String modelPath, double scale,
            float treeYawRadians, boolean bezierOrProcedural, float rawRingY) {
        // Passing null for both component arrays is accepted; the stump record turns them into
        // empty arrays.
        return registerCutStump(level, root, modelPath, scale, treeYawRadians,
                bezierOrProcedural, rawRingY, null, null);
    }

    public static boolean registerCutStump(Level level, BlockPos root, String modelPath, double scale,
            float treeYawRadians, boolean bezierOrProcedural, float rawRingY,
            int[] removedComponents) {
        return registerCutStump(level, root, modelPath, scale, treeYawRadians,
                bezierOrProcedural, rawRingY, removedComponents, null);
    }

    public static boolean registerCutStump(Level level, BlockPos root, String modelPath, double scale,
            float treeYawRadians, boolean bezierOrProcedural, float rawRingY,
            int[] removedComponents, int[] componentIntervals) {
        if (level == null || root == null) return false;
        // A procedural tree or a missing model removes the stored stump descriptor and its handle.
        if (bezierOrProcedural || modelPath == null || modelPath.isBlank()) {
            removeCutStump(level, root);
            return false;
        }
        final BlockPos stableRoot = root.immutable();
        final double safeScale = Double.isFinite(scale) ? Math.max(0.01, scale) : 1.0;
        final float safeYaw = Float.isFinite(treeYawRadians) ? treeYawRadians : 0.0f;
        // The cut height is quantized before storing, so nearby ring heights give the same
        // descriptor and the same stump mesh.
        final float cutY = StumpCollisionMesh.quantizeCut(rawRingY);
        // bezierOrProcedural is always stored as false here because procedural input was rejected
        // above.
        final PersistedCutStump descriptor = new PersistedCutStump(
                stableRoot, modelPath.trim(), safeScale, safeYaw, false, cutY, removedComponents,
                componentIntervals);
        // Stored before registering so resetStandingTrees can retry it under a later tree mode.
        rememberCutStump(level, descriptor);
        return registerCutStumpNow(level, descriptor);
    }

    /**
     * Builds and registers the stump for one descriptor. It is shared by registerCutStump and
     * resetStandingTrees.
     */
    private static boolean registerCutStumpNow(Level level, PersistedCutStump stump) {
        final CutStumpRoles roles = cutStumpRoles(CollisionSettings.treeMode(),
                CollisionSettings.exactTreeSelectionRaycast(), stump.bezierOrProcedural);
        final var owner = cutStumpOwner(stump.root);
        if (!roles.any()) {
            ObjCollisionSpatialIndex.remove(level, owner);
            return false;
        }
        // An empty or missing stump mesh removes the handle but keeps the descriptor, so a later
        // reset tries to build it again.
        final ObjCollisionMesh mesh = StumpCollisionMesh.getOrBuild(
                stump.modelPath, stump.ringY, stump.removedComponents, stump.componentIntervals);
        if (mesh == null || mesh.isEmpty()) {
            ObjCollisionSpatialIndex.remove(level, owner);
            return false;
        }
        final ObjCollisionInstance instance = ObjCollisionInstance.transformed(mesh,
                stump.root.getX() + 0.5, stump.root.getY(), stump.root.getZ() + 0.5,
                stump.scale, Math.toDegrees(stump.treeYawRadians), 0.0, 0.0,
                ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
        // Reuses a resident instance that has the same registration and only updates its roles.
        return registerPreservingIdentity(level, owner, instance,
                roles.physical, roles.selectable, roles.tool);
    }

    /**
     * A null mode counts as OBJ_BVH here, while standingTreeConfigurationKey treats null as PROXY.
     * Non-procedural stumps always keep the tool role, so any() is true for them. For example,
     * PROXY without exact selection gives (false, false, true).
     */
    static CutStumpRoles cutStumpRoles(CollisionSettings.TreeMode mode,
            boolean exactSelection, boolean bezierOrProcedural) {
        if (bezierOrProcedural) return new CutStumpRoles(false, false, false);
        final var safe = mode == null ? CollisionSettings.TreeMode.OBJ_BVH : mode;
        return new CutStumpRoles(safe == CollisionSettings.TreeMode.OBJ_BVH,
                exactSelection, true);
    }

    /**
     * The descriptor is forgotten before the handle is removed, so a later resetStandingTrees does
     * not bring the stump back.
     */
    public static void removeCutStump(Level level, BlockPos root) {
        forgetCutStump(level, root);
        if (level != null && root != null) {
            ObjCollisionSpatialIndex.remove(level, cutStumpOwner(root));
        }
    }

    /** Off mode always suppresses; OBJ_BVH mode only once the stump is physically registered. */
    public static boolean shouldSuppressCutStumpPlayerProxy(Level level, BlockPos root) {
        // In OBJ_BVH mode the answer follows the index: a stump that is stored but not physically
        // registered, such as one with an empty mesh, does not suppress the proxy.
        final var mode = CollisionSettings.treeMode();
        if (mode == CollisionSettings.TreeMode.OFF) return true;
        return mode == CollisionSettings.TreeMode.OBJ_BVH
                && ObjCollisionSpatialIndex.isPhysicalRegistered(
                        level, cutStumpOwner(root));
    }

    public static ObjCollisionInstance cutStumpInstance(Level level, BlockPos root) {
        // Null level or root gives null without querying the index.
        return level == null || root == null ? null
                : ObjCollisionSpatialIndex.externalInstance(level, cutStumpOwner(root));
    }

    public static void collectCutStumpToolCandidates(
            Level level, AABB query,
            List<ObjCollisionSpatialIndex.ExternalToolCandidate> output) {
        // Only cut-stump owners are collected, so standing trees in the same box are left out.
        ObjCollisionSpatialIndex.collectExternalToolCandidates(level, query, CUT_STUMP_PROVIDER, output);
    }

    /** Collects physically registered stumps. */
    public static void collectCutStumpPhysicalInstances(
            Level level, AABB query,
            List<ObjCollisionInstance> output) {
        ObjCollisionSpatialIndex.collectExternalPhysicalInstances(level, query, CUT_STUMP_PROVIDER, output);
    }

    public static boolean collectCutStumpPhysicalInstancesBounded(
            Level level, AABB query, int maximum,
            List<ObjCollisionInstance> output) {
        return collectCutStumpPhysicalInstancesBounded(level, query, maximum, null, output);
    }

    /** Optionally skips the stump at excludedRoot. */
    public static boolean collectCutStumpPhysicalInstancesBounded(
            Level level, AABB query, int maximum, BlockPos excludedRoot,
            List<ObjCollisionInstance> output) {
        // A null excludedRoot passes a null owner, so no stump is skipped.
        return ObjCollisionSpatialIndex.collectExternalPhysicalInstancesBounded(
                level, query, CUT_STUMP_PROVIDER, maximum,
                excludedRoot == null ? null : cutStumpOwner(excludedRoot), output);
    }

    /** Cut-stump counterpart of standingTreeAxeInstance. */
    public static ObjCollisionInstance cutStumpAxeInstance(Level level, BlockPos root, String modelPath,
            double scale, float treeYawRadians, float rawRingY) {
        return cutStumpAxeInstance(level, root, modelPath, scale, treeYawRadians,
                rawRingY, null, null);
    }

    public static ObjCollisionInstance cutStumpAxeInstance(Level level, BlockPos root, String modelPath,
            double scale, float treeYawRadians, float rawRingY, int[] removedComponents) {
        return cutStumpAxeInstance(level, root, modelPath, scale, treeYawRadians,
                rawRingY, removedComponents, null);
    }

    public static ObjCollisionInstance cutStumpAxeInstance(Level level, BlockPos root, String modelPath,
            double scale, float treeYawRadians, float rawRingY, int[] removedComponents,
            int[] componentIntervals) {
        // A registered stump instance takes priority; otherwise one is built from the arguments
        // and not registered.
        final ObjCollisionInstance current = cutStumpInstance(level, root);
        if (current != null) return current;
        if (root == null || modelPath == null || modelPath.isBlank()) return null;
        final ObjCollisionMesh mesh = StumpCollisionMesh.getOrBuild(
                modelPath, rawRingY, removedComponents, componentIntervals);
        // Returns null when the stump mesh is missing or empty, instead of an instance with no
        // geometry.
        if (mesh == null || mesh.isEmpty()) return null;
        return ObjCollisionInstance.transformed(mesh, root.getX() + 0.5, root.getY(), root.getZ() + 0.5,
                Double.isFinite(scale) ? Math.max(0.01, scale) : 1.0,
                Math.toDegrees(Float.isFinite(treeYawRadians) ? treeYawRadians : 0.0f),
                0.0, 0.0, ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
    }

    /**
     * Forwards the suppression state to the optional VRRW bridge via reflection. A missing or
     * failing bridge never prevents ObjAnim's own collision path.
     */
    private static void updateVrrwExternalTreeSuppression(Level level, BlockPos root, boolean suppressed) {
        // Sends suppression state for one root to the optional bridge through reflection, doing
        // nothing for null level or root. The hook is resolved lazily with double-checked locking
        // on the class object: the volatile flag is read first and then checked again inside the
        // lock. Missing classes, missing methods and linkage errors all leave the hook null.
        // Because the flag is set in finally, the lookup is never repeated.
        if (level == null || root == null) return;
        Method hook = vrrwExternalSuppressionHook;
        if (!vrrwExternalSuppressionHookResolved) synchronized (ObjCollisionProvider.class) {
            hook = vrrwExternalSuppressionHook;
            if (!vrrwExternalSuppressionHookResolved) {
                try {
                    hook = Class.forName(VRRW_COLLISION_BRIDGE).getMethod("updateExternalTreeSuppression",
                            Level.class, BlockPos.class, boolean.class);
                    vrrwExternalSuppressionHook = hook;
                } catch (final ClassNotFoundException | NoSuchMethodException | LinkageError absent) {
                    hook = null;
                } finally {
                    vrrwExternalSuppressionHookResolved = true;
                }
            }
        }
        if (hook == null) return;
        try {
            // The hook is called as a static method with a null receiver, and an immutable root is
            // passed so the bridge cannot see later changes to a mutable position.
            hook.invoke(null, level, root.immutable(), suppressed);
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Any failure of the call is caught. The warning is logged once by the same
            // double-checked pattern, and later failures are ignored silently.
            if (!vrrwExternalSuppressionFailureLogged) synchronized (ObjCollisionProvider.class) {
                if (!vrrwExternalSuppressionFailureLogged) {
                    vrrwExternalSuppressionFailureLogged = true;
                    LOGGER.warn("VRRW chopped-tree proxy suppression hook failed; proxy collision remains the safe fallback", failure);
                }
            }
        }
    }

    static boolean requiresStandingTreeMesh(CollisionSettings.TreeMode mode,
            boolean exactSelection, boolean bezierOrProcedural) {
        if (bezierOrProcedural) return false;
        return true;
    }

    /** Only Off mode suppresses the standing-tree player proxy. */
    public static boolean shouldSuppressStandingTreePlayerProxy(Level level, BlockPos root) {
        return CollisionSettings.treeMode() == CollisionSettings.TreeMode.OFF;
    }

    public static boolean shouldSuppressPlainBlockPlayerProxy(Level level, BlockPos pos) {
        return false;
    }

    public static boolean isRegistered(Level level, ObjCollisionSpatialIndex.ExternalOwner owner) {
        return ObjCollisionSpatialIndex.isRegistered(level, owner);
    }

    /** Returns null when no standing tree is registered at root. */
    public static ObjCollisionRaycaster.Hit raycastStandingTree(Level level, BlockPos root,
            Vec3 from, Vec3 to) {
        // Returns null when no exact tree handle is registered at root; otherwise it raycasts the
        // registered exact instance, never the proxy.
        final ObjCollisionInstance instance =
                ObjCollisionSpatialIndex.externalInstance(level, standingTreeOwner(root));
        return instance == null ? null
                : ObjCollisionRaycaster.raycast(instance, from, to, true);
    }

    public static ObjCollisionInstance standingTreeInstance(Level level, BlockPos root) {
        return ObjCollisionSpatialIndex.externalInstance(level, standingTreeOwner(root));
    }

    /** The proxy instance registered in Proxy mode. */
    public static ObjCollisionInstance standingTreeProxyInstance(Level level, BlockPos root) {
        return ObjCollisionSpatialIndex.externalInstance(level, standingTreeProxyOwner(root));
    }

    /** Builds the proxy mesh from the exact instance's own mesh. */
    public static ObjCollisionMesh standingTreeProxyMeshForVisual(ObjCollisionInstance exactSource) {
        // Null is returned for a missing source or mesh, an empty mesh, or an empty proxy, so
        // callers only ever get usable geometry.
        if (exactSource == null || exactSource.mesh == null || exactSource.mesh.isEmpty()) return null;
        final ObjCollisionMesh proxy = TreeProxyCollisionMesh.getOrBuild(exactSource.mesh);
        return proxy == null || proxy.isEmpty() ? null : proxy;
    }

    public static void collectPersistedStandingTreeToolCandidates(
            Level level, AABB query,
            List<ObjCollisionSpatialIndex.ExternalToolCandidate> output) {
        // Persisted and non-persisted trees share one provider ID, so this gives the same
        // candidates as collectStandingTreeToolCandidates.
        collectStandingTreeToolCandidates(level, query, output);
    }

    public static void collectStandingTreeToolCandidates(
            Level level, AABB query,
            List<ObjCollisionSpatialIndex.ExternalToolCandidate> output) {
        ObjCollisionSpatialIndex.collectExternalToolCandidates(level, query, VRRW_TREE_PROVIDER, output);
    }

    /** Collects physical or tool standing-tree candidates up to maximum. */
    public static boolean collectStandingTreeCollisionCandidatesBounded(
            Level level, AABB query, int maximum,
            List<ObjCollisionSpatialIndex.ExternalCollisionCandidate> output) {
        // Only exact tree handles are collected; proxy handles use another provider ID and are
        // left out.
        return ObjCollisionSpatialIndex.collectExternalPhysicalOrToolCandidatesBounded(
                level, query, VRRW_TREE_PROVIDER, maximum, output);
    }

    /** Returns the remembered yaw, or 0 if none. */
    public static float standingTreeYawRadians(Level level, BlockPos root) {
        // Null arguments, an unknown level or an unknown root all give 0.
        if (level == null || root == null) return 0.0f;
        synchronized (STANDING_TREE_TRANSFORMS) {
            final StandingTreeTransforms transforms = STANDING_TREE_TRANSFORMS.get(level);
            return transforms == null ? 0.0f
                    : transforms.yaws.getOrDefault(Long.valueOf(root.asLong()), 0.0f);
        }
    }

    /**
     * Removes the index entry only; no stored descriptor is touched.
     */
    public static void remove(Level level, ObjCollisionSpatialIndex.ExternalOwner owner) {
        ObjCollisionSpatialIndex.remove(level, owner);
    }

    /**
     * The plain-block descriptor is forgotten first, so reconfigurePlainBlocks does not register
     * the block again.
     */
    public static void removeBlock(Level level, BlockPos pos) {
        forgetPlainBlock(level, pos);
        remove(level, plainBlockOwner(pos));
    }

    public static boolean isBlockRegistered(Level level, BlockPos pos) {
        return isRegistered(level, plainBlockOwner(pos));
    }

    /** Number of plain block descriptors remembered for the level. */
    public static int plainBlockCount(Level level) {
        // Counts stored descriptors, including blocks whose current profile gave no roles.
        if (level == null) return 0;
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            final PlainBlockDescriptors descriptors = PLAIN_BLOCK_DESCRIPTORS.get(level);
            return descriptors == null ? 0 : descriptors.descriptorCount();
        }
    }

    /** Number of plain block descriptors with a registered handle. */
    public static int plainBlockHandleCount(Level level) {
        // Counts descriptors whose last registration succeeded, as recorded by
        // markPlainBlockHandle.
        if (level == null) return 0;
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            final PlainBlockDescriptors descriptors = PLAIN_BLOCK_DESCRIPTORS.get(level);
            return descriptors == null ? 0 : descriptors.handleCount();
        }
    }

    /**
     * Sums over every level stored for this server.
     */
    public static int plainBlockCount(MinecraftServer server) { return plainBlockCount(server, false); }

    public static int plainBlockHandleCount(MinecraftServer server) { return plainBlockCount(server, true); }

    public static int cutStumpCount(MinecraftServer server) { return cutStumpCount(server, false); }

    public static int cutStumpHandleCount(MinecraftServer server) { return cutStumpCount(server, true); }

    /**
     * Without physicalHandles, this counts stored stumps on levels of this server. With it, only
     * stumps the index holds as physically registered are counted, so in PROXY or OFF mode the
     * result is 0 even though stumps are stored.
     */
    private static int cutStumpCount(MinecraftServer server, boolean physicalHandles) {
        if (server == null) return 0;
        int count = 0;
        synchronized (PERSISTED_CUT_STUMPS) {
            for (final var entry : PERSISTED_CUT_STUMPS.entrySet()) {
                final Level level = entry.getKey();
                // The maps hold levels of every server, so those of other servers are skipped.
                if (level.getServer() != server) continue;
                if (!physicalHandles) count += entry.getValue().byRoot.size();
                else for (final var descriptor : entry.getValue().byRoot.values()) {
                    if (ObjCollisionSpatialIndex.isPhysicalRegistered(
                            level, cutStumpOwner(descriptor.root))) count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds up descriptor or handle counts across this server's levels under one lock.
     */
    private static int plainBlockCount(MinecraftServer server, boolean handles) {
        if (server == null) return 0;
        int count = 0;
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            for (final var entry : PLAIN_BLOCK_DESCRIPTORS.entrySet()) {
                if (entry.getKey().getServer() == server) {
                    count += handles ? entry.getValue().handleCount() : entry.getValue().descriptorCount();
                }
            }
        }
        return count;
    }

    /**
     * Removes the handles and stored yaw but keeps the persisted descriptor, so a later
     * resetStandingTrees or component update registers the tree again; removePersistedStandingTree
     * forgets the descriptor first.
     */
    public static void removeStandingTree(Level level, BlockPos root) {
        removeStandingTreeHandles(level, root);
        forgetStandingTreeYaw(level, root);
    }

    /**
     * Reconfigures tree provider roles for the current mode and re-registers the persisted trees
     * and stumps of the level.
     */
    public static void resetStandingTrees(Level level) {
        // Resident tree and stump registrations first get the new roles in place: physical only in
        // OBJ_BVH and tool always on. Proxy handles are set to physical-only in PROXY mode and
        // removed wholesale in other modes. Stored trees and stumps are then replayed so proxies
        // and topology checks are rebuilt.
        if (level == null) return;
        final var mode = CollisionSettings.treeMode();
        final boolean exactPhysical = mode == CollisionSettings.TreeMode.OBJ_BVH;
        final boolean exactSelectable = CollisionSettings.exactTreeSelectionRaycast();
        ObjCollisionSpatialIndex.reconfigureExternalProviderRoles(
                level, VRRW_TREE_PROVIDER, exactPhysical, exactSelectable, true);
        ObjCollisionSpatialIndex.reconfigureExternalProviderRoles(
                level, CUT_STUMP_PROVIDER, exactPhysical, exactSelectable, true);
        if (mode == CollisionSettings.TreeMode.PROXY) {
            ObjCollisionSpatialIndex.reconfigureExternalProviderRoles(
                    level, VRRW_TREE_PROXY_PROVIDER, true, false, false);
        } else {
            ObjCollisionSpatialIndex.removeExternalProvider(level, VRRW_TREE_PROXY_PROVIDER);
        }
        final PersistedStandingTree[] resident;
        // Descriptors are copied under the lock and registered after it is released, so the lock
        // is not held while meshes load and the index changes, and other threads can still edit
        // the map.
        synchronized (PERSISTED_STANDING_TREES) {
            final PersistedStandingTrees trees = PERSISTED_STANDING_TREES.get(level);
            resident = trees == null ? new PersistedStandingTree[0]
                    : trees.byRoot.values().toArray(PersistedStandingTree[]::new);
        }
        for (final PersistedStandingTree tree : resident) {
            registerPersistedStandingTreeNow(level, tree);
        }

        final PersistedCutStump[] stumps;
        synchronized (PERSISTED_CUT_STUMPS) {
            final PersistedCutStumps residentStumps = PERSISTED_CUT_STUMPS.get(level);
            stumps = residentStumps == null ? new PersistedCutStump[0]
                    : residentStumps.byRoot.values().toArray(PersistedCutStump[]::new);
        }
        for (final PersistedCutStump stump : stumps) {
            registerCutStumpNow(level, stump);
        }
    }

    /** Re-registers every plain block descriptor of the level under the current settings. */
    public static void reconfigurePlainBlocks(Level level) {
        // On the server side, a call from any other thread is queued onto the server thread with
        // execute and returns at once. Client levels and levels without a server run on the
        // calling thread.
        if (level == null) return;
        final MinecraftServer server = level.getServer();
        if (!level.isClientSide && server != null && !server.isSameThread()) {
            // Run on the server thread.
            server.execute(() -> reconfigurePlainBlocks(level));
            return;
        }
        final PlainBlockDescriptor[] snapshot;
        // The descriptors are copied so registerPlainBlockNow, which takes the same lock in
        // markPlainBlockHandle, runs without holding it over the whole loop.
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            final PlainBlockDescriptors descriptors = PLAIN_BLOCK_DESCRIPTORS.get(level);
            snapshot = descriptors == null ? new PlainBlockDescriptor[0] : descriptors.snapshot();
        }
        for (final PlainBlockDescriptor descriptor : snapshot) {
            registerPlainBlockNow(level, descriptor);
        }
    }

    public static void reconfigurePlainBlocks(MinecraftServer server) {
        if (server == null) return;
        // Calls from other threads are queued so every level is reconfigured on the server thread.
        if (!server.isSameThread()) {
            server.execute(() -> reconfigurePlainBlocks(server));
            return;
        }
        for (final Level level : server.getAllLevels()) {
            reconfigurePlainBlocks(level);
        }
    }

    /**
     * The index entries for the chunk go first, followed by stored plain blocks, stumps, yaws and
     * persisted trees whose roots lie in the chunk.
     */
    public static void removeChunk(Level level, ChunkPos chunk) {
        ObjCollisionSpatialIndex.removeChunk(level, chunk);
        if (level == null || chunk == null) return;
        forgetPlainBlockChunk(level, chunk);
        forgetCutStumpChunk(level, chunk);
        synchronized (STANDING_TREE_TRANSFORMS) {
            final StandingTreeTransforms transforms = STANDING_TREE_TRANSFORMS.get(level);
            if (transforms != null) {
                // Chunk keys use x >> 4 and z >> 4, an arithmetic shift, so x = -1 falls in chunk
                // -1 and x = 17 in chunk 1.
                final HashSet<Long> roots = transforms.rootsByChunk.remove(chunk.toLong());
                if (roots != null) for (final long root : roots) transforms.yaws.remove(root);
                // A level whose last yaw is gone is dropped from the map.
                if (transforms.yaws.isEmpty()) STANDING_TREE_TRANSFORMS.remove(level);
            }
        }
        synchronized (PERSISTED_STANDING_TREES) {
            final PersistedStandingTrees trees = PERSISTED_STANDING_TREES.get(level);
            if (trees != null) {
                final HashSet<Long> roots = trees.rootsByChunk.remove(chunk.toLong());
                if (roots != null) for (final long root : roots) trees.byRoot.remove(root);
                if (trees.byRoot.isEmpty()) PERSISTED_STANDING_TREES.remove(level);
            }
        }
    }

    /**
     * Clears the index for the level and all four descriptor maps, each under its own lock.
     */
    public static void removeLevel(Level level) {
        ObjCollisionSpatialIndex.removeLevel(level);
        synchronized (PLAIN_BLOCK_DESCRIPTORS) { PLAIN_BLOCK_DESCRIPTORS.remove(level); }
        synchronized (STANDING_TREE_TRANSFORMS) { STANDING_TREE_TRANSFORMS.remove(level); }
        synchronized (PERSISTED_STANDING_TREES) { PERSISTED_STANDING_TREES.remove(level); }
        synchronized (PERSISTED_CUT_STUMPS) { PERSISTED_CUT_STUMPS.remove(level); }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // The event gives a LevelAccessor, so only real Level instances are handled.
        if (event.getLevel() instanceof Level level) removeChunk(level, event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Clears everything stored for the level as it unloads, instead of leaving it to weak-key
        // collection.
        if (event.getLevel() instanceof Level level) removeLevel(level);
    }

    /**
     * Stores or replaces the descriptor under its root key and keeps rootsByChunk matching byRoot,
     * so removeChunk can find every root in a chunk.
     */
    private static void rememberPersistedStandingTree(Level level, PersistedStandingTree tree) {
        final long rootKey = tree.root.asLong();
        final long chunkKey = ChunkPos.asLong(tree.root.getX() >> 4, tree.root.getZ() >> 4);
        synchronized (PERSISTED_STANDING_TREES) {
            final PersistedStandingTrees trees = PERSISTED_STANDING_TREES.computeIfAbsent(level,
                    ignored -> new PersistedStandingTrees());
            final PersistedStandingTree previous = trees.byRoot.put(rootKey, tree);
            if (previous != null) {
                final long previousChunk = ChunkPos.asLong(
                        previous.root.getX() >> 4, previous.root.getZ() >> 4);
                if (previousChunk != chunkKey) {
                    final HashSet<Long> oldRoots = trees.rootsByChunk.get(previousChunk);
                    if (oldRoots != null) {
                        oldRoots.remove(rootKey);
                        if (oldRoots.isEmpty()) trees.rootsByChunk.remove(previousChunk);
                    }
                }
            }
            trees.rootsByChunk.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(rootKey);
        }
    }

    /**
     * Same bookkeeping as for standing trees, applied to the cut-stump map.
     */
    private static void rememberCutStump(Level level, PersistedCutStump stump) {
        final long rootKey = stump.root.asLong();
        final long chunkKey = ChunkPos.asLong(stump.root.getX() >> 4, stump.root.getZ() >> 4);
        synchronized (PERSISTED_CUT_STUMPS) {
            final PersistedCutStumps stumps = PERSISTED_CUT_STUMPS.computeIfAbsent(level,
                    ignored -> new PersistedCutStumps());
            final PersistedCutStump previous = stumps.byRoot.put(rootKey, stump);
            if (previous != null) {
                final long oldChunk = ChunkPos.asLong(
                        previous.root.getX() >> 4, previous.root.getZ() >> 4);
                if (oldChunk != chunkKey) {
                    final HashSet<Long> oldRoots = stumps.rootsByChunk.get(oldChunk);
                    if (oldRoots != null) {
                        oldRoots.remove(rootKey);
                        if (oldRoots.isEmpty()) stumps.rootsByChunk.remove(oldChunk);
                    }
                }
            }
            stumps.rootsByChunk.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(rootKey);
        }
    }

    /**
     * Creates the level's descriptor set on first use; put replaces any earlier descriptor at the
     * same position.
     */
    private static void rememberPlainBlock(Level level, PlainBlockDescriptor descriptor) {
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            PLAIN_BLOCK_DESCRIPTORS.computeIfAbsent(level, ignored -> new PlainBlockDescriptors())
                    .put(descriptor);
        }
    }

    private static void markPlainBlockHandle(Level level, BlockPos ownerPos, boolean registered) {
        if (level == null || ownerPos == null) return;
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            final PlainBlockDescriptors descriptors = PLAIN_BLOCK_DESCRIPTORS.get(level);
            if (descriptors != null) descriptors.markHandle(ownerPos, registered);
        }
    }

    /**
     * Removes the descriptor and its handle mark, and drops the level entry once nothing is stored
     * for it.
     */
    private static void forgetPlainBlock(Level level, BlockPos ownerPos) {
        if (level == null || ownerPos == null) return;
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            final PlainBlockDescriptors descriptors = PLAIN_BLOCK_DESCRIPTORS.get(level);
            if (descriptors == null) return;
            descriptors.remove(ownerPos);
            if (descriptors.isEmpty()) PLAIN_BLOCK_DESCRIPTORS.remove(level);
        }
    }

    private static void forgetPlainBlockChunk(Level level, ChunkPos chunk) {
        synchronized (PLAIN_BLOCK_DESCRIPTORS) {
            final PlainBlockDescriptors descriptors = PLAIN_BLOCK_DESCRIPTORS.get(level);
            if (descriptors == null) return;
            // Removes every descriptor indexed under the chunk along with its handle mark.
            descriptors.removeChunk(chunk.toLong());
            if (descriptors.isEmpty()) PLAIN_BLOCK_DESCRIPTORS.remove(level);
        }
    }

    private static void forgetPersistedStandingTree(Level level, BlockPos root) {
        if (level == null || root == null) return;
        final long rootKey = root.asLong();
        synchronized (PERSISTED_STANDING_TREES) {
            final PersistedStandingTrees trees = PERSISTED_STANDING_TREES.get(level);
            if (trees == null) return;
            final PersistedStandingTree removed = trees.byRoot.remove(rootKey);
            // The chunk key comes from the stored root when one was removed, or from the argument
            // otherwise.
            final BlockPos indexedRoot = removed == null ? root : removed.root;
            final long chunkKey = ChunkPos.asLong(indexedRoot.getX() >> 4, indexedRoot.getZ() >> 4);
            final HashSet<Long> roots = trees.rootsByChunk.get(chunkKey);
            if (roots != null) {
                roots.remove(rootKey);
                if (roots.isEmpty()) trees.rootsByChunk.remove(chunkKey);
            }
            // An emptied level is dropped so the map holds only levels that have trees.
            if (trees.byRoot.isEmpty()) PERSISTED_STANDING_TREES.remove(level);
        }
    }

    /**
     * Drops one stump descriptor and its chunk index entry, and the level entry once it is empty.
     */
    private static void forgetCutStump(Level level, BlockPos root) {
        if (level == null || root == null) return;
        final long rootKey = root.asLong();
        synchronized (PERSISTED_CUT_STUMPS) {
            final PersistedCutStumps stumps = PERSISTED_CUT_STUMPS.get(level);
            if (stumps == null) return;
            final PersistedCutStump removed = stumps.byRoot.remove(rootKey);
            final BlockPos indexedRoot = removed == null ? root : removed.root;
            final long chunkKey = ChunkPos.asLong(indexedRoot.getX() >> 4, indexedRoot.getZ() >> 4);
            final HashSet<Long> roots = stumps.rootsByChunk.get(chunkKey);
            if (roots != null) {
                roots.remove(rootKey);
                if (roots.isEmpty()) stumps.rootsByChunk.remove(chunkKey);
            }
            if (stumps.byRoot.isEmpty()) PERSISTED_CUT_STUMPS.remove(level);
        }
    }

    private static void forgetCutStumpChunk(Level level, ChunkPos chunk) {
        synchronized (PERSISTED_CUT_STUMPS) {
            final PersistedCutStumps stumps = PERSISTED_CUT_STUMPS.get(level);
            if (stumps == null) return;
            // Every root indexed under the chunk is removed, and the level entry goes too once no
            // stump is left.
            final HashSet<Long> roots = stumps.rootsByChunk.remove(chunk.toLong());
            if (roots != null) for (final long root : roots) stumps.byRoot.remove(root);
            if (stumps.byRoot.isEmpty()) PERSISTED_CUT_STUMPS.remove(level);
        }
    }

    /**
     * A non-finite yaw is stored as 0. A root stored again keeps one chunk-index entry because the
     * set ignores duplicates.
     */
    private static void rememberStandingTreeYaw(Level level, BlockPos root, float yawRadians) {
        if (level == null || root == null) return;
        final float safeYaw = Float.isFinite(yawRadians) ? yawRadians : 0.0f;
        final long rootKey = root.asLong();
        final long chunkKey = ChunkPos.asLong(root.getX() >> 4, root.getZ() >> 4);
        synchronized (STANDING_TREE_TRANSFORMS) {
            final StandingTreeTransforms transforms = STANDING_TREE_TRANSFORMS.computeIfAbsent(level,
                    ignored -> new StandingTreeTransforms());
            transforms.yaws.put(rootKey, safeYaw);
            transforms.rootsByChunk.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(rootKey);
        }
    }

    /**
     * Removes one root's yaw and chunk entry, and drops the level when no yaw is left.
     */
    private static void forgetStandingTreeYaw(Level level, BlockPos root) {
        if (level == null || root == null) return;
        final long rootKey = root.asLong();
        final long chunkKey = ChunkPos.asLong(root.getX() >> 4, root.getZ() >> 4);
        synchronized (STANDING_TREE_TRANSFORMS) {
            final StandingTreeTransforms transforms = STANDING_TREE_TRANSFORMS.get(level);
            if (transforms == null) return;
            transforms.yaws.remove(rootKey);
            final HashSet<Long> roots = transforms.rootsByChunk.get(chunkKey);
            if (roots != null) {
                roots.remove(rootKey);
                if (roots.isEmpty()) transforms.rootsByChunk.remove(chunkKey);
            }
            if (transforms.yaws.isEmpty()) STANDING_TREE_TRANSFORMS.remove(level);
        }
    }

    /**
     * Both maps are keyed by packed longs and are guarded by the STANDING_TREE_TRANSFORMS lock,
     * not by this object.
     */
    private static final class StandingTreeTransforms {
        final HashMap<Long, Float> yaws = new HashMap<>();
        final HashMap<Long, HashSet<Long>> rootsByChunk = new HashMap<>();
    }

    /**
     * Immutable descriptor from which a persisted tree is rebuilt; the constructor normalizes its
     * component data.
     */
    private record PersistedStandingTree(BlockPos root, String modelPath, double scale,
                                         float treeYawRadians, boolean bezierOrProcedural,
                                         long expectedMeshSignature,
                                         int expectedRootComponent, int[] excludedComponents,
                                         int[] componentIntervals) {
        private PersistedStandingTree {
            // Values below -1 collapse to -1, so -7 is stored as -1, the value meaning no expected
            // root component.
            expectedRootComponent = Math.max(-1, expectedRootComponent);
            // Exclusions are copied into a new array, negatives dropped, deduplicated and sorted,
            // so [3, -2, 3, 1] is stored as [1, 3] and later changes to the caller's array do not
            // reach it.
            excludedComponents = excludedComponents == null ? new int[0]
                    : Arrays.stream(excludedComponents).filter(component -> component >= 0)
                    .distinct().sorted().toArray();
            componentIntervals = TreeComponentFragments.normalizeEncoded(componentIntervals);
        }
    }

    /**
     * byRoot holds the descriptor per root key; rootsByChunk lists root keys per chunk key for
     * chunk unloads.
     */
    private static final class PersistedStandingTrees {
        final HashMap<Long, PersistedStandingTree> byRoot = new HashMap<>();
        final HashMap<Long, HashSet<Long>> rootsByChunk = new HashMap<>();
    }

    /**
     * Immutable stump descriptor; ringY holds the quantized cut height used to build the stump
     * mesh.
     */
    private record PersistedCutStump(BlockPos root, String modelPath, double scale, float treeYawRadians,
                                     boolean bezierOrProcedural, float ringY, int[] removedComponents,
                                     int[] componentIntervals) {
        private PersistedCutStump {
            // Removed components get the same cleanup as tree exclusions; a null array becomes
            // empty.
            removedComponents = removedComponents == null ? new int[0]
                    : Arrays.stream(removedComponents).filter(component -> component >= 0)
                    .sorted().distinct().toArray();
            componentIntervals = TreeComponentFragments.normalizeEncoded(componentIntervals);
        }
    }

    /**
     * Same two-map layout as PersistedStandingTrees, guarded by PERSISTED_CUT_STUMPS.
     */
    private static final class PersistedCutStumps {
        final HashMap<Long, PersistedCutStump> byRoot = new HashMap<>();
        final HashMap<Long, HashSet<Long>> rootsByChunk = new HashMap<>();
    }

    /**
     * Roles for plain blocks and standing trees; any() decides between registering and removing.
     */
    record RegistrationRoles(boolean physical, boolean selectable) {
        boolean any() { return physical || selectable; }
    }

    /**
     * Stump roles add a tool flag, which counts toward any(), so a tool-only stump is still
     * registered.
     */
    record CutStumpRoles(boolean physical, boolean selectable, boolean tool) {
        boolean any() { return physical || selectable || tool; }
    }

    /** Descriptor of one plain OBJ block. */
    record PlainBlockDescriptor(BlockPos ownerPos, String blockId, String modelId,
                                float rotationXDegrees, float rotationYDegrees) {
        PlainBlockDescriptor {
            // Copies the position so the stored key cannot change afterwards.
            ownerPos = ownerPos.immutable();
        }
    }

    /**
     * Holds the descriptors, chunk index and handle marks for one level. The class has no locking
     * of its own; every caller holds the PLAIN_BLOCK_DESCRIPTORS lock. activeHandles only ever
     * holds keys that are also in byOwner.
     */
    static final class PlainBlockDescriptors {
        private final HashMap<Long, PlainBlockDescriptor> byOwner = new HashMap<>();
        private final HashMap<Long, HashSet<Long>> ownersByChunk = new HashMap<>();
        private final HashSet<Long> activeHandles = new HashSet<>();

        /**
         * A second descriptor at the same position replaces the first; the chunk set already holds
         * that key.
         */
        void put(PlainBlockDescriptor descriptor) {
            final long ownerKey = descriptor.ownerPos.asLong();
            byOwner.put(ownerKey, descriptor);
            final long chunkKey = ChunkPos.asLong(
                    descriptor.ownerPos.getX() >> 4, descriptor.ownerPos.getZ() >> 4);
            ownersByChunk.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(ownerKey);
        }

        void markHandle(BlockPos ownerPos, boolean registered) {
            final long ownerKey = ownerPos.asLong();
            // Positions without a descriptor are ignored, so activeHandles never gains a key that
            // byOwner lacks.
            if (!byOwner.containsKey(ownerKey)) return;
            if (registered) activeHandles.add(ownerKey);
            else activeHandles.remove(ownerKey);
        }

        void remove(BlockPos ownerPos) {
            final long ownerKey = ownerPos.asLong();
            final PlainBlockDescriptor descriptor = byOwner.remove(ownerKey);
            // The handle mark is cleared even when no descriptor was stored.
            activeHandles.remove(ownerKey);
            if (descriptor == null) return;
            final long chunkKey = ChunkPos.asLong(
                    descriptor.ownerPos.getX() >> 4, descriptor.ownerPos.getZ() >> 4);
            final HashSet<Long> owners = ownersByChunk.get(chunkKey);
            if (owners != null) {
                owners.remove(ownerKey);
                if (owners.isEmpty()) ownersByChunk.remove(chunkKey);
            }
        }

        void removeChunk(long chunkKey) {
            // Removing the chunk's set first means a repeated unload of the same chunk finds
            // nothing and returns.
            final HashSet<Long> owners = ownersByChunk.remove(chunkKey);
            if (owners == null) return;
            for (final long owner : owners) {
                byOwner.remove(owner);
                activeHandles.remove(owner);
            }
        }

        PlainBlockDescriptor[] snapshot() {
            // Returns a separate array, so callers can register from it without holding the lock.
            return byOwner.values().toArray(PlainBlockDescriptor[]::new);
        }

        int descriptorCount() { return byOwner.size(); }

        int handleCount() { return activeHandles.size(); }

        boolean isEmpty() { return byOwner.isEmpty(); }
    }
}
