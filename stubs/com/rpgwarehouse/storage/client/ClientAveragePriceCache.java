// Stand-in for RPG Warehouse's ClientAveragePriceCache: only the members this mod calls.
package com.rpgwarehouse.storage.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ClientAveragePriceCache {
    /** Item id to currency group to average price, as last received from the server. */
    private static Map<String, Map<String, Double>> prices = new HashMap<>();

    public static void update(Map<String, Map<String, Double>> newPrices) {
        Map<String, Map<String, Double>> copy = new HashMap<>();
        if (newPrices != null) {
            newPrices.forEach((item, byCurrency) -> copy.put(item, new LinkedHashMap<>(byCurrency)));
        }
        prices = copy;
    }

    /** The average price, or 0 when unknown. */
    public static double getAveragePrice(String itemId, String currency) {
        Map<String, Double> byCurrency = prices.get(itemId);
        Double price = byCurrency == null ? null : byCurrency.get(currency);
        return price == null ? 0 : price;
    }

    /** Adds one "Avg price: 12.5 c" line per currency with a known average; nothing when none. */
    public static void appendAveragePriceTooltip(ItemStack stack, List<Component> tooltip) {
        if (stack == null || stack.isEmpty()) return;
        Map<String, Double> byCurrency = prices.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (byCurrency == null) return;
        byCurrency.forEach((currency, price) -> {
            if (price != null && price > 0) {
                tooltip.add(Component.literal("Avg price: " + format(price) + " " + currency));
            }
        });
    }

    private static String format(double price) {
        double rounded = Math.round(price * 10) / 10.0;
        return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }
}
