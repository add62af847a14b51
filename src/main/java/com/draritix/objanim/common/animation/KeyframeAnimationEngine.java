/*
 * Keeps one playback state per integer entity id in a static concurrent map; getEntityState
 * creates it lazily and removeEntityState drops it. setEntityAnimation restarts the clock only
 * when the name changes, and getElapsedTime measures time since that restart.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.Keyframe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Keyframe動画エンジン
 * 
 * エンティティごとのアニメーション再生状態を管理する
 */
public class KeyframeAnimationEngine {
    
    private static final Logger LOGGER = Logger.getLogger(KeyframeAnimationEngine.class.getName());
    /**
     * Static and shared by every caller; an entry stays until removeEntityState is called for its
     * id.
     */
    private static final Map<Integer, EntityAnimationState> entityAnimationStates = new ConcurrentHashMap<>();
    
    /**
     * エンティティごとのアニメーション状態管理
     */
    public static class EntityAnimationState {
        public String currentAnimation = "";
        public long startTime;
        public boolean isPlaying = false;
        
        public void setCurrentAnimation(String name) {
            // A null name throws; the initial "" means the first non-empty name starts playback,
            // while setting "" on a fresh state changes nothing and leaves it stopped.
            if (!name.equals(currentAnimation)) {
                currentAnimation = name;
                startTime = System.currentTimeMillis();
                isPlaying = true;
            }
        }
        
        public void pause() {
            isPlaying = false;
        }
        
        public void resume() {
            // startTime is not adjusted, so paused time counts as elapsed: started at 1000, paused
            // at 3000 and resumed at 5000, the value at 6000 is 5000.
            isPlaying = true;
        }
        
        public long getElapsedTime() {
            // While paused this reports 0, not the time reached before pausing.
            return isPlaying ? System.currentTimeMillis() - startTime : 0;
        }
    }
    
    /**
     * エンティティのアニメーション状態を取得
     * 
     * @param entityId エンティティID
     * @return アニメーション状態
     */
    public static EntityAnimationState getEntityState(int entityId) {
        // computeIfAbsent on ConcurrentHashMap is atomic, so concurrent callers for one id get the
        // same state object.
        return entityAnimationStates.computeIfAbsent(entityId, k -> new EntityAnimationState());
    }
    
    /**
     * アニメーションを開始
     * 
     * @param entityId エンティティID
     * @param animationName アニメーション名
     */
    public static void setEntityAnimation(int entityId, String animationName) {
        EntityAnimationState state = getEntityState(entityId);
        state.setCurrentAnimation(animationName);
    }
    
    /**
     * 補間済みフレームを返す（現状は常に空のマップ）
     * 
     * @param animationName アニメーション名
     * @param timeMs 経過時間（ミリ秒）
     * @return キーフレームマップ
     */
    public static Map<String, Keyframe> getInterpolatedFrame(String animationName, long timeMs) {
        return new HashMap<>();
    }
    
    /**
     * 2つのキーフレーム間の補間結果を返す（現状は常に空のマップ）
     * 
     * @param frame1 前のキーフレーム
     * @param frame2 次のキーフレーム
     * @param t 補間値 (0-1)
     * @return 補間されたキーフレーム
     */
    private static Map<String, Keyframe> interpolateKeyframes(Keyframe frame1, Keyframe frame2, float t) {
        return new HashMap<>();
    }
    
    /**
     * 線形補間計算
     */
    private static float lerp(float a, float b, float t) {
        // t is not clamped: a=2, b=6, t=0.25 gives 3, and t above 1 extrapolates past b.
        return a + (b - a) * t;
    }
    
    /**
     * エンティティのアニメーション状態をクリア
     */
    public static void removeEntityState(int entityId) {
        entityAnimationStates.remove(entityId);
    }
}
