// Stand-in for Minecraft 1.21.1's GuiGraphics: records what is drawn instead of rendering it: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Records texts, items and tooltips as Drawn entries shifted by the pose's translation. fill,
 * blitSprite, the scissor calls and renderItemDecorations do nothing here, where Minecraft draws
 * rectangles and sprites, clips later drawing, and draws counts and durability bars.
 */
public class GuiGraphics {
    /** One drawn thing: a text, an item or a tooltip, with where it went. */
    public record Drawn(String kind, String text, int x, int y, int color) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty()) record("text", text, x, y, color);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", stack.toString(), x, y, 0);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        renderFakeItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        List<String> texts = new ArrayList<>();
        for (Component line : lines) texts.add(line.getString());
        record("tooltip", String.join(" | ", texts), x, y, 0);
    }

    /** Records a drawn thing where the pose's translation puts it. */
    private void record(String kind, String text, int x, int y, int color) {
        drawn.add(new Drawn(kind, text, x + (int) pose.offset()[0], y + (int) pose.offset()[1], color));
    }
}
