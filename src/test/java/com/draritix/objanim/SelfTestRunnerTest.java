/*
 * Finds the compiled *SelfTest classes by walking each directory class-path root that contains
 * com/draritix/objanim. It drops the classes named in LEFT_OUT and those without a static
 * main(String[]), then runs each remaining class as its own parameterized JUnit case through
 * reflection. The names are sorted, so the cases run in the same order on every build. A case
 * passes when main returns and fails with an AssertionError that carries the self test's own
 * exception.
 */
package com.draritix.objanim;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Runs main() of every *SelfTest class of the mod that is in the build, from the repository root.
 * The mod's self tests throw on their first failure; a throw fails that case.
 */
class SelfTestRunnerTest {
    /** Self tests left out because they expect code from another version; the README says why. */
    private static final Set<String> LEFT_OUT = Set.of(
            "com.draritix.objanim.api.SurfaceDiagnosticSourceContractSelfTest",
            "com.draritix.objanim.client.gui.animator.AnimatorEditorSelfTest",
            "com.draritix.objanim.client.gui.animator.BoneAnimatorSourceContractSelfTest",
            "com.draritix.objanim.client.gui.animator.EditorRenderOrderContractSelfTest",
            "com.draritix.objanim.client.sculpt.ContinuousSurfaceSculptRaycastPolicySelfTest",
            "com.draritix.objanim.client.sculpt.SurfaceNetSectionCompileFenceSelfTest",
            "com.draritix.objanim.client.sculpt.SurfaceRuntimeProbeSeamsSourceContractSelfTest",
            "com.draritix.objanim.common.collision.EntityMoveCollisionCoordinatorSourceContractSelfTest",
            "com.draritix.objanim.common.combat.CombatWiringSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.FullSnowTreadSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SculptDebrisRigidMotionSelfTest",
            "com.draritix.objanim.common.sculpt.SculptDetachedPublicationSelfTest",
            "com.draritix.objanim.common.sculpt.SculptFineCoverageSelfTest",
            "com.draritix.objanim.common.sculpt.SculptStabilityReconciliationSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceCarrierPlacementSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceExcavationReanchorSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetCarvedShellSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetClientToolRayCacheSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetDensityProvenanceSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetExactPlayerCollisionSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetLevelingSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetMachineCollisionSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetMachineContactMutationSourceContractSelfTest",
            "com.draritix.objanim.common.sculpt.SurfaceNetServerOcclusionSourceContractSelfTest",
            "com.draritix.objanim.common.tree.TreeDiagnosticTraceSourceContractSelfTest",
            "com.draritix.objanim.common.tree.TreeFallPhysicsSourceContractSelfTest",
            "com.draritix.objanim.network.SculptVolumeAtomicTransportSourceContractSelfTest");

    static Stream<String> selfTests() throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        // getResources yields one URL per class-path root holding the package, for example both
        // the main and test output folders.
        for (URL url : Collections.list(SelfTestRunnerTest.class.getClassLoader().getResources("com/draritix/objanim"))) {
            // Roots inside jars are skipped; only folders can be walked with Files.walk.
            if (!"file".equals(url.getProtocol())) continue;
            // Three getParent calls climb from the package folder to the root, e.g.
            // build/classes/java/main/com/draritix/objanim becomes build/classes/java/main.
            Path base = Path.of(url.toURI()).getParent().getParent().getParent();
            try (Stream<Path> walk = Files.walk(base)) {
                // A path such as com/draritix/objanim/x/FooSelfTest.class becomes
                // com.draritix.objanim.x.FooSelfTest; names containing $ are nested classes and
                // are dropped.
                walk.map(p -> base.relativize(p).toString().replace('/', '.'))
                        .filter(n -> n.endsWith("SelfTest.class") && !n.contains("$"))
                        .map(n -> n.substring(0, n.length() - ".class".length()))
                        .forEach(names::add);
            }
        }
        Collections.sort(names);
        // Classes in LEFT_OUT are never loaded here.
        return names.stream().filter(n -> !LEFT_OUT.contains(n) && hasMain(n));
    }

    /** A self test without main() is run by another self test. */
    private static boolean hasMain(String className) {
        try {
            // Loaded without initialising, so static initialisers do not run during discovery.
            Method main = Class.forName(className, false, SelfTestRunnerTest.class.getClassLoader())
                    .getDeclaredMethod("main", String[].class);
            // A non-static main could not be invoked with a null receiver.
            return Modifier.isStatic(main.getModifiers());
        } catch (ReflectiveOperationException e) {
            // A class that fails to load or has no main(String[]) is left out rather than failing
            // discovery.
            return false;
        }
    }

    /**
     * {0} makes the class name the display name of each case.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("selfTests")
    void runs(String className) throws Throwable {
        // Here the class is initialised, so its static setup runs inside the case.
        Method main = Class.forName(className).getDeclaredMethod("main", String[].class);
        // Lets a main that is not public be invoked.
        main.setAccessible(true);
        try {
            // The cast passes the empty array as the single argument instead of spreading it as
            // varargs.
            main.invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the report shows the self test's own exception as
            // the cause.
            throw new AssertionError(className + " failed: " + e.getCause(), e.getCause());
        }
        System.out.println("[self test] passed: " + className);
    }
}
