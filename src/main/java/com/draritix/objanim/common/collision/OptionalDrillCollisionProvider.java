/*
 * Binds to an optional provider class found by name at runtime. On first use it loads the class,
 * checks that abiVersion() returns 1, binds six static methods as MethodHandles and caches the
 * result, including null when the class is absent or incompatible. Calls follow a token pattern:
 * prepare yields a token, and positive tokens are passed to the query methods and to finish. A
 * non-positive token short-circuits without touching the provider. Exceptions from the provider
 * are swallowed into conservative return values; only VirtualMachineError and ThreadDeath escape.
 */
package com.draritix.objanim.common.collision;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Version-checked companion-mod integration, resolved reflectively so this
 * path never references the provider's classes directly.
 */
final class OptionalDrillCollisionProvider {
    private static final String PROVIDER =
            "com.modperfai.iv.world.vehicle.collision.JointVehicleCollisionProvider";
    /**
     * Only a provider that reports exactly this version is bound.
     */
    private static final int ABI = 1;

    private static volatile Bindings bindings;
    /**
     * bindings is written before resolved, and both are volatile, so a thread that sees resolved
     * as true also sees the matching bindings.
     */
    private static volatile boolean resolved;

    private OptionalDrillCollisionProvider() {
    }

    /**
     * Returns 0 when the provider is absent and -1 when its call throws.
     */
    static long prepare(Entity mover, Level level, AABB originalBox, AABB bounds) {
        Bindings b = bindings();
        if (b == null) return 0L;
        try {
            return (long) b.prepare.invokeExact(mover, level, originalBox, bounds);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            return -1L;
        }
    }

    /**
     * A non-positive token has nothing to guard and returns true; a token with no provider
     * available returns false.
     */
    static boolean beginHardQuery(long token, Entity mover) {
        if (token <= 0L) return true;
        Bindings b = bindings();
        if (b == null) return false;
        try {
            return (boolean) b.beginHardQuery.invokeExact(token, mover);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            return false;
        }
    }

    /**
     * Returns true once the provider call completes without throwing.
     */
    static boolean endHardQuery(long token, Entity mover) {
        if (token <= 0L) return true;
        Bindings b = bindings();
        if (b == null) return false;
        try {
            b.endHardQuery.invokeExact(token, mover);
            return true;
        } catch (Throwable failure) {
            rethrowFatal(failure);
            return false;
        }
    }

    /**
     * Code 0 means the token gives the provider no say; code 2 means the provider is missing or
     * failed.
     */
    static int clipNoStep(long token, Entity mover, AABB start, Vec3 candidate, double[] output) {
        if (token <= 0L) return 0; // no jurisdiction
        Bindings b = bindings();
        if (b == null) return 2;   // provider unavailable
        try {
            return (int) b.clipNoStep.invokeExact(
                    token, mover, start, candidate, output);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            return 2;
        }
    }

    /**
     * Uses the same fallback codes as clipNoStep: 0 without a token, 2 when the provider is
     * missing or failed.
     */
    static int prove(long token, Entity mover, AABB start, Vec3 candidate) {
        if (token <= 0L) return 0;
        Bindings b = bindings();
        if (b == null) return 2;
        try {
            return (int) b.prove.invokeExact(token, mover, start, candidate);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            return 2;
        }
    }

    /**
     * Does nothing for a non-positive token or a missing provider.
     */
    static void finish(long token, Entity mover) {
        if (token <= 0L) return;
        Bindings b = bindings();
        if (b == null) return;
        try {
            b.finish.invokeExact(token, mover);
        } catch (Throwable failure) {
            rethrowFatal(failure);
        }
    }

    /**
     * Double-checked: the fast path reads the volatile flag without locking, and the lock ensures
     * resolution runs once.
     */
    private static Bindings bindings() {
        if (resolved) return bindings;
        synchronized (OptionalDrillCollisionProvider.class) {
            if (resolved) return bindings;
            Bindings found = null;
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Loading without initialization defers the provider's static initializer until a
                // bound method is first invoked. The context loader is preferred, with this
                // class's loader as fallback.
                Class<?> type = Class.forName(
                        PROVIDER, false,
                        loader != null ? loader : OptionalDrillCollisionProvider.class.getClassLoader());
                // A public lookup binds only public members of a public class.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodHandle abiVersion = lookup.findStatic(
                        type, "abiVersion", MethodType.methodType(int.class));
                // invokeExact needs the exact call-site type, hence the cast to int matching the
                // declared return.
                int version = (int) abiVersion.invokeExact();
                if (version == ABI) {
                    found = new Bindings(
                            lookup.findStatic(type, "prepare", MethodType.methodType(
                                    long.class, Entity.class, Level.class, AABB.class, AABB.class)),
                            lookup.findStatic(type, "clipNoStep", MethodType.methodType(
                                    int.class, long.class, Entity.class, AABB.class, Vec3.class,
                                    double[].class)),
                            lookup.findStatic(type, "prove", MethodType.methodType(
                                    int.class, long.class, Entity.class, AABB.class, Vec3.class)),
                            lookup.findStatic(type, "beginHardQuery", MethodType.methodType(
                                    boolean.class, long.class, Entity.class)),
                            lookup.findStatic(type, "endHardQuery", MethodType.methodType(
                                    void.class, long.class, Entity.class)),
                            lookup.findStatic(type, "finish", MethodType.methodType(
                                    void.class, long.class, Entity.class)));
                }
            } catch (ClassNotFoundException | LinkageError unavailable) {
                // A missing/incompatible companion simply omits dynamic integration.
            } catch (Throwable incompatible) {
                // Other failures, such as a missing method or a throwing abiVersion, also leave
                // bindings null. If a fatal error escapes here, resolved stays false and a later
                // call retries.
                rethrowFatal(incompatible);
            }
            // A null result is cached too, so a missing provider is looked up only once.
            bindings = found;
            resolved = true;
            return found;
        }
    }

    /**
     * Returns normally for any throwable that is not fatal, letting the caller fall back.
     */
    private static void rethrowFatal(Throwable failure) {
        if (failure instanceof VirtualMachineError vmError) throw vmError;
        if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
    }

    private record Bindings(
            MethodHandle prepare, MethodHandle clipNoStep, MethodHandle prove,
            MethodHandle beginHardQuery, MethodHandle endHardQuery, MethodHandle finish) {
    }
}
