// Stand-in for Minecraft 1.21.1's HoverEvent: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public static class Action<T> {
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>();
    }

    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) {
            this.stack = stack.copy();
        }

        public ItemStack getItemStack() {
            return stack;
        }
    }
}
