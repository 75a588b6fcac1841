// Stand-in for Minecraft 1.21.1's EntityDataAccessor: only the members this mod calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, T defaultValue) {
}
