// Stand-in for Minecraft 1.21.1's HoverEvent: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    public <T> HoverEvent(Action<T> action, T value) {
    }

    public static class Action<T> {
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>();
    }

    public static class ItemStackInfo {
        public ItemStackInfo(ItemStack stack) {
        }
    }
}
