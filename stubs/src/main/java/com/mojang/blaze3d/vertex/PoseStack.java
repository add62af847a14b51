// Stand-in for Mojang's PoseStack (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static final class Pose {
    }
}
