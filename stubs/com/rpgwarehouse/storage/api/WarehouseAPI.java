// Stand-in for RPG Warehouse's WarehouseAPI: only the members this mod calls.
package com.rpgwarehouse.storage.api;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The API on DatabaseManager's store. Currency and deposits work on copies of the unlocked tabs
 * (columns x rows slots each, locked slots skipped) and are written back only when they succeed.
 */
public class WarehouseAPI implements IWarehouseAPI {

    @Override
    public ItemStack getItemInSlot(UUID player, int tab, int slot) {
        return DatabaseManager.getItemInSlot(player, tab, slot);
    }

    @Override
    public void setItemInSlot(UUID player, int tab, int slot, ItemStack stack) {
        DatabaseManager.setItemInSlot(player, tab, slot, stack);
        syncOpenMenusForPlayer(player);
    }

    @Override
    public void lockSlot(UUID player, int tab, int slot, String lockId) {
        DatabaseManager.lockSlot(player, tab, slot, lockId);
    }

    @Override
    public void unlockSlot(UUID player, int tab, int slot) {
        DatabaseManager.unlockSlot(player, tab, slot);
    }

    @Override
    public boolean isSlotLocked(UUID player, int tab, int slot) {
        return DatabaseManager.isSlotLocked(player, tab, slot);
    }

    @Override
    public long countCurrency(UUID player, String group) {
        Map<String, Long> values = denominationValues(group);
        List<NonNullList<ItemStack>> grid = load(player);
        long total = 0;
        for (int t = 0; t < grid.size(); t++) {
            for (int s = 0; s < grid.get(t).size(); s++) {
                ItemStack stack = grid.get(t).get(s);
                Long value = values.get(itemId(stack));
                if (value != null && !stack.isEmpty() && !DatabaseManager.isSlotLocked(player, t, s)) {
                    total += stack.getCount() * value;
                }
            }
        }
        return total;
    }

    @Override
    public boolean spendCurrency(UUID player, String group, long amount) {
        if (amount <= 0) return true;
        if (countCurrency(player, group) < amount) return false;
        List<Map.Entry<String, Long>> largestFirst = new ArrayList<>(denominationValues(group).entrySet());
        largestFirst.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<NonNullList<ItemStack>> grid = load(player);
        long owed = amount;
        // Largest coins first, never more than is owed; then the smallest coins that cover the rest.
        for (Map.Entry<String, Long> denom : largestFirst) {
            owed = take(grid, player, denom.getKey(), denom.getValue(), owed, false);
        }
        for (int i = largestFirst.size() - 1; i >= 0 && owed > 0; i--) {
            owed = take(grid, player, largestFirst.get(i).getKey(), largestFirst.get(i).getValue(), owed, true);
        }
        if (owed > 0) return false;
        // Overpaid: the change goes back as coins (a rest no coin can pay is dropped).
        if (owed < 0 && !addCoins(grid, player, largestFirst, -owed)) return false;
        save(player, grid);
        return true;
    }

    @Override
    public boolean giveCurrency(UUID player, String group, long amount) {
        if (amount <= 0) return true;
        List<Map.Entry<String, Long>> largestFirst = new ArrayList<>(denominationValues(group).entrySet());
        if (largestFirst.isEmpty()) return false;
        largestFirst.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<NonNullList<ItemStack>> grid = load(player);
        if (!addCoins(grid, player, largestFirst, amount)) return false;
        save(player, grid);
        return true;
    }

    @Override
    public int depositItemToWarehouse(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return -1;
        UUID id = player.getUUID();
        List<NonNullList<ItemStack>> grid = load(id);
        int first = place(grid, id, stack, stack.getCount());
        if (first == -1) return -1;
        save(id, grid);
        return first;
    }

    @Override
    public void syncOpenMenusForPlayer(UUID player) {
        if (RPGWarehouseMod.currentServer == null) return;
        for (ServerPlayer online : new ArrayList<>(RPGWarehouseMod.currentServer.getPlayerList().getPlayers())) {
            if (online.containerMenu instanceof AuctionHouseMenu menu && player.equals(menu.targetUuid)) {
                // Read the whole tab first: every setItem below saves the container back.
                NonNullList<ItemStack> items = DatabaseManager.getItems(player, menu.activeTab, menu.totalWarehouseSlots);
                for (int i = 0; i < menu.totalWarehouseSlots; i++) {
                    menu.warehouseContainer.setItem(i, items.get(i));
                }
            }
        }
    }

    // --- helpers ---

    private static int slotsPerTab() {
        return ModConfig.get().columns * ModConfig.get().rows;
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Item id to value for the group's coins; the first denomination of an item wins. */
    private static Map<String, Long> denominationValues(String group) {
        Map<String, Long> values = new LinkedHashMap<>();
        ModConfig.CurrencyGroup currency = group == null ? null : ModConfig.get().currencyGroups.get(group);
        if (currency == null) return values;
        for (ModConfig.CurrencyDenomination denom : currency.denominations) {
            if (denom.item != null && denom.value > 0) values.putIfAbsent(denom.item, denom.value);
        }
        return values;
    }

    /** Copies of the unlocked tabs. */
    private static List<NonNullList<ItemStack>> load(UUID player) {
        List<NonNullList<ItemStack>> grid = new ArrayList<>();
        for (int t = 0; t < DatabaseManager.getUnlockedTabs(player); t++) {
            grid.add(DatabaseManager.getItems(player, t, slotsPerTab()));
        }
        return grid;
    }

    private void save(UUID player, List<NonNullList<ItemStack>> grid) {
        for (int t = 0; t < grid.size(); t++) {
            DatabaseManager.saveItems(player, t, grid.get(t));
        }
        syncOpenMenusForPlayer(player);
    }

    /** Removes coins of one item towards what is owed; roundUp may overpay. Returns what is still owed. */
    private static long take(List<NonNullList<ItemStack>> grid, UUID player, String item, long value, long owed, boolean roundUp) {
        for (int t = 0; t < grid.size(); t++) {
            for (int s = 0; s < grid.get(t).size(); s++) {
                long wanted = roundUp ? (owed + value - 1) / value : owed / value;
                if (owed <= 0 || wanted <= 0) return owed;
                ItemStack stack = grid.get(t).get(s);
                if (stack.isEmpty() || !itemId(stack).equals(item) || DatabaseManager.isSlotLocked(player, t, s)) continue;
                int n = (int) Math.min(stack.getCount(), wanted);
                stack.shrink(n);
                if (stack.isEmpty()) grid.get(t).set(s, ItemStack.EMPTY);
                owed -= n * value;
            }
        }
        return owed;
    }

    /** Adds the amount as coins, largest first. False when an item is unknown or the coins do not fit. */
    private static boolean addCoins(List<NonNullList<ItemStack>> grid, UUID player, List<Map.Entry<String, Long>> largestFirst, long amount) {
        long rest = amount;
        for (Map.Entry<String, Long> denom : largestFirst) {
            long coins = rest / denom.getValue();
            if (coins == 0) continue;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(denom.getKey()));
            if (item == Items.AIR) return false;
            if (place(grid, player, new ItemStack(item), coins) == -1) return false;
            rest -= coins * denom.getValue();
        }
        return true;
    }

    /**
     * Puts count items like the template into matching stacks, then into empty slots, skipping
     * locked slots. Returns the first slot used as tab * slotsPerTab + slot, or -1 when not all fit.
     */
    private static int place(List<NonNullList<ItemStack>> grid, UUID player, ItemStack template, long count) {
        int max = Math.max(1, template.getMaxStackSize());
        int first = -1;
        for (int pass = 0; pass < 2 && count > 0; pass++) {
            for (int t = 0; t < grid.size() && count > 0; t++) {
                NonNullList<ItemStack> tab = grid.get(t);
                for (int s = 0; s < tab.size() && count > 0; s++) {
                    if (DatabaseManager.isSlotLocked(player, t, s)) continue;
                    ItemStack here = tab.get(s);
                    int n;
                    if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, template) && here.getCount() < max) {
                        n = (int) Math.min(count, max - here.getCount());
                        here.grow(n);
                    } else if (pass == 1 && here.isEmpty()) {
                        n = (int) Math.min(count, max);
                        tab.set(s, template.copyWithCount(n));
                    } else {
                        continue;
                    }
                    count -= n;
                    if (first == -1) first = t * tab.size() + s;
                }
            }
        }
        return count > 0 ? -1 : first;
    }
}
