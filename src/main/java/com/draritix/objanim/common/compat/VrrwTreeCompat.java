/*
 * Reaches an optional tree mod's layout class (namespace vrrw_trees_and_landscape) only through
 * reflection, so this code still runs when that mod is absent. Each reflective Method is looked up
 * lazily, cached in a volatile field, and mostly paired with a failure flag so a missing API gets
 * a fallback answer (0, null, zeros or 16) instead of repeated probing. Block classification uses
 * registry ids, and describeController and resolveController build a TreeInfo from controller
 * block properties or from an AxeChoppedBlockEntity left where the controller stood.
 * collisionLayout supplies segment offsets and ownership ids. removeCollisionSegments,
 * collisionProxyBoxes and ownsProxy check these against each block's collision_id property and
 * wood type. World reads go through loaded-chunk lookups, so positions in unloaded chunks give
 * null instead of loading them.
 */
package com.draritix.objanim.common.compat;

import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class VrrwTreeCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registry namespace that every tree-part test matches against.
     */
    private static final String VRRW_NAMESPACE = "vrrw_trees_and_landscape";
    /**
     * Exact registry path of the controller block.
     */
    private static final String CONTROLLER_PATH = "tree_marker";
    /**
     * Any block path with this prefix is a segment; woodTypeFromSegment treats the rest of the
     * path as the wood type.
     */
    private static final String SEGMENT_PREFIX = "tree_segment_";
    /**
     * Every reflective lookup targets static members of this class, except offset and collisionId,
     * which are looked up on the runtime class of a segment object.
     */
    private static final String COLLISION_LAYOUT_CLASS =
            "net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout";

    /**
     * Fallback factory, with three or two parameters, used by collisionLayout when
     * controllerSegments cannot be found.
     */
    private static volatile Method createLayoutMethod;
    private static volatile Method controllerSegmentsMethod;
    private static volatile Method findControllerMethod;
    private static volatile Method loadedBlockStateMethod;
    private static volatile Method segmentOffsetMethod;
    private static volatile Method segmentCollisionIdMethod;
    private static volatile Method rootShapeMethod;
    /**
     * Set by the findController lookup in resolveController or by collisionLayout when no layout
     * method exists; once true, neither method tries those lookups again.
     */
    private static volatile boolean layoutLookupFailed;
    private static volatile boolean rootShapeLookupFailed;
    private static volatile boolean loadedBlockStateLookupFailed;
    private static volatile Method volumeBetweenMethod;
    private static volatile Method trunkRadiusMethod;
    /**
     * -1 means not yet read; any positive value is the cached result.
     */
    private static volatile int volumeSlicesPerBlock = -1;
    /**
     * Shared by the four harvest accessors: after one failed lookup, each accessor whose own
     * Method is not yet cached returns its fallback at once.
     */
    private static volatile boolean harvestLookupFailed;
    private static volatile Method objModelPathMethod;
    private static volatile Method trunkAxisMethod;

    private VrrwTreeCompat() {}

    /** Volume slices per block reported by the VRRW layout; 16 when the field is unavailable. */
    public static int volumeSlicesPerBlock() {
        // Concurrent first calls may each read the field; each stores a result, so no lock is
        // needed.
        int cached = volumeSlicesPerBlock;
        if (cached > 0) {
            return cached;
        }
        try {
            // Static field read with a null receiver. Math.max keeps the cached value positive (a
            // reported 0 becomes 1), and a non-Number value falls back to 16.
            Object value = Class.forName(COLLISION_LAYOUT_CLASS).getField("VOLUME_SLICES_PER_BLOCK").get(null);
            cached = value instanceof Number number ? Math.max(1, number.intValue()) : 16;
        } catch (ReflectiveOperationException | LinkageError missing) {
            cached = 16;
        }
        volumeSlicesPerBlock = cached;
        return cached;
    }

    /**
     * Wood volume between the local heights {@code fromY} and {@code toY}, as reported by VRRW. 0 when the API is
     * unavailable.
     */
    public static float volumeBetween(String woodType, int variantId, boolean procedural, float fromY, float toY) {
        // Cached handle first, then the shared failure flag, then a fresh lookup; the same order
        // is used by all four harvest accessors.
        Method method = volumeBetweenMethod;
        if (method == null) {
            if (harvestLookupFailed) {
                return 0.0F;
            }
            method = resolveHarvestMethod("volumeBetween", String.class, int.class, boolean.class, float.class, float.class);
            if (method == null) {
                return 0.0F;
            }
            volumeBetweenMethod = method;
        }
        try {
            // Arguments are normalized before the call: a wood type like "Birch" becomes "birch",
            // unknown names become "oak", and variant -1 becomes 7 through floorMod. A non-Number
            // result yields 0.
            Object value = method.invoke(null, normalizeWoodType(woodType), Math.floorMod(variantId, 8), procedural, fromY, toY);
            return value instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not read VRRW tree volume", error);
            return 0.0F;
        }
    }

    /** Model path the felled trunk should import, or null when the API is unavailable. */
    public static @Nullable String objModelPath(String woodType, int variantId, boolean procedural) {
        Method method = objModelPathMethod;
        if (method == null) {
            if (harvestLookupFailed) {
                return null;
            }
            method = resolveHarvestMethod("objModelPath", String.class, int.class, boolean.class);
            if (method == null) {
                return null;
            }
            objModelPathMethod = method;
        }
        try {
            Object value = method.invoke(null, normalizeWoodType(woodType), Math.floorMod(variantId, 8), procedural);
            // Only a String result is accepted; any other return type is treated as unavailable.
            return value instanceof String path ? path : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not resolve VRRW tree model path", error);
            return null;
        }
    }

    /** Two-component trunk axis; zeros when the API is unavailable. */
    public static float[] trunkAxis(String woodType, int variantId, boolean procedural) {
        Method method = trunkAxisMethod;
        if (method == null) {
            if (harvestLookupFailed) {
                return new float[] { 0.0F, 0.0F };
            }
            method = resolveHarvestMethod("trunkAxis", String.class, int.class, boolean.class);
            if (method == null) {
                return new float[] { 0.0F, 0.0F };
            }
            trunkAxisMethod = method;
        }
        try {
            Object value = method.invoke(null, normalizeWoodType(woodType), Math.floorMod(variantId, 8), procedural);
            // The returned array is the very object the API produced, accepted only if it has
            // exactly two entries; any other length yields fresh zeros.
            return value instanceof float[] axis && axis.length == 2 ? axis : new float[] { 0.0F, 0.0F };
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not read VRRW trunk axis", error);
            return new float[] { 0.0F, 0.0F };
        }
    }

    /** Trunk radius profile, or null when the API is unavailable. */
    public static @Nullable float[] trunkRadiusProfile(String woodType, int variantId, boolean procedural) {
        Method method = trunkRadiusMethod;
        if (method == null) {
            if (harvestLookupFailed) {
                return null;
            }
            method = resolveHarvestMethod("trunkRadiusProfile", String.class, int.class, boolean.class);
            if (method == null) {
                return null;
            }
            trunkRadiusMethod = method;
        }
        try {
            Object value = method.invoke(null, normalizeWoodType(woodType), Math.floorMod(variantId, 8), procedural);
            // Any length is accepted here, including an empty array.
            return value instanceof float[] profile ? profile : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not read VRRW trunk radius profile", error);
            return null;
        }
    }

    /**
     * Runs under the class lock shared with the other lookups but without a re-check, so
     * concurrent callers may each resolve the method. A failure flips the shared harvest flag.
     */
    private static @Nullable Method resolveHarvestMethod(String name, Class<?>... parameters) {
        synchronized (VrrwTreeCompat.class) {
            try {
                return Class.forName(COLLISION_LAYOUT_CLASS).getMethod(name, parameters);
            } catch (ReflectiveOperationException | LinkageError missing) {
                harvestLookupFailed = true;
                LOGGER.info("VRRW harvest API unavailable; felled trunks stay non-solid");
                return null;
            }
        }
    }

    public static boolean isController(BlockState state) {
        // Identification is by registry key only; block properties play no part.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return VRRW_NAMESPACE.equals(id.getNamespace()) && CONTROLLER_PATH.equals(id.getPath());
    }

    public static boolean isSegment(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Prefix match, so segments of every wood type count.
        return VRRW_NAMESPACE.equals(id.getNamespace()) && id.getPath().startsWith(SEGMENT_PREFIX);
    }

    public static boolean isTreePart(BlockState state) {
        return isController(state) || isSegment(state);
    }

    /**
     * Takes the controller state as it was before chopping, so a proxy block left in its place can
     * still produce the original root shape.
     */
    public static @Nullable VoxelShape rootCollisionShape(BlockState originalControllerState) {
        if (originalControllerState == null || !isController(originalControllerState) || rootShapeLookupFailed) {
            return null;
        }

        Method method = rootShapeMethod;
        // Double-checked locking: the field is read again inside the lock so only one thread runs
        // Class.forName and getMethod.
        if (method == null) {
            synchronized (VrrwTreeCompat.class) {
                method = rootShapeMethod;
                if (method == null && !rootShapeLookupFailed) {
                    try {
                        Class<?> layoutClass = Class.forName(COLLISION_LAYOUT_CLASS);
                        method = layoutClass.getMethod("rootShape", BlockState.class);
                        rootShapeMethod = method;
                    } catch (ReflectiveOperationException | LinkageError error) {
                        rootShapeLookupFailed = true;
                        LOGGER.warn("VRRW root collision API unavailable; using transient fallback", error);
                        return null;
                    }
                }
            }
        }

        // Still null when another thread set the failure flag while this one waited for the lock.
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(null, originalControllerState);
            // A non-VoxelShape result is treated as no shape.
            return value instanceof VoxelShape shape ? shape : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not resolve VRRW root collision shape", error);
            return null;
        }
    }

    public static @Nullable TreeInfo describeController(Level level, BlockPos root) {
        // Returns null both for an unloaded chunk and for a root that is no longer a controller,
        // e.g. after chopping.
        BlockState controller = loadedBlockState(level, root);
        if (controller == null) {
            return null;
        }
        if (!isController(controller)) {
            return null;
        }

        // collision_schema gates whether procedural and wood_type are read at all; without it
        // procedural is false and the wood type comes from the segments above.
        boolean modeKnown = readBoolean(controller, "collision_schema", false);
        boolean procedural = modeKnown && readBoolean(controller, "procedural", false);
        String woodType = modeKnown ? readPropertyText(controller, "wood_type") : null;
        if (woodType == null) {
            // Checks the five blocks above the root (root at y=64 checks y=65 to 69) and keeps the
            // first segment's type. Segment types are normalized and so never null. If no segment
            // is found, woodType stays null and TreeInfo turns it into "oak".
            for (int dy = 1; dy <= 5; dy++) {
                BlockState segment = loadedBlockState(level, root.above(dy));
                if (segment == null) {
                    continue;
                }
                String candidate = woodTypeFromSegment(segment);
                if (candidate != null) {
                    woodType = candidate;
                    break;
                }
            }
        }
        // Scale is fixed at 1.0 for a standing tree; yaw comes from ObjCollisionProvider.
        return new TreeInfo(root, woodType, readVariant(controller), procedural, modeKnown, 1.0F, ObjCollisionProvider.standingTreeYawRadians(level, root));
    }

    /**
     * Accepts a controller or a segment position; any other block, or an unloaded one, gives null.
     */
    public static @Nullable TreeInfo resolveController(Level level, BlockPos treePartPos) {
        BlockState state = loadedBlockState(level, treePartPos);
        if (state == null) {
            return null;
        }
        if (isController(state)) {
            return describeController(level, treePartPos);
        }
        if (!isSegment(state)) {
            return null;
        }

        Method method = findControllerMethod;
        if (method == null && !layoutLookupFailed) {
            synchronized (VrrwTreeCompat.class) {
                method = findControllerMethod;
                if (method == null && !layoutLookupFailed) {
                    try {
                        Class<?> layoutClass = Class.forName(COLLISION_LAYOUT_CLASS);
                        method = layoutClass.getMethod("findController", BlockGetter.class, BlockPos.class);
                        findControllerMethod = method;
                    } catch (ReflectiveOperationException | LinkageError error) {
                        layoutLookupFailed = true;
                        LOGGER.warn("VRRW controller lookup API unavailable", error);
                        return null;
                    }
                }
            }
        }
        if (method == null) {
            return null;
        }
        try {
            // The Level is passed as the BlockGetter the mod's findController expects; only a
            // BlockPos result is used.
            Object value = method.invoke(null, level, treePartPos);
            if (!(value instanceof BlockPos root)) {
                return null;
            }
            TreeInfo resolved = describeController(level, root);
            if (resolved != null) {
                return resolved;
            }
            // The original root has been replaced by an AxeChopped proxy. Recover the controller from its stored
            // data, but only when this proxy is actually one of the original controller's collision cells.
            if (!(loadedBlockEntity(level, root) instanceof AxeChoppedBlockEntity chopped) || !chopped.isVrrwTree()) {
                return null;
            }
            // Everything except the root position is taken from the block entity's stored data,
            // and modeKnown is set to true.
            TreeInfo cutTree = new TreeInfo(root, chopped.getVrrwWoodType(), chopped.getVrrwVariantId(),
                    chopped.isVrrwProcedural(), true, chopped.getVrrwScale(), chopped.getVrrwTreeYawRad());
            // Returned only if the proxy position is one of the cells in the layout of the stored
            // original controller state.
            return ownsProxy(level, treePartPos, cutTree, chopped.getOriginalState()) ? cutTree : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not resolve VRRW controller for tree proxy {}", treePartPos, error);
            return null;
        }
    }

    /**
     * Removes only blocks of the tree's wood type that carry the same ownership id as the controller currently being
     * chopped.
     */
    public static void removeCollisionSegments(Level level, TreeInfo tree, BlockState originalControllerState) {
        // Needs the pre-chop controller state because the layout is derived from it, not from
        // whatever block is at the root now.
        if (tree == null || originalControllerState == null || !isController(originalControllerState)) {
            return;
        }
        List<?> layout = collisionLayout(originalControllerState, tree);
        if (layout == null || layout.isEmpty()) {
            return;
        }

        for (Object segment : layout) {
            BlockPos offset = segmentOffset(segment);
            if (offset == null) {
                continue;
            }
            // Layout offsets are relative to the root, so each is added to the root position.
            BlockPos target = tree.root().offset(offset);
            BlockState state = loadedBlockState(level, target);
            if (state == null) {
                continue;
            }
            // Ownership rule: a positive expected id needs an equal collision_id on the block.
            // Otherwise the block must read 0, which is also the default when it has no such
            // property. For example, expected 3 with block 3 is owned, while expected 3 with block
            // 0 is not.
            Integer expectedCollisionId = segmentCollisionId(segment);
            int actualCollisionId = readInt(state, "collision_id", 0);
            boolean owned = expectedCollisionId != null && expectedCollisionId > 0
                    ? actualCollisionId == expectedCollisionId
                    : actualCollisionId == 0;
            // Both ownership and wood type must match, so a same-kind block at this offset that
            // belongs to a neighbouring tree stays. UPDATE_ALL notifies neighbours and sends the
            // change to clients.
            if (owned && tree.woodType().equals(woodTypeFromSegment(state))) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Collects the world-space collision boxes of the tree's root shape and of every segment it owns.
     */
    public static java.util.List<AABB> collisionProxyBoxes(Level level, TreeInfo tree) {
        // Always returns an unmodifiable list, empty when nothing can be resolved.
        if (level == null || tree == null) {
            return java.util.List.of();
        }
        BlockState controller = loadedBlockState(level, tree.root());
        if (controller == null || !isController(controller)) {
            // When the root already holds a chopped proxy, its stored original state stands in for
            // the controller so the layout can still be rebuilt.
            if (loadedBlockEntity(level, tree.root()) instanceof AxeChoppedBlockEntity chopped && chopped.isVrrwTree()) {
                controller = chopped.getOriginalState();
            }
        }
        if (controller == null || !isController(controller)) {
            return java.util.List.of();
        }

        ArrayList<AABB> boxes = new ArrayList<>();
        // The root shape is added first; layout segment boxes follow in layout order.
        VoxelShape rootShape = rootCollisionShape(controller);
        if (rootShape != null && !rootShape.isEmpty()) {
            addWorldBoxes(boxes, rootShape, tree.root());
        }

        List<?> layout = collisionLayout(controller, tree);
        if (layout == null || layout.isEmpty()) {
            // Without a layout only the root boxes are returned.
            return java.util.List.copyOf(boxes);
        }
        for (Object segment : layout) {
            BlockPos offset = segmentOffset(segment);
            if (offset == null) {
                continue;
            }
            BlockPos target = tree.root().offset(offset);
            BlockState state = loadedBlockState(level, target);
            if (state == null) {
                continue;
            }
            Integer expectedCollisionId = segmentCollisionId(segment);
            int actualCollisionId = readInt(state, "collision_id", 0);
            boolean owned = expectedCollisionId != null && expectedCollisionId > 0
                    ? actualCollisionId == expectedCollisionId
                    : actualCollisionId == 0;
            if (!owned || !tree.woodType().equals(woodTypeFromSegment(state))) {
                continue;
            }
            // Uses the block's outline shape from getShape, not getCollisionShape.
            VoxelShape shape = state.getShape(level, target);
            if (shape == null || shape.isEmpty()) {
                continue;
            }
            addWorldBoxes(boxes, shape, target);
        }
        return java.util.List.copyOf(boxes);
    }

    private static void addWorldBoxes(java.util.List<AABB> destination, VoxelShape shape, BlockPos pos) {
        // toAabbs gives boxes in block-local coordinates; move shifts them into world space, e.g.
        // 0.25 to 0.75 at x=10 becomes 10.25 to 10.75.
        for (AABB box : shape.toAabbs()) {
            destination.add(box.move(pos.getX(), pos.getY(), pos.getZ()));
        }
    }

    /**
     * The proxy must match the tree's wood type and sit at a layout cell whose ownership rule
     * matches its collision_id.
     */
    private static boolean ownsProxy(Level level, BlockPos proxyPos, TreeInfo tree, BlockState originalControllerState) {
        if (originalControllerState == null || !isController(originalControllerState)) {
            return false;
        }
        BlockState proxyState = loadedBlockState(level, proxyPos);
        if (proxyState == null || !tree.woodType().equals(woodTypeFromSegment(proxyState))) {
            return false;
        }
        int actualCollisionId = readInt(proxyState, "collision_id", 0);
        List<?> layout = collisionLayout(originalControllerState, tree);
        if (layout == null) {
            return false;
        }
        // The first layout entry landing on proxyPos decides the result; a position outside the
        // layout yields false.
        for (Object segment : layout) {
            BlockPos offset = segmentOffset(segment);
            if (offset != null && tree.root().offset(offset).equals(proxyPos)) {
                Integer expectedCollisionId = segmentCollisionId(segment);
                return expectedCollisionId != null && expectedCollisionId > 0
                        ? actualCollisionId == expectedCollisionId
                        : actualCollisionId == 0;
            }
        }
        return false;
    }

    private static @Nullable BlockState loadedBlockState(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // Prefers the mod's getLoadedBlockState. A missing method is recorded silently and the
        // chunk read below is used instead.
        Method method = loadedBlockStateMethod;
        if (method == null && !loadedBlockStateLookupFailed) {
            synchronized (VrrwTreeCompat.class) {
                method = loadedBlockStateMethod;
                if (method == null && !loadedBlockStateLookupFailed) {
                    try {
                        method = Class.forName(COLLISION_LAYOUT_CLASS).getMethod("getLoadedBlockState", BlockGetter.class, BlockPos.class);
                        loadedBlockStateMethod = method;
                    } catch (ReflectiveOperationException | LinkageError missing) {
                        loadedBlockStateLookupFailed = true;
                    }
                }
            }
        }
        if (method != null) {
            try {
                Object value = method.invoke(null, level, pos);
                return value instanceof BlockState state ? state : null;
            } catch (ReflectiveOperationException | RuntimeException error) {
                LOGGER.warn("Could not read loaded VRRW tree block at {}", pos, error);
                return null;
            }
        }
        // The chunk fallback needs a Level for its chunk source; a plain BlockGetter gives null.
        if (!(level instanceof Level world)) {
            return null;
        }
        LevelChunk chunk = loadedChunk(world, pos);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    private static @Nullable BlockEntity loadedBlockEntity(Level level, BlockPos pos) {
        LevelChunk chunk = loadedChunk(level, pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    private static @Nullable LevelChunk loadedChunk(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // The load flag is false, so an unloaded chunk returns null rather than being loaded. The
        // arithmetic shift gives chunk coordinates, e.g. x=31 maps to 1 and x=-1 to -1.
        Object chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk instanceof LevelChunk loaded ? loaded : null;
    }

    private static @Nullable String woodTypeFromSegment(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!VRRW_NAMESPACE.equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        if (!path.startsWith(SEGMENT_PREFIX)) {
            return null;
        }
        // "tree_segment_spruce" gives "spruce", while an unlisted suffix gives "oak" because of
        // normalization.
        return normalizeWoodType(path.substring(SEGMENT_PREFIX.length()));
    }

    private static int readVariant(BlockState state) {
        // Properties are matched by name, not by Property instance; a non-Integer value is
        // ignored.
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if ("variant".equals(entry.getKey().getName()) && entry.getValue() instanceof Integer value) {
                // Keeps the variant in 0 to 7, e.g. 9 becomes 1.
                return Math.floorMod(value, 8);
            }
        }
        return 0;
    }

    private static int readInt(BlockState state, String propertyName, int fallback) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            // The fallback applies when the property is missing or holds no Integer.
            if (propertyName.equals(entry.getKey().getName()) && entry.getValue() instanceof Integer value) {
                return value;
            }
        }
        return fallback;
    }

    private static boolean readBoolean(BlockState state, String propertyName, boolean fallback) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (propertyName.equals(entry.getKey().getName()) && entry.getValue() instanceof Boolean value) {
                return value;
            }
        }
        return fallback;
    }

    private static @Nullable String readPropertyText(BlockState state, String propertyName) {
        // Accepts any property type and returns its value's toString form.
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (propertyName.equals(entry.getKey().getName())) {
                return entry.getValue().toString();
            }
        }
        return null;
    }

    /**
     * Layout sources in order of preference: controllerSegments(BlockState), then
     * create(String,int,boolean), then create(String,int).
     */
    private static @Nullable List<?> collisionLayout(BlockState controllerState, TreeInfo tree) {
        Method method = controllerSegmentsMethod;
        if (method == null && !layoutLookupFailed) {
            synchronized (VrrwTreeCompat.class) {
                method = controllerSegmentsMethod;
                if (method == null && !layoutLookupFailed) {
                    try {
                        Class<?> layoutClass = Class.forName(COLLISION_LAYOUT_CLASS);
                        method = layoutClass.getMethod("controllerSegments", BlockState.class);
                        controllerSegmentsMethod = method;
                    } catch (ReflectiveOperationException | LinkageError error) {
                        // Without controllerSegments(...), fall back to the create(...) layout factories.
                        try {
                            Class<?> layoutClass = Class.forName(COLLISION_LAYOUT_CLASS);
                            method = layoutClass.getMethod("create", String.class, int.class, boolean.class);
                            createLayoutMethod = method;
                        } catch (ReflectiveOperationException | LinkageError ignored) {
                            try {
                                Class<?> layoutClass = Class.forName(COLLISION_LAYOUT_CLASS);
                                method = layoutClass.getMethod("create", String.class, int.class);
                                createLayoutMethod = method;
                            } catch (ReflectiveOperationException | LinkageError missing) {
                                layoutLookupFailed = true;
                                LOGGER.warn("VRRW collision layout API unavailable; felling leaves proxy blocks untouched", missing);
                                return null;
                            }
                        }
                    }
                }
            }
        }
        // Happens when layoutLookupFailed was already set, e.g. by the findController lookup; a
        // previously cached create factory is still used.
        if (method == null) {
            method = createLayoutMethod;
        }
        if (method == null) {
            return null;
        }
        try {
            Object value;
            // Identity comparison selects the argument set for the resolved method.
            if (method == controllerSegmentsMethod) {
                value = method.invoke(null, controllerState);
            } else if (method.getParameterCount() == 3) {
                value = method.invoke(null, tree.woodType(), tree.variantId(), tree.procedural());
            } else {
                // The two-argument factory cannot describe procedural trees.
                if (tree.procedural()) {
                    return null;
                }
                value = method.invoke(null, tree.woodType(), tree.variantId());
            }
            // Any List is accepted; element types are checked later by segmentOffset and
            // segmentCollisionId.
            return value instanceof List<?> list ? list : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not resolve VRRW collision layout for {} variant {}", tree.woodType(), tree.variantId(), error);
            return null;
        }
    }

    private static @Nullable BlockPos segmentOffset(Object segment) {
        Method method = segmentOffsetMethod;
        if (method == null) {
            synchronized (VrrwTreeCompat.class) {
                method = segmentOffsetMethod;
                if (method == null) {
                    try {
                        // Looked up on the runtime class of the first segment seen and reused for
                        // all later ones. A failed lookup is not cached, so it is retried on every
                        // call.
                        method = segment.getClass().getMethod("offset");
                        segmentOffsetMethod = method;
                    } catch (ReflectiveOperationException error) {
                        LOGGER.warn("VRRW collision segment offset API unavailable", error);
                        return null;
                    }
                }
            }
        }
        try {
            Object value = method.invoke(segment);
            return value instanceof BlockPos pos ? pos : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not read VRRW collision segment offset", error);
            return null;
        }
    }

    private static @Nullable Integer segmentCollisionId(Object segment) {
        Method method = segmentCollisionIdMethod;
        if (method == null) {
            synchronized (VrrwTreeCompat.class) {
                method = segmentCollisionIdMethod;
                if (method == null) {
                    try {
                        // Only NoSuchMethodException is caught, and that case returns 0 without
                        // caching, so each call probes again.
                        method = segment.getClass().getMethod("collisionId");
                        segmentCollisionIdMethod = method;
                    } catch (NoSuchMethodException legacyApi) {
                        // Segments without an ownership id are treated as id 0.
                        return 0;
                    }
                }
            }
        }
        try {
            Object value = method.invoke(segment);
            // A non-Number result gives null, which callers handle like an id of 0: the block must
            // carry collision_id 0.
            return value instanceof Number number ? number.intValue() : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.warn("Could not read VRRW collision segment owner id", error);
            return null;
        }
    }

    private static String normalizeWoodType(String value) {
        // Null and every unlisted name map to "oak".
        if (value == null) {
            return "oak";
        }
        // Matching ignores case, so "DARK_OAK" gives "dark_oak" and "Oak" falls to the default
        // "oak".
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove" -> value.toLowerCase(Locale.ROOT);
            default -> "oak";
        };
    }

    /**
     * Canonical form of a tree shared by all methods above; the compact constructor normalizes
     * each field so callers can compare wood types with equals.
     */
    public record TreeInfo(BlockPos root, String woodType, int variantId, boolean procedural, boolean modeKnown, float scale, float treeYawRad) {
        public TreeInfo {
            // A fixed copy, so a mutable position passed in cannot change the record afterwards.
            root = root.immutable();
            woodType = normalizeWoodType(woodType);
            // Keeps variants in 0 to 7, the same range the layout calls receive.
            variantId = Math.floorMod(variantId, 8);
            // Scale is at least 0.01, so 0 or -5 both become 0.01; NaN or infinity becomes 1.0.
            scale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0F;
            treeYawRad = Float.isFinite(treeYawRad) ? treeYawRad : 0.0F;
        }

        /** Creates a tree description with zero yaw. */
        public TreeInfo(BlockPos root, String woodType, int variantId, boolean procedural, boolean modeKnown, float scale) {
            this(root, woodType, variantId, procedural, modeKnown, scale, 0.0F);
        }
    }
}
