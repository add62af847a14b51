/*
 * Simulates a water stream leaving a source block by stepping a point under gravity. It then draws
 * that path as a textured tube that grows out from the source over game ticks, plus expanding
 * splash rings and a pool where the stream lands on a solid block. renderStream is the per-frame
 * entry point: it recomputes the path, advances a build progress stored per source position in two
 * concurrent maps, then draws the tube and, once the tube is fully built and an impact exists, the
 * splash. clearBuildProgress drops that stored state so the next render regrows the stream from
 * zero. All vertices are emitted relative to the source block's minimum corner and transformed
 * only by the given pose.
 */
package com.draritix.objanim.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a falling water stream from a source block as a tube mesh that grows along its path,
 * with a splash where the stream hits a solid block.
 */
public class WaterStreamRenderer {

    /**
     * Looked up in the block atlas on every render call, then used by every tube, ring and pool
     * quad.
     */
    private static final ResourceLocation WATER_TEXTURE = ResourceLocation.withDefaultNamespace("block/water_still");

    /**
     * Build progress per source position, measured in the same time units as StreamPoint.time. The
     * companion map holds the game tick of the last advance. Entries stay until clearBuildProgress
     * removes them.
     */
    private static final Map<BlockPos, Float> buildProgressMap = new ConcurrentHashMap<>();
    private static final Map<BlockPos, Long> lastUpdateMap = new ConcurrentHashMap<>();

    /**
     * Each tube ring and each splash ring is made of this many quads. The pool uses two fewer.
     */
    private static final int CIRCLE_SEGMENTS = 12;
    /**
     * The radius bounds clamp the thinning in calculateStreamPath, where radius scales with
     * sqrt(INITIAL_VELOCITY / speed), so the stream narrows as it accelerates.
     */
    private static final float INITIAL_RADIUS = 0.12f;
    private static final float MIN_RADIUS = 0.03f;
    private static final float GRAVITY = 15.0f;
    private static final float INITIAL_VELOCITY = 1.5f;
    private static final float RIPPLE_AMPLITUDE = 0.012f;
    private static final float RIPPLE_FREQUENCY = 6.0f;
    private static final float FLOW_SPEED = 2.5f;

    /**
     * Progress added per elapsed game tick. For example, a path whose last point has time 0.8 is
     * fully built after about 6 ticks (0.8 / 0.15).
     */
    private static final float BUILD_SPEED = 0.15f;
    private static final float BUILD_WAVE_SPEED = 0.08f;

    public static void renderStream(
            Level level,
            BlockPos sourcePos,
            Direction flowDirection,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float partialTick) {

        // Recomputed on every call, so placing or breaking blocks under the stream changes its
        // shape on the next frame.
        StreamPath path = calculateStreamPath(level, sourcePos, flowDirection);
        if (path.points.length < 2) {
            return;
        }

        long currentTime = level.getGameTime();
        BlockPos immutablePos = sourcePos.immutable();

        Float currentProgress = buildProgressMap.get(immutablePos);
        Long lastUpdate = lastUpdateMap.get(immutablePos);

        // Defaults to one tick, so a fresh stream starts at 0.15 rather than at 0.
        long elapsedTicks = 1;
        // Growth restarts from zero when there is no stored state, or when more than 20 ticks have
        // passed since the last advance, meaning the stream went unrendered for a while.
        if (currentProgress == null || lastUpdate == null || (currentTime - lastUpdate) > 20) {
            currentProgress = 0.0f;
        } else {
            // Repeated calls within one tick give 0 elapsed ticks, so progress advances per game
            // tick and not per frame. A clock that moved backwards is also clamped to 0.
            elapsedTicks = Math.max(0, currentTime - lastUpdate);
        }

        float maxBuildTime = path.points[path.points.length - 1].time;
        // The cap leaves 0.5 beyond the last point so the splash can grow. The splash value is
        // (progress - maxBuildTime) * 2, which reaches 1 exactly at the cap. For example, with
        // maxBuildTime 0.8 and progress 1.1 the splash is at 0.6.
        currentProgress = Math.min(maxBuildTime + 0.5f, currentProgress + BUILD_SPEED * elapsedTicks);
        buildProgressMap.put(immutablePos, currentProgress);
        lastUpdateMap.put(immutablePos, currentTime);

        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(WATER_TEXTURE);

        // A translucent render type is used so the alpha fades applied during build-up and to the
        // splash are blended.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();

        // Blue tint multiplied onto the water sprite. Alpha 180 of 255 is the base for all later
        // fades.
        int r = 40;
        int g = 100;
        int b = 200;
        int a = 180;

        // Animation clock that advances 0.05 per tick. partialTick interpolates between ticks, so
        // ripples and scrolling move smoothly between ticks.
        float time = (level.getGameTime() + partialTick) * 0.05f;

        renderTubeMeshWithBuildUp(path, sourcePos, consumer, pose, normal, sprite, r, g, b, a, time, packedLight, currentProgress);

        // The splash is drawn only after the tube has reached its last point and only when the
        // path ended on a block.
        if (path.hasImpact && currentProgress >= maxBuildTime) {
            float splashProgress = Math.min(1.0f, (currentProgress - maxBuildTime) * 2.0f);
            renderSplashWithBuildUp(path.impactPoint, sourcePos, consumer, pose, normal, sprite, r, g, b, a, time, packedLight, splashProgress);
        }
    }

    /**
     * Removing both entries makes the next renderStream for this position take the reset branch
     * and regrow the stream from zero.
     */
    public static void clearBuildProgress(BlockPos sourcePos) {
        buildProgressMap.remove(sourcePos.immutable());
        lastUpdateMap.remove(sourcePos.immutable());
    }

    /**
     * Explicit Euler integration with step 0.04, for at most 2.5 time units, which gives roughly
     * 63 samples. The start is the block centre pushed 0.55 along the flow, just past the block
     * face. Horizontal speed starts at 0.75 and vertical speed at 0.
     */
    private static StreamPath calculateStreamPath(Level level, BlockPos sourcePos, Direction flowDir) {
        // Only the horizontal steps are used, so UP or DOWN give a zero vector and the stream
        // starts at the block centre and falls straight.
        Vec3 flowVec = new Vec3(flowDir.getStepX(), 0, flowDir.getStepZ());

        double startX = sourcePos.getX() + 0.5 + flowVec.x * 0.55;
        double startY = sourcePos.getY() + 0.5;
        double startZ = sourcePos.getZ() + 0.5 + flowVec.z * 0.55;

        List<StreamPoint> points = new ArrayList<>();

        double x = startX, y = startY, z = startZ;
        double vx = flowVec.x * INITIAL_VELOCITY * 0.5;
        double vy = 0.0;
        double vz = flowVec.z * INITIAL_VELOCITY * 0.5;

        float dt = 0.04f;
        float maxTime = 2.5f;
        float totalTime = 0.0f;
        Vec3 impactPoint = null;
        boolean hasImpact = false;

        while (totalTime < maxTime) {
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // At the start speed of 0.75 this gives 0.12 * sqrt(2) ≈ 0.17, which is clamped to
            // 0.12. At speed 6 it gives 0.12 * sqrt(0.25) = 0.06. The 0.3 floor keeps the division
            // bounded near zero speed.
            float radius = (float) (INITIAL_RADIUS * Math.sqrt(INITIAL_VELOCITY / Math.max(0.3, speed)));
            radius = Math.max(MIN_RADIUS, Math.min(INITIAL_RADIUS, radius));

            // Each point is recorded before the step, so the first point is the start position
            // with time 0.
            points.add(new StreamPoint(x, y, z, radius, totalTime));

            // Position moves with the old velocity before gravity changes it. Horizontal speed
            // also creeps up by 0.05 per time unit along the flow.
            x += vx * dt;
            y += vy * dt;
            z += vz * dt;

            vy -= GRAVITY * dt;
            vx += flowVec.x * 0.05 * dt;
            vz += flowVec.z * 0.05 * dt;

            totalTime += dt;

            // Flooring before the int cast maps negative coordinates to the correct block.
            BlockPos checkPos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));

            // The source block itself is never treated as an obstacle, so the stream does not hit
            // the block it leaves from.
            if (!checkPos.equals(sourcePos)) {
                BlockState state = level.getBlockState(checkPos);
                // Any state that is neither air nor liquid stops the stream. Liquids are passed
                // through.
                if (!state.isAir() && !state.liquid()) {
                    // The impact is placed 0.01 above the top face of the hit block at the current
                    // x and z, whichever face was entered. The closing point widens the radius by
                    // 1.3 to flare into the splash.
                    impactPoint = new Vec3(x, checkPos.getY() + 1.01, z);
                    hasImpact = true;
                    points.add(new StreamPoint(x, checkPos.getY() + 1.01, z, radius * 1.3f, totalTime));
                    break;
                }
            }

            // The stream also ends 8 blocks below the source. In that case hasImpact stays false
            // and no splash is drawn.
            if (y < sourcePos.getY() - 8) {
                break;
            }
        }

        return new StreamPath(points.toArray(new StreamPoint[0]), hasImpact, impactPoint);
    }

    /**
     * Each consecutive pair of points becomes a band of CIRCLE_SEGMENTS quads. Every vertex radius
     * is scaled by that point's build factor, so unbuilt parts collapse onto the path line and the
     * front appears to extend outward over ticks.
     */
    private static void renderTubeMeshWithBuildUp(
            StreamPath path,
            BlockPos sourcePos,
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            TextureAtlasSprite sprite,
            int r, int g, int b, int a,
            float time,
            int packedLight,
            float buildProgress) {

        StreamPoint[] points = path.points;
        if (points.length < 2) return;

        float uMin = sprite.getU0();
        float uMax = sprite.getU1();
        float vMin = sprite.getV0();
        float vMax = sprite.getV1();

        double srcX = sourcePos.getX();
        double srcY = sourcePos.getY();
        double srcZ = sourcePos.getZ();

        for (int i = 0; i < points.length - 1; i++) {
            StreamPoint p1 = points[i];
            StreamPoint p2 = points[i + 1];

            float build1 = getPointBuildFactor(p1.time, buildProgress, i, points.length);
            float build2 = getPointBuildFactor(p2.time, buildProgress, i + 1, points.length);

            // Bands whose two ends are both essentially unbuilt are skipped, so nothing is emitted
            // past the growing front.
            if (build1 < 0.01f && build2 < 0.01f) continue;

            // The offset from the source block corner is taken in double before narrowing to
            // float, which keeps precision at large world coordinates.
            float relX1 = (float) (p1.x - srcX);
            float relY1 = (float) (p1.y - srcY);
            float relZ1 = (float) (p1.z - srcZ);
            float relX2 = (float) (p2.x - srcX);
            float relY2 = (float) (p2.y - srcY);
            float relZ2 = (float) (p2.z - srcZ);

            for (int j = 0; j < CIRCLE_SEGMENTS; j++) {
                float angle1 = (float) (2 * Math.PI * j / CIRCLE_SEGMENTS);
                float angle2 = (float) (2 * Math.PI * (j + 1) / CIRCLE_SEGMENTS);

                // Adds up to ±0.1 to the build factor around the circumference, so the growing
                // front of the tube is uneven. The offset fades out as each point finishes building.
                float angularOffset1 = (float) Math.sin(angle1 * 2.0f + p1.time * 3.0f) * 0.1f;
                float angularOffset2 = (float) Math.sin(angle2 * 2.0f + p1.time * 3.0f) * 0.1f;
                float angularOffset3 = (float) Math.sin(angle1 * 2.0f + p2.time * 3.0f) * 0.1f;
                float angularOffset4 = (float) Math.sin(angle2 * 2.0f + p2.time * 3.0f) * 0.1f;

                // The result is clamped to 0..1. For example, build 0.5 with an offset of 0.1
                // gives 0.5 + 0.1 * 0.5 = 0.55.
                float vertBuild1 = Math.max(0, Math.min(1, build1 + angularOffset1 * (1 - build1)));
                float vertBuild1b = Math.max(0, Math.min(1, build1 + angularOffset2 * (1 - build1)));
                float vertBuild2 = Math.max(0, Math.min(1, build2 + angularOffset3 * (1 - build2)));
                float vertBuild2b = Math.max(0, Math.min(1, build2 + angularOffset4 * (1 - build2)));

                // Ripple amplitude is scaled by the vertex build, so vertices near the centre line
                // do not poke out while unbuilt.
                float ripple1 = (float) Math.sin(time * RIPPLE_FREQUENCY + p1.time * 8.0f + angle1 * 2.0f) * RIPPLE_AMPLITUDE * vertBuild1;
                float ripple2 = (float) Math.sin(time * RIPPLE_FREQUENCY + p1.time * 8.0f + angle2 * 2.0f) * RIPPLE_AMPLITUDE * vertBuild1b;
                float ripple3 = (float) Math.sin(time * RIPPLE_FREQUENCY + p2.time * 8.0f + angle1 * 2.0f) * RIPPLE_AMPLITUDE * vertBuild2;
                float ripple4 = (float) Math.sin(time * RIPPLE_FREQUENCY + p2.time * 8.0f + angle2 * 2.0f) * RIPPLE_AMPLITUDE * vertBuild2b;

                // At build 0 the radius is 0 and all four corners sit on the path point.
                float r1 = (p1.radius + ripple1) * vertBuild1;
                float r1b = (p1.radius + ripple2) * vertBuild1b;
                float r2 = (p2.radius + ripple3) * vertBuild2;
                float r2b = (p2.radius + ripple4) * vertBuild2b;

                float cos1 = (float) Math.cos(angle1);
                float sin1 = (float) Math.sin(angle1);
                float cos2 = (float) Math.cos(angle2);
                float sin2 = (float) Math.sin(angle2);

                // Each cross-section circle lies in the horizontal XZ plane at the point's height,
                // not perpendicular to the path direction.
                float x1 = relX1 + cos1 * r1;
                float y1 = relY1;
                float z1 = relZ1 + sin1 * r1;

                float x2 = relX1 + cos2 * r1b;
                float y2 = relY1;
                float z2 = relZ1 + sin2 * r1b;

                float x3 = relX2 + cos2 * r2b;
                float y3 = relY2;
                float z3 = relZ2 + sin2 * r2b;

                float x4 = relX2 + cos1 * r2;
                float y4 = relY2;
                float z4 = relZ2 + sin1 * r2;

                float flowOffset = time * FLOW_SPEED;
                // U runs once around the circumference of the sprite's horizontal range.
                float u1 = uMin + (angle1 / (2 * (float) Math.PI)) * (uMax - uMin);
                float u2 = uMin + (angle2 / (2 * (float) Math.PI)) * (uMax - uMin);
                // V scrolls with the clock and wraps through % 1. For example, p1.time 0.4 with
                // flowOffset 0.3 gives (0.8 + 0.3) % 1 = 0.1.
                float v1 = vMin + ((p1.time * 2.0f + flowOffset) % 1.0f) * (vMax - vMin);
                float v2 = vMin + ((p2.time * 2.0f + flowOffset) % 1.0f) * (vMax - vMin);
                // A segment that crosses the wrap ends at the tile edge.
                if (v2 < v1) v2 = vMax;

                // Normals point horizontally outward, matching the horizontal rings.
                float nx1 = cos1, nz1 = sin1;
                float nx2 = cos2, nz2 = sin2;

                // The band alpha follows the less built of the two ends of its first edge,
                // reaching full alpha at build 2/3. For example, minBuild 0.4 gives 180 * 0.6 =
                // 108.
                float minBuild = Math.min(vertBuild1, vertBuild2);
                int segmentAlpha = (int) (a * Math.min(1.0f, minBuild * 1.5f));

                consumer.addVertex(pose, x1, y1, z1).setColor(r, g, b, segmentAlpha).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx1, 0, nz1);
                consumer.addVertex(pose, x2, y2, z2).setColor(r, g, b, segmentAlpha).setUv(u2, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx2, 0, nz2);
                consumer.addVertex(pose, x3, y3, z3).setColor(r, g, b, segmentAlpha).setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx2, 0, nz2);
                consumer.addVertex(pose, x4, y4, z4).setColor(r, g, b, segmentAlpha).setUv(u1, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx1, 0, nz1);
            }
        }
    }

    // Smoothstep over a 0.3 window once the build progress passes the point's time along the path.
    private static float getPointBuildFactor(float pointTime, float buildProgress, int pointIndex, int totalPoints) {
        float buildThreshold = pointTime;
        // A point starts appearing when progress equals its time and is complete 0.3 later. For
        // example, time 0.5 with progress 0.65 gives 0.5, and smoothstep then returns 0.5 * 0.5 *
        // (3 - 1) = 0.5.
        float relativeProgress = (buildProgress - buildThreshold) / 0.3f;
        relativeProgress = Math.max(0, Math.min(1, relativeProgress));
        return relativeProgress * relativeProgress * (3 - 2 * relativeProgress);
    }

    /**
     * Three expanding flat rings plus a pulsing pool annulus, all at the impact height and all
     * scaled by splashProgress in size and alpha.
     */
    private static void renderSplashWithBuildUp(
            Vec3 impactPoint, BlockPos sourcePos,
            VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            TextureAtlasSprite sprite, int r, int g, int b, int a,
            float time, int packedLight, float splashProgress) {

        if (impactPoint == null || splashProgress < 0.01f) return;

        float relX = (float) (impactPoint.x - sourcePos.getX());
        float relY = (float) (impactPoint.y - sourcePos.getY());
        float relZ = (float) (impactPoint.z - sourcePos.getZ());

        float uMin = sprite.getU0();
        float uMax = sprite.getU1();
        float vMin = sprite.getV0();
        float vMax = sprite.getV1();

        int scaledAlpha = (int) (a * splashProgress);

        for (int ring = 0; ring < 3; ring++) {
            // The clock times 1.5 advances 0.075 per tick, so each ring cycles in about 13 ticks.
            // The three rings are a quarter cycle apart.
            float ringTime = (time * 1.5f + ring * 0.25f) % 1.0f;
            // Over a cycle the radius grows from 0.08 to 0.43 while alpha falls to 0, starting
            // from half of the base alpha.
            float ringRadius = (0.08f + ringTime * 0.35f) * splashProgress;
            float ringAlpha = (1.0f - ringTime) * 0.5f * splashProgress;
            int ringA = (int) (a * ringAlpha);

            // The rings sit 0.01 above the impact and the pool 0.005 above it, so the layers keep
            // distinct heights.
            float y = relY + 0.01f;

            for (int j = 0; j < CIRCLE_SEGMENTS; j++) {
                float angle1 = (float) (2 * Math.PI * j / CIRCLE_SEGMENTS);
                float angle2 = (float) (2 * Math.PI * (j + 1) / CIRCLE_SEGMENTS);

                // Rings are 0.025 thick at full splash. The 0.01 floor keeps the inner edge from
                // going to zero or negative early in the cycle.
                float innerR = Math.max(0.01f, ringRadius - 0.025f * splashProgress);
                float outerR = ringRadius;

                float x1 = relX + (float) Math.cos(angle1) * innerR;
                float z1 = relZ + (float) Math.sin(angle1) * innerR;
                float x2 = relX + (float) Math.cos(angle2) * innerR;
                float z2 = relZ + (float) Math.sin(angle2) * innerR;
                float x3 = relX + (float) Math.cos(angle2) * outerR;
                float z3 = relZ + (float) Math.sin(angle2) * outerR;
                float x4 = relX + (float) Math.cos(angle1) * outerR;
                float z4 = relZ + (float) Math.sin(angle1) * outerR;

                // Only the central 40% of the sprite is sampled for the rings.
                float u1 = uMin + 0.3f * (uMax - uMin);
                float u2 = uMin + 0.7f * (uMax - uMin);
                float v1 = vMin + 0.3f * (vMax - vMin);
                float v2 = vMin + 0.7f * (vMax - vMin);

                consumer.addVertex(pose, x1, y, z1).setColor(r, g, b, ringA).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0, 1, 0);
                consumer.addVertex(pose, x2, y, z2).setColor(r, g, b, ringA).setUv(u2, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0, 1, 0);
                consumer.addVertex(pose, x3, y, z3).setColor(r, g, b, ringA).setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0, 1, 0);
                consumer.addVertex(pose, x4, y, z4).setColor(r, g, b, ringA).setUv(u1, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0, 1, 0);
            }
        }

        // The pool radius pulses between 0.16 and 0.24 at full splash, with a hole of 30% of that
        // radius in the middle.
        float poolRadius = (0.2f + (float) Math.sin(time * 3) * 0.04f) * splashProgress;
        float poolY = relY + 0.005f;
        float innerR = poolRadius * 0.3f;

        // The pool uses 10 segments, so its angles are spaced by 2π/10 rather than by the ring
        // spacing.
        for (int j = 0; j < CIRCLE_SEGMENTS - 2; j++) {
            float angle1 = (float) (2 * Math.PI * j / (CIRCLE_SEGMENTS - 2));
            float angle2 = (float) (2 * Math.PI * (j + 1) / (CIRCLE_SEGMENTS - 2));

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            float x1 = relX + cos1 * innerR;
            float z1 = relZ + sin1 * innerR;
            float x2 = relX + cos2 * innerR;
            float z2 = relZ + sin2 * innerR;
            float x3 = relX + cos2 * poolRadius;
            float z3 = relZ + sin2 * poolRadius;
            float x4 = relX + cos1 * poolRadius;
            float z4 = relZ + sin1 * poolRadius;

            // The inner edge samples the sprite centre at full splash alpha.
            consumer.addVertex(pose, x1, poolY, z1).setColor(r, g, b, scaledAlpha)
                    .setUv(sprite.getU(0.5f), sprite.getV(0.5f)).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(0, 1, 0);
            consumer.addVertex(pose, x2, poolY, z2).setColor(r, g, b, scaledAlpha)
                    .setUv(sprite.getU(0.5f), sprite.getV(0.5f)).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(0, 1, 0);
            // The outer edge uses 60% of the alpha, so the pool fades toward its rim.
            consumer.addVertex(pose, x3, poolY, z3).setColor(r, g, b, (int) (scaledAlpha * 0.6f))
                    .setUv(sprite.getU1(), sprite.getV0()).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(0, 1, 0);
            consumer.addVertex(pose, x4, poolY, z4).setColor(r, g, b, (int) (scaledAlpha * 0.6f))
                    .setUv(sprite.getU0(), sprite.getV0()).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(0, 1, 0);
        }
    }

    /**
     * Sampled path. impactPoint is null exactly when hasImpact is false.
     */
    private static class StreamPath {
        final StreamPoint[] points;
        final boolean hasImpact;
        final Vec3 impactPoint;

        StreamPath(StreamPoint[] points, boolean hasImpact, Vec3 impactPoint) {
            this.points = points;
            this.hasImpact = hasImpact;
            this.impactPoint = impactPoint;
        }
    }

    /**
     * One sample along the path in world coordinates. Its time serves as the build threshold for
     * that point and also drives the texture scroll and ripple phase.
     */
    private static class StreamPoint {
        final double x, y, z;
        final float radius;
        final float time;

        StreamPoint(double x, double y, double z, float radius, float time) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.time = time;
        }
    }
}
