/*
 * Wraps every Entity.move in two scopes, opened in order and closed in reverse:
 * SurfaceNetPlayerCollision's movement plan and EntityMoveCollisionCoordinator's joint collision
 * transaction. Inside the move, the collide call goes through the coordinator, which runs vanilla
 * collide followed by the SurfaceNet and OBJ adjusters. Inside collide, the bounding-box sweep,
 * the step-shape sweep and the step-up height candidates are each handed to the coordinator
 * together with the vanilla operation, so it can call or replace that operation. The two @Share
 * flags are locals shared between the move wrapper and the collide wrapper within one call of
 * move, and they record which scopes were actually opened.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;
import com.draritix.objanim.common.collision.ObjPlayerCollision;
import com.draritix.objanim.common.sculpt.SnowTreadHandler;
import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The Entity.move harness: SurfaceNet movement scope and the joint collision transaction around
 * each move, and the vanilla collide/step calls routed through EntityMoveCollisionCoordinator.
 */
@Mixin(Entity.class)
public abstract class SurfaceNetEntityCollisionMixin {

    /**
     * The SurfaceNet plan replaces the request; both scopes are closed on every exit, the
     * coordinator first, and only a move that returned normally counts as completed.
     */
    @WrapMethod(method = "move", require = 1)
    private void objanim$surfaceNetMove(MoverType type, Vec3 requestedMove, Operation<Void> original,
            @Share("objanim$surfaceNetMoveEntered") LocalBooleanRef entered,
            @Share("objanim$jointMoveEntered") LocalBooleanRef jointEntered) {
        Entity entity = (Entity) (Object) this;
        // Kept before move() applies its medium/snow multiplier to the request.
        Vec3 originalRequest = requestedMove;
        // Stays false unless every step up to the surface snap returns without throwing; the
        // finally block passes it to the coordinator and uses it to choose between finish and
        // abort.
        boolean completed = false;
        try {
            // The prepared vector, not the caller's request, is what the vanilla move receives
            // below.
            Vec3 prepared = SurfaceNetPlayerCollision.prepareMovement(entity, type, requestedMove);
            // Set only after prepareMovement returns, so a throw there leaves no SurfaceNet scope
            // to close.
            entered.set(true);
            // The coordinator receives both the untouched request and the prepared one.
            EntityMoveCollisionCoordinator.enterMovement(entity, type, originalRequest, prepared);
            // Set only once enterMovement returns, so the finally block never finishes a
            // transaction that failed to open.
            jointEntered.set(true);
            original.call(type, prepared);
            // Ground contact and snow tread are read from the entity's state after vanilla has
            // applied the collided move.
            SurfaceNetPlayerCollision.updateGroundContact(entity, prepared);
            SnowTreadHandler.onMovementCollision(entity);
            // A resting player is lifted onto the surface only on its own moves, never on a
            // server-applied packet move.
            if (type == MoverType.SELF) SurfaceNetPlayerCollision.snapPlayerToSurface(entity);
            completed = true;
        } finally {
            // The coordinator's scope is closed before the SurfaceNet scope and only if it was
            // entered; a thrown move reports completed as false.
            if (jointEntered.get()) EntityMoveCollisionCoordinator.finishMovement(entity, completed);
            if (entered.get()) {
                if (completed) SurfaceNetPlayerCollision.finishMovement(entity);
                else SurfaceNetPlayerCollision.abortMovement(entity);
            }
        }
    }

    /**
     * The legacy SurfaceNet and OBJ adjusters run on the collided move except inside the
     * coordinator's speculative pass, where the providers clip inside collide itself.
     */
    @WrapOperation(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1)
    private Vec3 objanim$jointCollide(Entity entity, Vec3 requestedMove, Operation<Vec3> original,
            @Share("objanim$surfaceNetMoveEntered") LocalBooleanRef entered) {
        // The prepared plan is matched to the vector collide actually receives, which can differ
        // from the one passed to move.
        SurfaceNetPlayerCollision.alignPreparedMovementWithCollisionRequest(entity, requestedMove);
        // The lambda is vanilla collide followed by the adjusters; the coordinator decides which
        // arguments it is called with.
        return EntityMoveCollisionCoordinator.resolvePrivateCollide(entity, requestedMove, args -> {
            Vec3 base = original.call(args);
            // With no SurfaceNet scope flagged, or during the speculative pass, the vanilla result
            // is returned unadjusted.
            if (!entered.get() || EntityMoveCollisionCoordinator.skipSpeculativeSurfaceAdjuster(entity)) {
                return base;
            }
            // SurfaceNet adjusts the vanilla result first, and OBJ then adjusts SurfaceNet's
            // output; both are given the same original request.
            Vec3 surface = SurfaceNetPlayerCollision.adjustMovement(entity, requestedMove, base);
            return ObjPlayerCollision.adjustMovement(entity, requestedMove, surface);
        });
    }

    /**
     * The whole bounding-box sweep inside collide is delegated to the coordinator's hard resolve,
     * which is given the vanilla operation.
     */
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1)
    private Vec3 objanim$jointBoundingBox(Entity mover, Vec3 movement, AABB start, Level level,
            List<VoxelShape> entityShapes, Operation<Vec3> original) {
        return EntityMoveCollisionCoordinator.resolveBoundingBoxHard(mover, movement, start, level, entityShapes, original);
    }

    /**
     * The horizontal sweep used while trying a step-up is delegated to the coordinator in the same
     * way.
     */
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideWithShapes(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1)
    private Vec3 objanim$jointStepShapes(Vec3 horizontal, AABB start, List<VoxelShape> shapes,
            Operation<Vec3> original) {
        return EntityMoveCollisionCoordinator.resolveStepShapes(horizontal, start, shapes, original);
    }

    /**
     * The coordinator can add step-up heights to the vanilla candidate list before collide tries
     * each one.
     */
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collectCandidateStepUpHeights(Lnet/minecraft/world/phys/AABB;Ljava/util/List;FF)[F"),
            require = 1)
    private float[] objanim$jointStepHeights(AABB start, List<VoxelShape> shapes, float maxVanilla,
            float identity, Operation<float[]> original) {
        return EntityMoveCollisionCoordinator.augmentStepHeights(start, shapes, maxVanilla, identity, original);
    }
}
