// Stand-in for Minecraft 1.21.1's Style: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only colour and hover, of the game's many style fields.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final ChatFormatting color;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, HoverEvent hoverEvent) {
        this.color = color;
        this.hoverEvent = hoverEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, hoverEvent);
    }

}
