/*
 * Reads the collision coordinator, its mixins, providers and several block classes as plain text
 * from a source root, and asserts that specific call strings, constants and orderings are still
 * present. main resolves the root, loads every file through source, then runs grouped require
 * checks built from contains, ordered, slice and count, stopping with an IllegalStateException at
 * the first broken contract. Only when every group passes does it print a single OK line.
 */
package com.draritix.objanim.common.collision;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Guards the Entity.move harness and coordinator order by checking the source text. */
public final class EntityMoveCollisionCoordinatorSourceContractSelfTest {
    /**
     * Private so the class is never instantiated; all work happens in the static main.
     */
    private EntityMoveCollisionCoordinatorSourceContractSelfTest() {
    }

    /**
     * Runs as a standalone program: the optional first argument is a project root or a source
     * root, and with no arguments the working directory is used.
     */
    public static void main(String[] args) throws IOException {
        Path supplied = args.length == 0
                ? Path.of("").toAbsolutePath()
                : Path.of(args[0]).toAbsolutePath();
        // Accepts either layout: given a project root that contains src/main/java, the checks read
        // from that subdirectory; otherwise the supplied path is taken as the source root itself.
        Path root = Files.isDirectory(supplied.resolve("src/main/java"))
                ? supplied.resolve("src/main/java")
                : supplied;

        // Forward slashes and a trailing slash let these prefixes be concatenated with file names
        // into relative paths that Path.resolve accepts.
        String collisionDirectory = "com/draritix/objanim/common/collision/";
        String sculptDirectory = "com/draritix/objanim/common/sculpt/";
        String mixinDirectory = "com/draritix/objanim/mixin/";
        // Every file is loaded before any check runs, so a missing file fails with its path before
        // any contract message can appear.
        String coordinator = source(root.resolve(collisionDirectory
                + "EntityMoveCollisionCoordinator.java"));
        String optionalDrillProvider = source(root.resolve(collisionDirectory
                + "OptionalDrillCollisionProvider.java"));
        String spatialIndex = source(root.resolve(collisionDirectory + "ObjCollisionSpatialIndex.java"));
        String objCollision = source(root.resolve(collisionDirectory + "ObjPlayerCollision.java"));
        String objProvider = source(root.resolve(collisionDirectory + "ObjCollisionProvider.java"));
        String surfaceNetCollision = source(root.resolve(sculptDirectory + "SurfaceNetPlayerCollision.java"));
        String entityMixin = source(root.resolve(mixinDirectory + "SurfaceNetEntityCollisionMixin.java"));
        String objProxyMixin = source(root.resolve(mixinDirectory + "ObjPlayerCollisionMixin.java"));
        String surfaceProxyMixin = source(root.resolve(mixinDirectory + "SurfaceNetCollisionMixin.java"));
        String objBlock = source(root.resolve("com/draritix/objanim/common/block/AnimatedObjBlock.java"));
        String cutStump = source(root.resolve("com/draritix/objanim/common/block/CutStumpBlock.java"));
        String axeChopped = source(root.resolve(sculptDirectory + "AxeChoppedBlock.java"));

        // Each of the five coordinator entry points and each of the four Entity targets must
        // appear somewhere in the mixin; the "require = 1" tally only needs to reach five, so
        // extra occurrences still pass.
        require(entityMixin.contains("EntityMoveCollisionCoordinator.enterMovement(")
                        && entityMixin.contains("EntityMoveCollisionCoordinator.resolvePrivateCollide(")
                        && entityMixin.contains("EntityMoveCollisionCoordinator.resolveBoundingBoxHard(")
                        && entityMixin.contains("EntityMoveCollisionCoordinator.resolveStepShapes(")
                        && entityMixin.contains("EntityMoveCollisionCoordinator.augmentStepHeights(")
                        && entityMixin.contains("target = \"Lnet/minecraft/world/entity/Entity;collide(")
                        && entityMixin.contains("target = \"Lnet/minecraft/world/entity/Entity;collideBoundingBox(")
                        && entityMixin.contains("target = \"Lnet/minecraft/world/entity/Entity;collideWithShapes(")
                        && entityMixin.contains("target = \"Lnet/minecraft/world/entity/Entity;collectCandidateStepUpHeights(")
                        && count(entityMixin, "require = 1") >= 5,
                "the exact Vanilla collide/step call chain is no longer wrapped exactly once");
        // The explicit index >= 0 test is needed because indexOf returns -1 for a missing
        // coordinator finishMovement call, and -1 would otherwise compare as earlier than any
        // SurfaceNet call and pass.
        require(entityMixin.contains("@Share(\"objanim$surfaceNetMoveEntered\")")
                        && entityMixin.contains("@Share(\"objanim$jointMoveEntered\")")
                        && ordered(entityMixin,
                                "skipSpeculativeSurfaceAdjuster(entity)",
                                "SurfaceNetPlayerCollision.adjustMovement(entity, requestedMove, base)")
                        && entityMixin.indexOf("EntityMoveCollisionCoordinator.finishMovement(") >= 0
                        && entityMixin.indexOf("EntityMoveCollisionCoordinator.finishMovement(")
                        < entityMixin.indexOf("SurfaceNetPlayerCollision.finishMovement("),
                "movement scopes are not exception-safe or coordinator-first on cleanup");

        // Restricts the next check to the text from the resolvePrivateCollide signature up to, but
        // not including, the resolveBoundingBoxHard signature, so matches elsewhere in the
        // coordinator do not count.
        String privateCollide = slice(coordinator, "public static Vec3 resolvePrivateCollide",
                "public static Vec3 resolveBoundingBoxHard");
        // Within that method, the no-provider guard must precede the passthrough call, which must
        // precede setting the speculative flag.
        require(ordered(privateCollide, "if (!tx.anyProviderReady)",
                        "return original.call(mover, request)", "tx.speculative = true")
                        && coordinator.contains("return owns(tx, mover) && tx.speculative;"),
                "no-provider passthrough or side-effect-free speculative RETURN changed");
        String fixedPointMethod = slice(coordinator, "private static Vec3 resolvePassedHard",
                "private static Vec3 resolveWorldNoStep");
        // Because ordered resumes searching after each match, the four clipPassedHard needles must
        // be four distinct occurrences interleaved with the surface, OBJ and drill clips before
        // proveProviders; the count pins the iteration loop header to exactly two copies.
        require(coordinator.contains("MAX_FIXED_POINT = 8")
                        && ordered(fixedPointMethod, "clipPassedHard(current", "clipSurface(tx",
                        "clipPassedHard(current", "clipObj(tx", "clipPassedHard(current",
                        "clipDrill(tx", "clipPassedHard(current", "proveProviders(tx")
                        && coordinator.contains("for (int iteration = 0; iteration < MAX_FIXED_POINT")
                        && count(coordinator, "for (int iteration = 0; iteration < MAX_FIXED_POINT") == 2,
                "bounded hard/Surface/OBJ/drill fixed-point order changed");
        // The second needle contains a newline followed by a fixed indent, so it matches only with
        // that exact line break and spacing; it works across platforms because source converts
        // CRLF to LF.
        require(coordinator.contains("final Vec3[] routeSupport = new Vec3[MAX_ROUTES]")
                        && coordinator.contains("resolveWorldNoStep(\n                    tx, box.move(firstLeg), supportLeg, false)")
                        && coordinator.contains("down.y <= downRequest.y + EPSILON")
                        && coordinator.contains("MAX_SYNTHETIC_STEPS = 24")
                        && coordinator.contains("STEP_QUANTUM = 1.0 / 16.0"),
                "synthetic step support is no longer a bounded two-leg proof");
        String coarseFallback = slice(coordinator, "private static Vec3 coarseFallback",
                "private static Vec3 resolvePassedHard");
        // Besides the ordered fallback steps, the last two terms are negative: the coordinator
        // text must contain neither a setPos call nor a tx.mover.move( call anywhere.
        require(ordered(coarseFallback, "closeHardPhase(tx)", "tx.coarseFallback = true",
                        "forceJointCoarseFallback(tx.mover)", "original.call(tx.mover, request)")
                        && coordinator.contains("if (tx.poisoned || tx.failed)")
                        && coordinator.contains("tx.poisoned = true")
                        && coordinator.contains("tx.depth++")
                        && coordinator.contains("MAX_ROUTES = 64")
                        && coordinator.contains("new ObjCollisionSpatialIndex.MovementSnapshot(64)")
                        && !coordinator.contains(".setPos(") && !coordinator.contains("tx.mover.move("),
                "nested poison, retained-proxy replay, caps or no-recursion contract changed");

        // The drill provider is checked only through string literals, namely the fully qualified
        // class name and the findStatic lookups with their parameter type lists.
        require(optionalDrillProvider.contains("com.modperfai.iv.world.vehicle.collision.JointVehicleCollisionProvider")
                        && optionalDrillProvider.contains("findStatic(type, \"prepare\"")
                        && optionalDrillProvider.contains("findStatic(type, \"clipNoStep\"")
                        && optionalDrillProvider.contains("findStatic(type, \"prove\"")
                        && optionalDrillProvider.contains("findStatic(type, \"beginHardQuery\"")
                        && optionalDrillProvider.contains("findStatic(type, \"endHardQuery\"")
                        && optionalDrillProvider.contains("findStatic(type, \"finish\"")
                        && optionalDrillProvider.contains("long.class, Entity.class, AABB.class, Vec3.class")
                        && optionalDrillProvider.contains("double[].class"),
                "optional drill MethodHandle ABI changed or gained a compile-time edge");

        // Each needle pins one fence of the movement snapshot: the 64-entry cap, the revision and
        // generation comparisons, the instance identity comparison and the ownership filter
        // signature.
        require(spatialIndex.contains("static final class MovementSnapshot")
                        && spatialIndex.contains("Math.min(64, maximum)")
                        && spatialIndex.contains("snapshot.revision != movementRevision")
                        && spatialIndex.contains("handle.generation != snapshot.generations[i]")
                        && spatialIndex.contains("handle.instance != snapshot.instances[i]")
                        && spatialIndex.contains("final long[] ownershipFilterSignatures")
                        && spatialIndex.contains("handle.instance.ownershipFilterSignature()")
                        && spatialIndex.contains("snapshot.ownershipFilterSignatures[i]")
                        && spatialIndex.contains("private volatile long movementRevision")
                        && spatialIndex.contains("if (!liveRevision() || owner == null) return false")
                        && spatialIndex.contains("return liveOwnershipFilter(i)")
                        && spatialIndex.contains("boolean ownsExternal(String providerId, BlockPos anchor)")
                        && objCollision.contains("clipJointNoStep(")
                        && objCollision.contains("proveJointNoStep(")
                        && objCollision.contains("startsInsideSnapshot(snapshot, start)"),
                "OBJ snapshot is no longer bounded, identity-fenced and fail-closed");

        // Both the providers and the blocks that build coarse shapes must route through the
        // coordinator's maySuppress checks; the final two needles require the plain-block proxy
        // method and a literal false return somewhere in the OBJ provider.
        require(surfaceNetCollision.contains("prepareJointCollision(")
                        && surfaceNetCollision.contains("clipJointExact(")
                        && surfaceNetCollision.contains("proveJointExact(")
                        && surfaceNetCollision.contains("forceJointCoarseFallback(")
                        && surfaceNetCollision.contains("EntityMoveCollisionCoordinator.maySuppressSurfaceProxy(entity)")
                        && objProxyMixin.contains("maySuppressObjProxy(self, placed)")
                        && surfaceProxyMixin.contains("maySuppressObjExternalProxy(")
                        && objBlock.contains("maySuppressObjProxy(entityContext.getEntity(), blockEntity)")
                        && cutStump.contains("maySuppressObjExternalProxy(entity,")
                        && axeChopped.contains("maySuppressObjExternalProxy(entityContext.getEntity()")
                        && objProvider.contains("shouldSuppressPlainBlockPlayerProxy(Level level, BlockPos pos) {")
                        && objProvider.contains("return false;"),
                "coarse proxies are no longer matching-mover/owner/phase scoped");

        // Reached only if no require above threw.
        System.out.println("EntityMoveCollisionCoordinatorSourceContractSelfTest: OK");
    }

    /**
     * Searches each needle from just past the end of the previous match, so order and distinct
     * occurrences both matter: needles "a", "a" succeed in "aba" (found at 0, then at 2) but fail
     * in "ab". An empty needle list returns true.
     */
    private static boolean ordered(String source, String... needles) {
        int cursor = 0;
        for (String needle : needles) {
            cursor = source.indexOf(needle, cursor);
            if (cursor < 0) {
                return false;
            }
            cursor += needle.length();
        }
        return true;
    }

    /**
     * The end marker is searched only after the start marker, and the returned text includes the
     * start marker but not the end marker. A missing start sets finish to -1, so the single
     * require catches either marker being absent.
     */
    private static String slice(String source, String start, String end) {
        int begin = source.indexOf(start);
        int finish = begin < 0 ? -1 : source.indexOf(end, begin + start.length());
        require(begin >= 0 && finish > begin, "missing source slice: " + start);
        return source.substring(begin, finish);
    }

    /**
     * Counts non-overlapping occurrences by jumping past each match: "aa" occurs once in "aaa",
     * not twice.
     */
    private static int count(String source, String needle) {
        int total = 0;
        for (int at = 0; (at = source.indexOf(needle, at)) >= 0; at += needle.length()) {
            total++;
        }
        return total;
    }

    /**
     * Fails with the full path when the file is absent. Converting CRLF to LF lets needles that
     * contain "\n" match files saved with Windows line endings.
     */
    private static String source(Path path) throws IOException {
        require(Files.isRegularFile(path), "missing source: " + path);
        return Files.readString(path).replace("\r\n", "\n");
    }

    /**
     * Every contract failure funnels through here, so all messages share one prefix and the first
     * unmet condition ends the run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Entity.move collision source contract failed: " + message);
        }
    }
}
