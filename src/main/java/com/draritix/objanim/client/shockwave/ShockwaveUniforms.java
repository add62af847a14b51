package com.draritix.objanim.client.shockwave;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 지형 셰이더에 충격파 uniform을 올립니다. uniform 이름은 셰이더 JSON과 함께 바꿔야 합니다.
 */
public final class ShockwaveUniforms {
    private ShockwaveUniforms() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnim");

    // 렌더 스레드에서 재사용하는 스테이징 버퍼입니다.
    private static final Matrix4f ORIGIN = new Matrix4f();
    private static final Matrix4f PARAMS = new Matrix4f();
    private static final Matrix4f STYLE = new Matrix4f();

    // 셰이더가 바뀔 때만 uniform 핸들을 다시 조회하기 위한 캐시입니다.
    private static ShaderInstance cachedShader = null;
    private static Uniform originUniform = null;
    private static Uniform paramsUniform = null;
    private static Uniform styleUniform = null;
    private static Uniform globalUniform = null;
    private static boolean lookupFailed = false;
    private static boolean warned = false;
    /** 효과가 꺼진 프레임이 반복되어도 같은 0 uniform을 다시 넣지 않기 위한 렌더 스레드 상태입니다. */
    private static boolean lastUploadWasEmpty = false;

    /**
     * 주어진 셰이더에 현재 파동 상태를 올립니다.
     * 셰이더가 null이거나 렌더 스레드가 아니면 아무것도 하지 않습니다.
     */
    public static void upload(ShaderInstance shader) {
        // The render-thread check is the only guard on the shared staging matrices and the cached
        // handles, which have no lock.
        if (shader == null || !RenderSystem.isOnRenderThread()) return;
        // Shaders are compared by identity, so a reloaded shader object triggers a fresh lookup
        // even when its name is unchanged.
        if (shader != cachedShader) {
            cachedShader = shader;
            originUniform = null;
            paramsUniform = null;
            styleUniform = null;
            globalUniform = null;
            lookupFailed = false;
            // 새 셰이더에 어떤 값이 들어 있는지 알 수 없으므로 빈 파장 상태도 다시 써야 합니다.
            lastUploadWasEmpty = false;
        }
        if (lookupFailed) return;

        try {
            // globalUniform is the last handle resolve assigns, and resolve succeeds only when all
            // four are non-null. A non-null value therefore means this shader's handles are ready.
            if (globalUniform == null && !resolve(shader)) return;

            if (!SmoothTerrainConfigManager.isShockwaveEnabled()) {
                uploadEmpty();
                return;
            }
            // 카메라가 초기화되지 않았으면 파동을 올리지 않습니다.
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            if (!camera.isInitialized()) {
                uploadEmpty();
                return;
            }
            Vec3 cam = camera.getPosition();

            int count = ClientShockwaveField.uploadTo(ORIGIN, PARAMS, STYLE,
                    cam.x, cam.y, cam.z);
            // uploadTo can return 0 even with live waves, when every wave is below the amplitude
            // floor.
            if (count <= 0) {
                uploadEmpty();
                return;
            }
            // Columns past count are uploaded as they were left. ShockGlobal.x carries the count
            // that bounds them.
            originUniform.set(ORIGIN);
            paramsUniform.set(PARAMS);
            styleUniform.set(STYLE);
            // The count goes in x as a float. y and w are always written as 0.
            globalUniform.set((float) count,
                    0f, // 예약 슬롯입니다.
                    SmoothTerrainConfigManager.areShockwaveCracksEnabled() ? 1f : 0f, // 크랙 노이즈 게이트
                    0f);
            // Cleared so that the next empty frame writes zeros again.
            lastUploadWasEmpty = false;
        } catch (Throwable t) {
            // 실패하면 이 셰이더에서만 파장 효과를 끕니다. 셰이더가 바뀌면 핸들을 다시 조회합니다.
            lookupFailed = true;
            originUniform = null;
            paramsUniform = null;
            styleUniform = null;
            globalUniform = null;
            // warned is never reset, so only the first failure across all shaders is logged.
            if (!warned) {
                warned = true;
                LOGGER.warn("[Shockwave] uniform upload failed; terrain waves disabled for this shader", t);
            }
        }
    }

    /**
     * 네 개 uniform 핸들을 조회합니다.
     * 하나라도 선언되지 않았으면 이 셰이더에서는 효과를 끕니다.
     */
    private static boolean resolve(ShaderInstance shader) {
        // All four are looked up even if one is missing. lookupFailed then stops retries until the
        // shader object changes.
        originUniform = shader.getUniform("ShockOrigin");
        paramsUniform = shader.getUniform("ShockParams");
        styleUniform = shader.getUniform("ShockStyle");
        globalUniform = shader.getUniform("ShockGlobal");
        if (originUniform == null || paramsUniform == null
                || styleUniform == null || globalUniform == null) {
            lookupFailed = true;
            LOGGER.debug("[Shockwave] {} does not declare the shockwave uniforms; effect stays off",
                    safeName(shader));
            return false;
        }
        return true;
    }

    /**
     * Only ShockGlobal is written. The matrices keep their last values, and the zero count in x
     * marks them as unused.
     */
    private static void uploadEmpty() {
        // 이미 빈 상태를 썼으면 다시 쓰지 않습니다.
        if (lastUploadWasEmpty) return;
        // 파동 개수를 포함한 모든 성분을 0으로 씁니다.
        globalUniform.set(0f, 0f, 0f, 0f);
        lastUploadWasEmpty = true;
    }

    private static String safeName(ShaderInstance shader) {
        try {
            // String.valueOf turns a null name into "null", and any exception becomes "<unknown>",
            // so logging never throws out of resolve.
            return String.valueOf(shader.getName());
        } catch (Throwable ignored) {
            return "<unknown>";
        }
    }
}
