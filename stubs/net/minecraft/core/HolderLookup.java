// Stand-in for Minecraft 1.21.1's HolderLookup: only the members this mod calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
