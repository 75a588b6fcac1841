/*
 * A notification toast drawn on the vanilla system toast sprite, with an orange title line, a
 * white description line and an optional item icon on the left. render reports SHOW until the time
 * value passed in reaches five seconds, then HIDE.
 */
package com.welrolin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class AHToast implements Toast {
    private static final ResourceLocation TOAST_BACKGROUND_SPRITE = ResourceLocation.withDefaultNamespace("toast/system");
    private final Component title;
    private final Component description;
    private final ItemStack icon;

    public AHToast(Component title, Component description, ItemStack icon) {
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    @Override
    public Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastRender) {
        // The background sprite is stretched to the toast's default width and height.
        guiGraphics.blitSprite(TOAST_BACKGROUND_SPRITE, 0, 0, width(), height());
        
        // Text starts at x = 30 to leave room for the 16-pixel icon drawn at 8, 8. The colours are
        // opaque ARGB values, orange for the title and white for the description.
        guiGraphics.drawString(toastComponent.getMinecraft().font, title, 30, 7, 0xFFFFA500, false);
        guiGraphics.drawString(toastComponent.getMinecraft().font, description, 30, 18, 0xFFFFFFFF, false);
        
        // An empty stack draws no icon, leaving that area blank.
        if (!icon.isEmpty()) {
            guiGraphics.renderFakeItem(icon, 8, 8);
        }
        
        // The cutoff is 5000 milliseconds: at 4999 the toast still shows, and from 5000 on it is
        // hidden.
        return timeSinceLastRender >= 5000 ? Visibility.HIDE : Visibility.SHOW;
    }
}
