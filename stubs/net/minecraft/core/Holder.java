// Stand-in for Minecraft 1.21.1's Holder: only the members this mod calls.
package net.minecraft.core;

public record Holder<T>(T value) {
}
