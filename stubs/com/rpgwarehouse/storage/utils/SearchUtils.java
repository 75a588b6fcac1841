// Stand-in for RPG Warehouse's SearchUtils: only the members this mod calls.
package com.rpgwarehouse.storage.utils;

import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class SearchUtils {
    /** True for a blank query, else when the hover name or the item id contains it, ignoring case. */
    public static boolean matchesSearch(ItemStack stack, String query) {
        if (query == null || query.isBlank()) return true;
        if (stack == null) return false;
        String q = query.trim().toLowerCase(Locale.ROOT);
        String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        return name.contains(q) || id.contains(q);
    }
}
