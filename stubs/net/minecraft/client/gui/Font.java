// Stand-in for Minecraft 1.21.1's Font: every character is 6 pixels wide and § formatting codes take none: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public int width(String text) {
        if (text == null) return 0;
        String shown = text.replaceAll("(?s)§.?", "");
        return shown.codePointCount(0, shown.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text, formatting codes kept, that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = text.length();
        while (width(text.substring(0, end)) > maxWidth) end = text.offsetByCodePoints(end, -1);
        return text.substring(0, end);
    }
}
