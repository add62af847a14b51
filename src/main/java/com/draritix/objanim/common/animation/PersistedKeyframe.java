/*
 * Extends Keyframe with an integer frame position, an interpolation mode that defaults to LINEAR,
 * and a behavior trigger name that stays null unless it is set.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.config.UnifiedModelConfig;

/** Persisted keyframe with optional behavior binding. */
public final class PersistedKeyframe extends Keyframe {
    public int frame;
    public UnifiedModelConfig.InterpolationType interpolation =
            UnifiedModelConfig.InterpolationType.LINEAR;
    public String behaviorTrigger;
    public PersistedKeyframe() {}
    public PersistedKeyframe(int frame) { this.frame = frame; }
}
