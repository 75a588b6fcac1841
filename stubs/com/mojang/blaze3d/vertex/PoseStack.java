// Stand-in for Blaze3D's PoseStack: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    public void pushPose() {
        depth++;
    }

    public void popPose() {
        depth--;
    }

    public void translate(float x, float y, float z) {
    }
}
