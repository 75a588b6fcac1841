// Stand-in for Minecraft 1.21.1's Util: only the members this mod calls.
package net.minecraft;

public class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
