// Stand-in for Minecraft 1.21.1's ToastComponent: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public void addToast(Toast toast) {
        toasts.add(toast);
        shownAt.add(Util.getMillis());
    }

    public List<Toast> getToasts() {
        return toasts;
    }

    /** Draws each toast with the time since it was added; a toast that answers HIDE is dropped. */
    public void render(GuiGraphics graphics) {
        long now = Util.getMillis();
        for (int i = toasts.size() - 1; i >= 0; i--) {
            if (toasts.get(i).render(graphics, this, now - shownAt.get(i)) == Toast.Visibility.HIDE) {
                toasts.remove(i);
                shownAt.remove(i);
            }
        }
    }
}
