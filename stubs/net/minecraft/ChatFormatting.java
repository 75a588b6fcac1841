// Stand-in for Minecraft 1.21.1's ChatFormatting: only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA
}
