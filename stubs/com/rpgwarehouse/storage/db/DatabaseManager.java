// Stand-in for RPG Warehouse's DatabaseManager: only the members this mod calls.
package com.rpgwarehouse.storage.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * One in-memory store instead of the warehouse database. Stacks go in and come out as copies, so
 * no caller ever holds a stored object.
 */
public class DatabaseManager {
    /** A sale made while the seller was offline, kept so it can be shown on their next join. */
    public record OfflineSale(UUID seller, String source, String itemName, int quantity, long amount, String currency) {
    }

    private static final class Warehouse {
        /** Tab index to its slots; a slot past the end of a list is empty. */
        final Map<Integer, List<ItemStack>> tabs = new HashMap<>();
        /** A new warehouse has two tabs open. */
        int unlockedTabs = 2;
        final Map<Integer, String> tabNames = new HashMap<>();
        /** "tab:slot" to lock id, e.g. a listing id. */
        final Map<String, String> locks = new LinkedHashMap<>();
        String theme = "default";
        final List<OfflineSale> offlineSales = new ArrayList<>();
    }

    private static final Map<UUID, Warehouse> STORE = new HashMap<>();

    private static Warehouse of(UUID player) {
        return STORE.computeIfAbsent(player, k -> new Warehouse());
    }

    /** Empties the whole store, e.g. between test servers. */
    public static synchronized void reset() {
        STORE.clear();
    }

    // --- SQLite driver, used by the auction house for its own database ---

    /** Loads the SQLite JDBC driver; the path is not used. */
    public static void ensureDriverLoaded(Path worldPath) {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("SQLite JDBC driver not found", e);
        }
    }

    public static Connection getSQLiteConnection(String url) throws SQLException {
        return DriverManager.getConnection(url);
    }

    // --- Slots ---

    /** Exactly size copies of the tab's stacks, padded with empty stacks. */
    public static synchronized NonNullList<ItemStack> getItems(UUID player, int tab, int size) {
        NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        List<ItemStack> stored = of(player).tabs.get(tab);
        if (stored != null) {
            for (int i = 0; i < size && i < stored.size(); i++) {
                items.set(i, stored.get(i).copy());
            }
        }
        return items;
    }

    /** Replaces the whole tab with copies of the given stacks. */
    public static synchronized void saveItems(UUID player, int tab, List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) {
            copies.add(stack == null ? ItemStack.EMPTY : stack.copy());
        }
        of(player).tabs.put(tab, copies);
    }

    public static synchronized ItemStack getItemInSlot(UUID player, int tab, int slot) {
        List<ItemStack> stored = of(player).tabs.get(tab);
        return stored != null && slot >= 0 && slot < stored.size() ? stored.get(slot).copy() : ItemStack.EMPTY;
    }

    public static synchronized void setItemInSlot(UUID player, int tab, int slot, ItemStack stack) {
        if (slot < 0) return;
        List<ItemStack> stored = of(player).tabs.computeIfAbsent(tab, k -> new ArrayList<>());
        while (stored.size() <= slot) {
            stored.add(ItemStack.EMPTY);
        }
        stored.set(slot, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    // --- Tabs and theme ---

    public static synchronized int getUnlockedTabs(UUID player) {
        return of(player).unlockedTabs;
    }

    /** The tab's name, or null when it has none. */
    public static synchronized String getTabName(UUID player, int tab) {
        return of(player).tabNames.get(tab);
    }

    public static synchronized String getPlayerTheme(UUID player) {
        return of(player).theme;
    }

    // --- Slot locks ---

    public static synchronized void lockSlot(UUID player, int tab, int slot, String lockId) {
        of(player).locks.put(tab + ":" + slot, lockId);
    }

    public static synchronized void unlockSlot(UUID player, int tab, int slot) {
        of(player).locks.remove(tab + ":" + slot);
    }

    public static synchronized boolean isSlotLocked(UUID player, int tab, int slot) {
        return of(player).locks.containsKey(tab + ":" + slot);
    }

    /** A copy of the player's locks: "tab:slot" to lock id. */
    public static synchronized Map<String, String> getLockedSlots(UUID player) {
        return new LinkedHashMap<>(of(player).locks);
    }

    // --- Offline sales ---

    public static synchronized void recordOfflineSale(UUID seller, String source, String itemName, int quantity, long amount, String currency) {
        of(seller).offlineSales.add(new OfflineSale(seller, source, itemName, quantity, amount, currency));
    }

    /** The seller's recorded offline sales, oldest first; they are cleared once taken. */
    public static synchronized List<OfflineSale> takeOfflineSales(UUID seller) {
        List<OfflineSale> sales = new ArrayList<>(of(seller).offlineSales);
        of(seller).offlineSales.clear();
        return sales;
    }

}
