// Stand-in for RPG Warehouse's ClientCurrencyCache: only the members this mod calls.
package com.rpgwarehouse.storage.client;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ClientCurrencyCache {
    /** Currency group to balance, in the order last received. */
    private static Map<String, Entry> balances = new LinkedHashMap<>();

    public static class Entry {
        public final String group;
        /** Item id of the group's icon, e.g. "minecraft:emerald". */
        public final String iconItem;
        public final long warehouse;
        public final long inventory;

        public Entry(String group, String iconItem, long warehouse, long inventory) {
            this.group = group;
            this.iconItem = iconItem;
            this.warehouse = warehouse;
            this.inventory = inventory;
        }

        public long total() {
            return warehouse + inventory;
        }
    }

    /** Replaces every balance with the given entries, keyed by their group. */
    public static void update(List<Entry> entries) {
        Map<String, Entry> map = new LinkedHashMap<>();
        if (entries != null) {
            for (Entry entry : entries) map.put(entry.group, entry);
        }
        balances = map;
    }

    /** Currency group to balance (read-only). */
    public static Map<String, Entry> getBalances() {
        return Collections.unmodifiableMap(balances);
    }

    /** Server side: one entry per configured currency group, warehouse and inventory coins counted apart. */
    public static List<Entry> compute(ServerPlayer player) {
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, ModConfig.CurrencyGroup> group : ModConfig.get().currencyGroups.entrySet()) {
            List<ModConfig.CurrencyDenomination> denominations = group.getValue().denominations;
            long warehouse = RPGWarehouseMod.getAPI().countCurrency(player.getUUID(), group.getKey());
            long inventory = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.isEmpty()) continue;
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                for (ModConfig.CurrencyDenomination denom : denominations) {
                    if (itemId.equals(denom.item)) {
                        inventory += stack.getCount() * denom.value;
                        break;
                    }
                }
            }
            String icon = group.getValue().iconItem;
            if ((icon == null || icon.isEmpty()) && !denominations.isEmpty()) icon = denominations.get(0).item;
            entries.add(new Entry(group.getKey(), icon, warehouse, inventory));
        }
        return entries;
    }
}
