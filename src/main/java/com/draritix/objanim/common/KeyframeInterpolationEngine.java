/*
 * Expands a sparse set of control keyframes into one keyframe per frame on a fixed timeline of
 * frames 0 to 20. interpolateAllFrames places each control keyframe on a frame and pads both ends.
 * It then fills each frame by copying an exact match or blending its two neighbours through
 * interpolateKeyframes. generateAllFrameNumbers yields the matching numbers 0 to 20.
 */
package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class KeyframeInterpolationEngine {
    /**
     * This is the last frame index, not a count: the loops run from 0 to 20 inclusive, giving 21
     * frames.
     */
    private static final float ANIMATION_DURATION = 20.0f;

    public static List<Keyframe> interpolateAllFrames(List<Keyframe> controlKeyframes, List<Integer> controlFrameNumbers) {
        List<Keyframe> allFrames = new ArrayList<>();
        
        if (controlKeyframes == null || controlKeyframes.isEmpty()) {
            for (int i = 0; i <= (int)ANIMATION_DURATION; i++) {
                allFrames.add(new Keyframe());
            }
            return allFrames;
        }

        TreeMap<Integer, Keyframe> frameMap = new TreeMap<>();
        for (int i = 0; i < controlKeyframes.size(); i++) {
            // Frame numbers pair with keyframes by index. A keyframe without a number goes to
            // frame 0 if it is first and to frame 20 otherwise. put replaces on a repeated frame,
            // so the later keyframe wins: three keyframes and no numbers leave the third at frame
            // 20 and drop the second.
            int frameNum = (controlFrameNumbers != null && i < controlFrameNumbers.size()) 
                ? controlFrameNumbers.get(i) 
                : (i == 0 ? 0 : (int)ANIMATION_DURATION);
            frameMap.put(frameNum, controlKeyframes.get(i));
        }

        // With both ends anchored, every target frame from 0 to 20 has a floor key and a ceiling
        // key. A missing start gets a fresh Keyframe. A missing end repeats the highest keyed
        // frame, so keys at 0 and 8 make frames 8 to 20 equal to frame 8.
        if (!frameMap.containsKey(0)) {
            frameMap.put(0, new Keyframe());
        }
        if (!frameMap.containsKey((int)ANIMATION_DURATION)) {
            frameMap.put((int)ANIMATION_DURATION, frameMap.get(frameMap.lastKey()));
        }

        for (int targetFrame = 0; targetFrame <= (int)ANIMATION_DURATION; targetFrame++) {
            Keyframe frameToAdd;
            
            if (frameMap.containsKey(targetFrame)) {
                frameToAdd = copyKeyframe(frameMap.get(targetFrame));
            } else {
                Integer prevFrameNum = frameMap.floorKey(targetFrame);
                Integer nextFrameNum = frameMap.ceilingKey(targetFrame);

                if (prevFrameNum != null && nextFrameNum != null && !prevFrameNum.equals(nextFrameNum)) {
                    Keyframe prevKf = frameMap.get(prevFrameNum);
                    Keyframe nextKf = frameMap.get(nextFrameNum);
                    // Gives the fraction of the way from the previous key to the next: keys at 5
                    // and 15 with target 9 give t = 4 / 10 = 0.4.
                    float t = (float)(targetFrame - prevFrameNum) / (nextFrameNum - prevFrameNum);
                    frameToAdd = interpolateKeyframes(prevKf, nextKf, t);
                } else if (prevFrameNum != null) {
                    frameToAdd = copyKeyframe(frameMap.get(prevFrameNum));
                } else if (nextFrameNum != null) {
                    frameToAdd = copyKeyframe(frameMap.get(nextFrameNum));
                } else {
                    frameToAdd = new Keyframe();
                }
            }
            
            allFrames.add(frameToAdd);
        }

        return allFrames;
    }

    public static Keyframe interpolateKeyframes(Keyframe keyframe1, Keyframe keyframe2, float t) {
        Keyframe result = new Keyframe();
        // The clamp stops values from being pushed past either keyframe.
        t = Math.max(0.0f, Math.min(1.0f, t));
        
        result.rotationX = keyframe1.rotationX + (keyframe2.rotationX - keyframe1.rotationX) * t;
        result.rotationY = keyframe1.rotationY + (keyframe2.rotationY - keyframe1.rotationY) * t;
        result.rotationZ = keyframe1.rotationZ + (keyframe2.rotationZ - keyframe1.rotationZ) * t;
        
        result.offsetX = keyframe1.offsetX + (keyframe2.offsetX - keyframe1.offsetX) * t;
        result.offsetY = keyframe1.offsetY + (keyframe2.offsetY - keyframe1.offsetY) * t;
        result.offsetZ = keyframe1.offsetZ + (keyframe2.offsetZ - keyframe1.offsetZ) * t;
        
        // A scale of 0 is treated as unset and interpolated from 1
        float scale1X = keyframe1.scaleX != 0 ? keyframe1.scaleX : 1;
        float scale1Y = keyframe1.scaleY != 0 ? keyframe1.scaleY : 1;
        float scale1Z = keyframe1.scaleZ != 0 ? keyframe1.scaleZ : 1;
        float scale2X = keyframe2.scaleX != 0 ? keyframe2.scaleX : 1;
        float scale2Y = keyframe2.scaleY != 0 ? keyframe2.scaleY : 1;
        float scale2Z = keyframe2.scaleZ != 0 ? keyframe2.scaleZ : 1;
        
        result.scaleX = scale1X + (scale2X - scale1X) * t;
        result.scaleY = scale1Y + (scale2Y - scale1Y) * t;
        result.scaleZ = scale1Z + (scale2Z - scale1Z) * t;
        
        // Sound settings are not blended; every in-between frame takes them from the earlier
        // keyframe.
        result.soundPath = keyframe1.soundPath;
        result.soundChance = keyframe1.soundChance;
        result.soundMode = keyframe1.soundMode;
        
        return result;
    }

    public static List<Integer> generateAllFrameNumbers() {
        List<Integer> frameNumbers = new ArrayList<>();
        for (int i = 0; i <= (int)ANIMATION_DURATION; i++) {
            frameNumbers.add(i);
        }
        return frameNumbers;
    }

    /**
     * Copies rotation, offset, scale and sound field by field, so no output frame shares an
     * instance with the inputs or with another frame.
     */
    private static Keyframe copyKeyframe(Keyframe source) {
        Keyframe copy = new Keyframe();
        copy.rotationX = source.rotationX;
        copy.rotationY = source.rotationY;
        copy.rotationZ = source.rotationZ;
        copy.offsetX = source.offsetX;
        copy.offsetY = source.offsetY;
        copy.offsetZ = source.offsetZ;
        copy.scaleX = source.scaleX;
        copy.scaleY = source.scaleY;
        copy.scaleZ = source.scaleZ;
        copy.soundPath = source.soundPath;
        copy.soundChance = source.soundChance;
        copy.soundMode = source.soundMode;
        return copy;
    }
}
