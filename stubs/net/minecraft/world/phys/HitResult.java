// Stand-in for Minecraft 1.21.1's HitResult: only the members this mod calls.
package net.minecraft.world.phys;

public class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public static HitResult miss() {
        return new HitResult(Type.MISS);
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
