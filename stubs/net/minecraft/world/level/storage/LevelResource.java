// Stand-in for Minecraft 1.21.1's LevelResource: only the members this mod calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
