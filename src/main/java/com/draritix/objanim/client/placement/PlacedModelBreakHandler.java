/*
 * Each client tick, while the left mouse button is held and no screen is open, it ray-casts from
 * the player's eyes against placed-model entities within interaction reach and keeps the nearest
 * hit. If that hit is a block-style model, it tells the server with a START packet once per new
 * target or selection revision, then a PROGRESS packet on every second tick. Releasing the button
 * or aiming elsewhere sends STOP for the previous target and clears the state. The static fields
 * carry that state between ticks, and isBreaking and getBreakingTicks read it.
 */
package com.draritix.objanim.client.placement;

import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.placement.PlacedModelEntity;
import com.draritix.objanim.network.PlacedModelBreakPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public class PlacedModelBreakHandler {
    /**
     * The target entity and its selection revision together name the current break; a change in
     * either one restarts it.
     */
    private static PlacedModelEntity targetEntity = null;
    private static int targetRevision = 0;
    private static int breakingTicks = 0;
    private static boolean wasBreaking = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Returning here leaves the break state untouched, so it is neither stopped nor reset
        // while a screen is open.
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        
        boolean leftMouseHeld = GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), 0) == 1; // 1 == GLFW_PRESS
        
        if (leftMouseHeld) {
            PlacedModelEntity lookingAt = getTargetedPlacedModel(mc);
            
            if (lookingAt != null && lookingAt.isBlock()) {
                int revision = lookingAt.getSelectionRevision();
                // The same entity with a new selection revision also counts as a new target, so
                // the tick count starts again and a fresh START is sent.
                if (targetEntity != lookingAt || targetRevision != revision) {
                    targetEntity = lookingAt;
                    targetRevision = revision;
                    breakingTicks = 0;
                    PlacedModelBreakPacket.sendToServer(lookingAt, PlacedModelBreakPacket.Action.START);
                }
                
                // The counter is zeroed on START and then incremented, so the START tick reaches 1
                // and sends no PROGRESS. The next tick reaches 2 and sends the first one.
                breakingTicks++;
                if (breakingTicks % 2 == 0) { // Send progress every second tick
                    PlacedModelBreakPacket.sendToServer(lookingAt, PlacedModelBreakPacket.Action.PROGRESS);
                }
                wasBreaking = true;
            } else {
                // STOP goes out only if a break was under way; aiming at nothing or at a non-block
                // model just ends it.
                if (wasBreaking && targetEntity != null) {
                    PlacedModelBreakPacket.sendToServer(targetEntity, PlacedModelBreakPacket.Action.STOP);
                }
                resetBreaking();
            }
        } else {
            if (wasBreaking && targetEntity != null) {
                PlacedModelBreakPacket.sendToServer(targetEntity, PlacedModelBreakPacket.Action.STOP);
            }
            resetBreaking();
        }
    }

    private static PlacedModelEntity getTargetedPlacedModel(Minecraft mc) {
        @SuppressWarnings("null")
        Player player = mc.player;
        if (player == null) return null;
        
        double reach = player.entityInteractionRange();
        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getLookAngle();
        Vec3 endPos = eyePos.add(lookVec.scale(reach));
        
        // The box is the player's box grown by the reach on every side. It only narrows the
        // candidates; the real hit test is raycastSelection along the eye-to-reach segment.
        AABB searchBox = player.getBoundingBox().inflate(reach);
        PlacedModelEntity closest = null;
        double closestT = Double.POSITIVE_INFINITY;
        
        for (Entity entity : mc.level.getEntities(player, searchBox)) {
            if (entity instanceof PlacedModelEntity placedModel) {
                ObjCollisionRaycaster.Hit hit = placedModel.raycastSelection(eyePos, endPos);
                // hit.t() orders hits along the segment, so the smallest value is the nearest
                // model; on a tie the first one found is kept.
                if (hit != null && hit.t() < closestT) {
                    closestT = hit.t();
                    closest = placedModel;
                }
            }
        }
        return closest;
    }

    private static void resetBreaking() {
        targetEntity = null;
        targetRevision = 0;
        breakingTicks = 0;
        wasBreaking = false;
    }

    public static boolean isBreaking(PlacedModelEntity entity) {
        // Entities are compared by id rather than by reference, and the result is true only while
        // a break is active.
        return targetEntity != null && targetEntity.getId() == entity.getId() && wasBreaking;
    }

    public static int getBreakingTicks() {
        return breakingTicks;
    }
}
