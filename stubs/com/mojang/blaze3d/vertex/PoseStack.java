// Stand-in for Blaze3D's PoseStack: a stack of x and y translations: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>(List.of(new float[2]));

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        poses.peek()[0] += x;
        poses.peek()[1] += y;
    }

    /** Where the translations so far move the point 0, 0: x, then y. */
    public float[] offset() {
        return poses.peek();
    }
}
