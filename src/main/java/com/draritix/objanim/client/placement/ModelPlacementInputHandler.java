package com.draritix.objanim.client.placement;

import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.placement.PlacedModelEntity;
import com.draritix.objanim.network.PlaceModelPacket;

import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only input state for the placement ghost. Middle click starts a preview and then confirms
 * it, G toggles snap mode, and R switches what scroll does in snap mode. All state is static, so
 * one client has at most one preview.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public class ModelPlacementInputHandler {
    private static final Logger LOGGER = Logger.getLogger(ModelPlacementInputHandler.class.getName());

    // Input keys

    private static final int MIDDLE_MOUSE = 2;
    private static final int SNAP_KEY = GLFW.GLFW_KEY_G;
    private static final int ROTATE_KEY = GLFW.GLFW_KEY_R;

    // Preview state
    private static boolean previewActive = false;
    /**
     * Null whenever no preview is active; the renderer draws nothing while it is null.
     */
    private static Vec3 previewPosition = null;
    private static float previewHeight = 0f;
    private static String selectedModelPath = null;
    private static float previewRotationY = 0f;     // Model rotation around Y in degrees
    private static float previewScale = 1f;
    private static boolean selectedIsBlock = false; // True if selected item is a block

    private static float baseHeight = 0f; // Base height adjusted for model scale so ghost rests on ground

    // Distance in front of the player at which the preview is placed
    private static final float DEFAULT_DISTANCE = 5.0f;
    private static final float ROTATION_SPEED = 15f; // Degrees per scroll

    // Snap mode state
    private static boolean snapModeActive = false;
    private static Vec3 snapBasePosition = null;      // Base position of targeted block
    private static float snapRotationY = 0f;         // Rotation inherited from targeted model
    private static Direction snapDirection = null;   // Direction model will be placed
    private static Direction snapFace = null;        // Direction to the face
    private static int snapBlockOffset = 0;          // Number of model sizes to step along the snap direction (0 = directly at the face)
    private static float snapScale = 1f;

    private static boolean snapRotationMode = false; // false = move offset, true = rotate

    // Getters for renderer
    public static boolean isPreviewActive() { return previewActive; }
    public static Vec3 getPreviewPosition() { return previewPosition; }
    public static String getSelectedModelPath() { return selectedModelPath; }
    public static float getPreviewRotationY() { return previewRotationY; }
    public static float getPreviewScale() { return previewScale; }
    public static boolean isSelectedBlock() { return selectedIsBlock; }
    public static boolean isSnapModeActive() { return snapModeActive; }

    /**
     * Handle G key for snap mode toggle and R key for move/rotate switch
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Keys are ignored unless a preview is running and no screen is open, so G and R keep
        // their normal use otherwise.
        if (!previewActive) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return;

        // Only handle key press (not release)
        if (event.getAction() != GLFW.GLFW_PRESS) return;

        // Held-key repeats fail the press check above, so holding G toggles only once.
        if (event.getKey() == SNAP_KEY) {
            if (!snapModeActive) {
                activateSnapMode(mc);
            } else {
                deactivateSnapMode();
            }
        } else if (event.getKey() == ROTATE_KEY) {
            // R key toggles between move and rotate mode (only when in snap mode)
            if (snapModeActive) {
                // Only changes what the scroll wheel does; position and rotation stay as they are.
                snapRotationMode = !snapRotationMode;
                if (mc.player != null) {
                    String mode = snapRotationMode ? "ROTATE" : "MOVE";
                    mc.player.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("[OBJAnim] Scroll: " + mode + " | R: switch"),
                            true);
                }
            }
        }
    }

    /**
     * Start the preview or confirm placement with middle mouse click
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.screen != null) return;

        if (event.getButton() != MIDDLE_MOUSE) return;
        if (event.getAction() != GLFW.GLFW_PRESS) return;

        // Cancelled so the game does not also act on the middle click the preview consumed.
        if (!previewActive) {
            startPreview(mc);
            event.setCanceled(true);
        } else {
            confirmPlacement();
            event.setCanceled(true);
        }
    }

    /**
     * Handle mouse scroll for rotation (normal mode) or move/rotate offset (snap mode)
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!previewActive) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return;

        double scrollDelta = event.getScrollDeltaY();

        if (snapModeActive) {
            if (snapRotationMode) {
                previewRotationY += (float)(scrollDelta) * ROTATION_SPEED;
                // Java's % keeps the sign of the dividend, so adding 360 and wrapping again keeps
                // the angle in [0, 360): -15 becomes 345.
                previewRotationY = ((previewRotationY % 360f) + 360f) % 360f;
                // Copied into the snap rotation because updateSnapPosition overwrites
                // previewRotationY from it.
                snapRotationY = previewRotationY;
            } else {
                // Any non-positive delta, zero included, steps back one. The offset has no bound
                // and may go negative, which steps against the snap direction.
                snapBlockOffset += (scrollDelta > 0) ? 1 : -1;
                updateSnapPosition();
            }
        } else {
            previewRotationY += (float)(scrollDelta) * ROTATION_SPEED;
            previewRotationY = ((previewRotationY % 360f) + 360f) % 360f;
        }
        // Cancelled in every active case so the game does not also act on the scroll while a
        // preview is shown.
        event.setCanceled(true);
    }

    /**
     * Update preview position each tick based on player look direction
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!previewActive) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            cancelPreview();
            return;
        }

        // Opening any screen ends the preview and snap mode entirely rather than pausing them.
        if (mc.screen != null) {
            cancelPreview();
            return;
        }

        // In snap mode, don't update position - it's fixed based on scroll offset
        if (!snapModeActive) {
            updatePreviewPosition(mc);
        }
    }

    /**
     * Start the preview mode
     */
    private static void startPreview(Minecraft mc) {
        // Get held item to determine model
        ItemStack held = mc.player.getMainHandItem();
        // Falls back to the offhand only when the main hand is empty. getModelPathFromHeldItem
        // makes the same choice, so the block flag and the path describe the same stack.
        if (held.isEmpty()) {
            held = mc.player.getOffhandItem();
        }

        if (held.isEmpty()) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("[OBJAnim] Hold an item to place!"),
                    true);
            return;
        }

        // Check whether the held item is a block
        selectedIsBlock = held.getItem() instanceof BlockItem;

        // Get model path from item
        selectedModelPath = getModelPathFromHeldItem(mc.player);
        if (selectedModelPath == null || selectedModelPath.isEmpty()) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("[OBJAnim] Hold an item to place!"),
                    true);
            return;
        }

        // Reset for each new preview so rotation and scale from an earlier preview do not carry
        // over.
        previewActive = true;
        previewHeight = 0f;
        previewRotationY = 0f;
        previewScale = 1f;
        baseHeight = 0f;

        updatePreviewPosition(mc);

        String typeStr = selectedIsBlock ? "Block" : "Item";
        LOGGER.fine("[ModelPlacement] Preview started for " + typeStr + ": " + selectedModelPath);
    }

    /**
     * Update preview position based on player's look direction at fixed distance
     */
    private static void updatePreviewPosition(Minecraft mc) {
        Player player = mc.player;
        if (player == null) return;

        // Get player look direction (horizontal only for XZ plane placement)
        Vec3 eyePos = player.getEyePosition(1.0f);
        Vec3 lookVec = player.getLookAngle();

        // Use only horizontal component for XZ plane positioning
        Vec3 horizontalLook = new Vec3(lookVec.x, 0, lookVec.z).normalize();

        // If looking straight up/down, fall back to the player's facing direction
        if (horizontalLook.lengthSqr() < 0.0001) {
            // Looking straight up or down leaves almost no horizontal part, so the cardinal facing
            // is used instead of a zero-length direction.
            horizontalLook = Vec3.atLowerCornerOf(player.getDirection().getNormal());
        }

        // Place preview at fixed distance in front of player
        Vec3 basePos = eyePos.add(horizontalLook.scale(DEFAULT_DISTANCE));

        // Apply height offset based on vertical look angle
        // Looking up = preview higher, looking down = preview lower
        float pitch = player.getXRot();
        // Pitch is -90 looking up and 90 looking down, so the offset spans +5 to -5 blocks. For
        // example, pitch -45 puts the ghost 2.5 above eye height.
        float heightOffset = -(pitch / 90.0f) * DEFAULT_DISTANCE;

        previewPosition = basePos.add(0, heightOffset, 0);
    }

    /**
     * Confirm placement and send packet to server
     */
    private static void confirmPlacement() {
        // Any missing piece ends the preview instead of sending an incomplete placement.
        if (!previewActive || previewPosition == null || selectedModelPath == null) {
            cancelPreview();
            return;
        }

        // Send packet to server with model type flag
        PlaceModelPacket.sendToServer(
                previewPosition.x,
                previewPosition.y,
                previewPosition.z,
                selectedModelPath,
                previewScale,
                previewRotationY,
                0f,  // pitch - reserved
                0f,  // roll - reserved
                selectedIsBlock  // Pass if it's a block
        );

        // Visual feedback
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            String modeStr = snapModeActive ? " [SNAP]" : "";
            String typeStr = selectedIsBlock ? "Block" : "Item";
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("[OBJAnim] " + typeStr + " placed!" + modeStr),
                    true);
        }

        LOGGER.fine("[ModelPlacement] Placed " + (selectedIsBlock ? "block" : "item") + " at: " + previewPosition);

        // If in snap mode, keep it alive for the next placement further along the snap direction
        if (snapModeActive && previewPosition != null) {
            // The placed model becomes the base, so the next ghost sits directly at its face
            snapBasePosition = previewPosition;
            snapScale = previewScale;
            snapBlockOffset = 0;
            updateSnapPosition();
        } else {
            cancelPreview();
        }
    }

    /**
     * Cancel the preview
     */
    private static void cancelPreview() {
        // Also clears all snap state, so a new preview always starts in free mode.
        previewActive = false;
        previewPosition = null;
        previewHeight = 0f;
        previewRotationY = 0f;
        baseHeight = 0f;
        selectedModelPath = null;
        selectedIsBlock = false;
        deactivateSnapMode();
    }

    /**
     * Activate snap mode - uses raytracing to hit placed models
     */
    private static void activateSnapMode(Minecraft mc) {
        Player player = mc.player;
        if (player == null || mc.level == null) return;

        Vec3 eyePos = player.getEyePosition(1.0f);
        Vec3 lookVec = player.getLookAngle();
        // The ray length of 10 matches the entity search radius and the block pick distance below.
        Vec3 endPos = eyePos.add(lookVec.scale(10.0));

        PlacedModelEntity targetEntity = null;
        Vec3 entityHitPoint = null;
        double closestDist = Double.MAX_VALUE;

        // Entities within 10 of the player are tested against the model's own faces; the nearest
        // hit by squared distance wins.
        for (var entity : mc.level.getEntities(player, player.getBoundingBox().inflate(10.0))) {
            if (entity instanceof PlacedModelEntity placedModel) {
                // Use OBJ face-level raycasting instead of bounding box
                ObjCollisionRaycaster.Hit hitResult = placedModel.raycastSelection(eyePos, endPos);
                if (hitResult != null) {
                    double dist = eyePos.distanceToSqr(hitResult.position());
                    if (dist < closestDist) {
                        closestDist = dist;
                        targetEntity = placedModel;
                        entityHitPoint = hitResult.position();
                    }
                }
            }
        }

        // Placed models take priority; block picking runs only when no model face was hit.
        if (targetEntity != null && entityHitPoint != null) {
            // Calculate model center for face detection
            Vec3 entityCenter = targetEntity.position().add(0, targetEntity.getModelScale() * 0.5, 0);

            // Determine face based on hit point relative to model center
            snapFace = determineFace(entityHitPoint, entityCenter, targetEntity.getModelScale());

            // Inherit rotation and scale from targeted model
            snapRotationY = targetEntity.getRotationY();
            snapScale = targetEntity.getModelScale();

            // Base the placement on the targeted entity's position
            snapBasePosition = targetEntity.position();

            // New models step outward along the face that was hit.
            snapDirection = snapFace;
            snapBlockOffset = 0;

            snapModeActive = true;
            previewRotationY = snapRotationY;
            previewScale = snapScale;

            updateSnapPosition();

            String faceStr = snapFace.getName().toUpperCase();
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("[OBJAnim] SNAP " + faceStr + " | Scroll: move | G: off"),
                    true);
            LOGGER.fine("[ModelPlacement] Snap to entity face: " + snapFace + " at: " + snapBasePosition);

        } else {
            // Do standard block picking
            HitResult hit = player.pick(10.0, 1.0f, false);

            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockHitResult blockHit = (BlockHitResult) hit;
                BlockPos hitPos = blockHit.getBlockPos();

                // Get the face of the targeted block
                snapFace = blockHit.getDirection();

                // Base the placement on the block's bottom centre, like a placed model's position
                // updateSnapPosition steps out to the face from there
                snapBasePosition = new Vec3(
                        hitPos.getX() + 0.5,
                        hitPos.getY(),
                        hitPos.getZ() + 0.5
                );

                // For normal block, just use basic direction
                snapDirection = snapFace;

                // Round the current rotation to the nearest 90 degrees
                snapRotationY = Math.round(previewRotationY / 90f) * 90f;
                previewRotationY = snapRotationY;
                // A block counts as one unit, so each step is one block long.
                snapScale = 1.0f;

                snapBlockOffset = 0;

                snapModeActive = true;

                updateSnapPosition();

                String faceStr = snapFace.getName().toUpperCase();
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("[OBJAnim] SNAP " + faceStr + " (block) | Scroll: move | G: off"),
                        true);

            } else {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("[OBJAnim] Look at a placed model or block!"),
                        true);
            }
        }
    }

    /**
     * Determine which face of the model was hit based on ray intersection.
     * Uses the hit position relative to model center to determine primary face.
     */
    private static Direction determineFace(Vec3 hitPoint, Vec3 center, float scale) {
        // Get relative position
        double dx = hitPoint.x - center.x;
        double dy = hitPoint.y - center.y;
        double dz = hitPoint.z - center.z;

        // Normalize by scale to get relative to model size
        dx /= scale;
        dy /= scale;
        dz /= scale;

        // Find primary axis
        double absDx = Math.abs(dx);
        double absDy = Math.abs(dy);
        double absDz = Math.abs(dz);

        if (absDy >= absDx && absDy >= absDz) {
            // Vertical axis wins ties
            return dy > 0 ? Direction.UP : Direction.DOWN;
        } else if (absDx >= absDz) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        } else {
            return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /**
     * Deactivate snap mode
     */
    private static void deactivateSnapMode() {
        // The SNAP OFF message appears only when snap was on, but the reset below always runs, so
        // cancelPreview can call this unconditionally.
        if (snapModeActive) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("[OBJAnim] SNAP OFF"),
                        true);
            }
        }
        snapModeActive = false;
        snapBasePosition = null;
        snapDirection = null;
        snapFace = null;
        snapBlockOffset = 0;
        snapRotationY = 0f;
        snapScale = 1f;
        snapRotationMode = false;
    }

    /**
     * Update preview position based on snap direction and block offset.
     * The offset counts model sizes along the snap direction, starting at the snapped face.
     */
    private static void updateSnapPosition() {
        // Position = base + half a snap size (to reach the face) + offset whole snap sizes + half
        // the preview size (to centre the new model). For example, EAST with snapScale 2,
        // previewScale 2, offset 1 and base x=0 gives 1 + 2 + 1, so x=4.
        if (!snapModeActive || snapBasePosition == null || snapDirection == null) return;

        float blockSize = snapScale;

        // offset moves it in snap direction
        Vec3 faceOffset = new Vec3(
                snapDirection.getStepX() * blockSize * 0.5,
                snapDirection.getStepY() * blockSize * 0.5,
                snapDirection.getStepZ() * blockSize * 0.5
        );
        Vec3 stackOffset = new Vec3(
                snapDirection.getStepX() * blockSize * snapBlockOffset,
                snapDirection.getStepY() * blockSize * snapBlockOffset,
                snapDirection.getStepZ() * blockSize * snapBlockOffset
        );
        Vec3 newBlockOffset = new Vec3(
                snapDirection.getStepX() * previewScale * 0.5,
                snapDirection.getStepY() * previewScale * 0.5,
                snapDirection.getStepZ() * previewScale * 0.5
        );

        previewPosition = snapBasePosition.add(faceOffset).add(stackOffset).add(newBlockOffset);
        // Rotation is forced back to the snap rotation on every update, so rotate mode must write
        // snapRotationY.
        previewRotationY = snapRotationY;
    }

    /**
     * Get model path from held item
     */
    private static String getModelPathFromHeldItem(Player player) {
        // Returns a registry id string. For block items it is the block's id, which can differ
        // from the item's id.
        if (player == null) return null;

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            held = player.getOffhandItem();
        }

        if (held.isEmpty()) return null;

        // Try to get model path from item
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(held.getItem());

        // Check if it's a block item
        if (held.getItem() instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);

            // Return the block's registry id - renderer will handle block models
            return blockId.toString();
        }

        // Otherwise use the item's registry id
        return itemId.toString();
    }
}
