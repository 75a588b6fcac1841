/*
 * Builds a container menu that pairs a columns-by-rows grid of stored items, shown one tab at a
 * time, with the player's 27 main and 9 hotbar inventory slots. On the server, the constructor
 * loads the tab count, 64 tab names and the active tab's items through DatabaseManager. Grid
 * edits, tab switches and closing the menu write the active tab back. broadcastChanges sends tab
 * state and currency balances to the client only when they differ from what was last sent. Locked
 * cells are refused both in clicked and in each grid slot's mayPlace and mayPickup, and
 * applyColumnLayout swaps in new slot objects to scroll the visible columns.
 */
package com.welrolin.inventory;

import com.welrolin.network.AHPackets;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;
import com.rpgwarehouse.storage.platform.Platform;
import com.rpgwarehouse.storage.platform.PlatformHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * The slot list order is fixed: indices 0 to totalWarehouseSlots-1 are grid cells, the next 27 are
 * the main inventory and the last 9 are the hotbar. quickMoveStack, clicked and applyColumnLayout
 * all rely on this order.
 */
public class AuctionHouseMenu extends AbstractContainerMenu {
    public final Inventory playerInventory;
    public final UUID targetUuid;
    public final String targetName;
    public final int columns;
    public final int rows;
    /**
     * Product of columns and rows, so 9 columns by 6 rows gives 54; it sizes the container, the
     * client list and each per-cell loop.
     */
    public final int totalWarehouseSlots;
    /**
     * Holds only the active tab's items; the other tabs stay in DatabaseManager and are swapped in
     * by changeTabOnServer.
     */
    public final SimpleContainer warehouseContainer;
    
    /**
     * Zero-based tab index used as the DatabaseManager key for loads, saves and lock checks.
     */
    public int activeTab = 0;
    /**
     * Starts at 1 and is replaced from DatabaseManager on the server; changeTabOnServer rejects
     * any tab at or above this count.
     */
    public int unlockedTabs = 1;
    public final String[] tabNames = new String[64];
    public final Map<String, String> clientLockedSlots = new HashMap<>();
    
    // Auction House Client UI states
    public String searchText = "";
    public String category = "All";
    public String sortBy = "start_time";
    public boolean sortAscending = false; // Latest -> Oldest by default

    public final NonNullList<ItemStack> clientWarehouseItems;

    /**
     * Client-side constructor: arguments are read in the order open's writeBuffer writes them
     * (UUID, name, columns, rows), so the two must change together.
     */
    public AuctionHouseMenu(int syncId, Inventory playerInventory, FriendlyByteBuf buf) {
        this(syncId, playerInventory, buf.readUUID(), buf.readUtf(), buf.readInt(), buf.readInt());
    }

    /**
     * Server-side constructor used by open; takes the grid size from the current ModConfig.
     */
    public AuctionHouseMenu(int syncId, Inventory playerInventory, UUID targetUuid, String targetName) {
        this(syncId, playerInventory, targetUuid, targetName, ModConfig.get().columns, ModConfig.get().rows);
    }

    public AuctionHouseMenu(int syncId, Inventory playerInventory, UUID targetUuid, String targetName, int columns, int rows) {
        super(AHModRegistry.AUCTION_HOUSE_MENU.get(), syncId);
        this.playerInventory = playerInventory;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.columns = columns;
        this.rows = rows;
        this.totalWarehouseSlots = this.columns * this.rows;

        // SimpleContainer.setItem calls setChanged, so on the server each setItem, including those
        // in the load loops, rewrites the whole active tab to the database.
        this.warehouseContainer = new SimpleContainer(totalWarehouseSlots) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Client copies of the menu must not write to the database, so the save runs only
                // on the server side.
                if (!playerInventory.player.level().isClientSide) {
                    saveActiveTabToDatabase();
                }
            }
        };

        this.clientWarehouseItems = NonNullList.withSize(totalWarehouseSlots, ItemStack.EMPTY);

        // The client instance skips this block and keeps an empty grid here; only the server reads
        // the database and sends config, theme and tab data.
        if (!playerInventory.player.level().isClientSide) {
            ModPackets.sendConfigSync((ServerPlayer) playerInventory.player);

            // Sync player's selected theme on menu open
            String pTheme = DatabaseManager.getPlayerTheme(playerInventory.player.getUUID());
            ModPackets.sendSyncTheme((ServerPlayer) playerInventory.player, pTheme);

            this.unlockedTabs = DatabaseManager.getUnlockedTabs(targetUuid);
            for (int i = 0; i < 64; i++) {
                String name = DatabaseManager.getTabName(targetUuid, i);
                // Missing names fall back to a one-based label, so tab index 0 shows as Tab 1.
                tabNames[i] = name != null ? name : "Tab " + (i + 1);
            }
            // Each index up to totalWarehouseSlots is read, so getItems must return at least that
            // many stacks.
            NonNullList<ItemStack> items = DatabaseManager.getItems(targetUuid, activeTab, totalWarehouseSlots);
            for (int i = 0; i < totalWarehouseSlots; i++) {
                warehouseContainer.setItem(i, items.get(i));
            }
        }

        setupSlots();
    }

    private void setupSlots() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // The cell index is c + r * columns, so with 9 columns the cell at row 1, column 2
                // is index 11, placed at x 8 + 36 = 44 and y 18 + 18 = 36.
                this.addSlot(new AHWarehouseSlot(this, warehouseContainer, c + r * columns, 8 + c * 18, 18 + r * 18));
            }
        }

        // The inventory starts 14 pixels below the grid; with 6 rows that is 18 + 108 + 14 = 140.
        int playerInvY = 18 + rows * 18 + 14;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // The + 9 skips the hotbar, which holds player inventory indices 0 to 8, so these
                // rows map to indices 9 to 35.
                this.addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, playerInvY + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            // The hotbar sits 58 pixels below the inventory top: three 18-pixel rows plus a
            // 4-pixel gap.
            this.addSlot(new Slot(playerInventory, c, 8 + c * 18, playerInvY + 58));
        }
    }

    /**
     * Opens the menu on the player's own storage, with the player as both viewer and target;
     * writeBuffer supplies what the client-side constructor reads back.
     */
    public static void open(ServerPlayer player) {
        Platform.get().openMenu(player, new PlatformHelper.MenuProvider() {
            @Override
            public MenuType<?> getMenuType() {
                return AHModRegistry.AUCTION_HOUSE_MENU.get();
            }

            @Override
            public void writeBuffer(RegistryFriendlyByteBuf buf) {
                buf.writeUUID(player.getUUID());
                buf.writeUtf(player.getScoreboardName());
                ModConfig config = ModConfig.get();
                // Sends the server's grid size so the client builds the same number of grid slots
                // as the server menu.
                buf.writeInt(config.columns);
                buf.writeInt(config.rows);
            }

            @Override
            public Component getDisplayName() {
                return Component.literal("RPG Auction House");
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory inventory) {
                return new AuctionHouseMenu(syncId, inventory, player.getUUID(), player.getScoreboardName());
            }
        });
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Last values sent to the client; the -1 and null starting values make the first comparison
     * differ.
     */
    private boolean firstSync = true;
    private int lastSyncedUnlockedTabs = -1;
    private int lastSyncedActiveTab = -1;
    private final String[] lastSyncedTabNames = new String[64];
    private long lastBalancesHash = -1;

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (this.playerInventory.player instanceof ServerPlayer serverPlayer) {
            // Tab data is resent on the first call, or when the tab count, active tab or any of
            // the 64 names differ from the last sent copy.
            boolean needsSync = firstSync 
                || lastSyncedUnlockedTabs != unlockedTabs 
                || lastSyncedActiveTab != activeTab;
            
            if (!needsSync) {
                for (int i = 0; i < 64; i++) {
                    if (!Objects.equals(lastSyncedTabNames[i], tabNames[i])) {
                        needsSync = true;
                        break;
                    }
                }
            }

            if (needsSync) {
                AHPackets.sendUpdateAHWarehouse(serverPlayer, this);
                // Average prices are sent once, together with the first tab sync.
                if (firstSync) {
                    ModPackets.sendAveragePrices(serverPlayer);
                }
                firstSync = false;
                lastSyncedUnlockedTabs = unlockedTabs;
                lastSyncedActiveTab = activeTab;
                // Copies the string references; because tabNames entries are replaced rather than
                // edited, later renames still show up as differences.
                System.arraycopy(tabNames, 0, lastSyncedTabNames, 0, 64);
            }

            // Currency balances changes check
            long currentHash = calculateBalancesHash(serverPlayer);
            if (currentHash != lastBalancesHash) {
                ModPackets.sendCurrencyBalances(serverPlayer);
                lastBalancesHash = currentHash;
            }
        }
    }

    /**
     * Each currency group folds in its warehouse total and the value of matching inventory stacks,
     * as (hash * 31 + warehouse) * 31 + inventory in keySet order, so coins moved between the two
     * also count as a change. For example, 5 coins of value 10 add 50 to the inventory value.
     */
    private long calculateBalancesHash(ServerPlayer player) {
        long hash = 0;
        for (String group : ModConfig.get().currencyGroups.keySet()) {
            long wh = RPGWarehouseMod.getAPI().countCurrency(player.getUUID(), group);
            long inv = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!stack.isEmpty()) {
                    String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    // The break means only the first denomination whose item id matches is counted
                    // for a stack.
                    for (ModConfig.CurrencyDenomination denom : ModConfig.get().currencyGroups.get(group).denominations) {
                        if (denom.item.equals(itemId)) {
                            inv += stack.getCount() * denom.value;
                            break;
                        }
                    }
                }
            }
            hash = (hash * 31 + wh) * 31 + inv;
        }
        return hash;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only grid slot ids are checked; negative ids, such as clicks outside the window, and
        // player slots go straight to the default handling.
        if (slotId >= 0 && slotId < totalWarehouseSlots) {
            if (DatabaseManager.isSlotLocked(targetUuid, activeTab, slotId)) {
                // Returning without calling super drops the whole click, so a locked cell cannot
                // be taken from, placed into or swapped.
                return;
            }
        }
        super.clicked(slotId, button, clickType, player);
    }

    @NotNull
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack itemStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            // The copy keeps the original count, because moveItemStackTo shrinks slotStack in
            // place; the comparison below relies on it.
            itemStack = slotStack.copy();

            if (slotIndex < totalWarehouseSlots) {
                if (!this.moveItemStackTo(slotStack, totalWarehouseSlots, totalWarehouseSlots + 36, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotIndex >= totalWarehouseSlots && slotIndex < totalWarehouseSlots + 36) {
                if (!this.moveItemStackTo(slotStack, 0, totalWarehouseSlots, false)) {
                    return ItemStack.EMPTY;
                }
            }

            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved, so EMPTY is returned to report no transfer.
            if (slotStack.getCount() == itemStack.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(player, slotStack);
        }
        return itemStack;
    }

    /**
     * Saves every grid cell, empty ones included, under the current activeTab. Callers must save
     * before changing activeTab, as changeTabOnServer does.
     */
    public void saveActiveTabToDatabase() {
        if (playerInventory.player.level().isClientSide) return;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < totalWarehouseSlots; i++) {
            items.add(warehouseContainer.getItem(i));
        }
        DatabaseManager.saveItems(targetUuid, activeTab, items);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            saveActiveTabToDatabase();
        }
    }

    public void changeTabOnServer(int newTab) {
        if (playerInventory.player.level().isClientSide) return;
        // Out-of-range tabs are ignored; with 3 unlocked tabs, only 0, 1 and 2 are accepted.
        if (newTab < 0 || newTab >= unlockedTabs) return;

        saveActiveTabToDatabase(); // Save current tab items

        // Set before loading so the setChanged saves triggered by the loop below write to the new
        // tab, not the old one.
        this.activeTab = newTab;

        // Load new tab items
        NonNullList<ItemStack> items = DatabaseManager.getItems(targetUuid, activeTab, totalWarehouseSlots);
        for (int i = 0; i < totalWarehouseSlots; i++) {
            warehouseContainer.setItem(i, items.get(i));
        }
    }

    /**
     * Scrolls the grid and the inventory sideways: only visibleCols columns from a clamped offset
     * get real positions, and the rest go to -2000 and are marked inactive. With 12 columns, 9
     * visible and offset 5, maxWhOffset is 3, so the grid shows columns 3 to 11; the 9-wide
     * inventory clamps to offset 0 and shows all 9.
     */
    public void applyColumnLayout(int visibleCols, int colOffset) {
        int maxWhOffset = Math.max(0, columns - Math.max(0, visibleCols));
        int whOffset = Math.max(0, Math.min(colOffset, maxWhOffset));

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int slotIdx = c + r * columns;
                // vis requires visibleCols > 0, so zero or a negative value hides every slot.
                boolean vis = visibleCols > 0 && c >= whOffset && c < whOffset + visibleCols;
                int sx = vis ? 8 + (c - whOffset) * 18 : -2000;
                int sy = vis ? 18 + r * 18 : -2000;
                AHWarehouseSlot s = new AHWarehouseSlot(this, warehouseContainer, slotIdx, sx, sy, vis);
                // The index is set by hand to the list position, because slots.set skips the index
                // assignment that addSlot performs.
                s.index = slotIdx;
                // Replacing in place keeps the slot count and order, so the slot ids used by
                // clicked and quickMoveStack still line up.
                this.slots.set(slotIdx, s);
            }
        }

        int playerInvY = 18 + rows * 18 + 14;
        int maxInvOffset = Math.max(0, 9 - Math.max(0, visibleCols));
        int invOffset = Math.max(0, Math.min(colOffset, maxInvOffset));

        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                int listIdx = totalWarehouseSlots + c + r * 9;
                boolean vis = visibleCols > 0 && c >= invOffset && c < invOffset + visibleCols;
                int sx = vis ? 8 + (c - invOffset) * 18 : -2000;
                int sy = vis ? playerInvY + r * 18 : -2000;
                AHPlayerSlot s = new AHPlayerSlot(playerInventory, c + r * 9 + 9, sx, sy, vis);
                s.index = listIdx;
                this.slots.set(listIdx, s);
            }
        }

        for (int c = 0; c < 9; c++) {
            int listIdx = totalWarehouseSlots + 27 + c;
            boolean vis = visibleCols > 0 && c >= invOffset && c < invOffset + visibleCols;
            int sx = vis ? 8 + (c - invOffset) * 18 : -2000;
            int sy = vis ? playerInvY + 58 : -2000;
            AHPlayerSlot s = new AHPlayerSlot(playerInventory, c, sx, sy, vis);
            s.index = listIdx;
            this.slots.set(listIdx, s);
        }
    }

    /**
     * Grid slot that checks DatabaseManager's lock state for the menu's tab on each place and
     * pickup, and can be hidden through the active flag.
     */
    public static class AHWarehouseSlot extends Slot {
        private final AuctionHouseMenu menu;
        private final int slotIndex;
        private final boolean active;

        public AHWarehouseSlot(AuctionHouseMenu menu, Container container, int index, int x, int y) {
            this(menu, container, index, x, y, true);
        }

        public AHWarehouseSlot(AuctionHouseMenu menu, Container container, int index, int x, int y, boolean active) {
            super(container, index, x, y);
            this.menu = menu;
            this.slotIndex = index;
            this.active = active;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            // The lookup runs on whichever side calls it and uses the menu's activeTab at call
            // time.
            if (menu.targetUuid != null && DatabaseManager.isSlotLocked(menu.targetUuid, menu.activeTab, slotIndex)) {
                return false;
            }
            return super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            if (menu.targetUuid != null && DatabaseManager.isSlotLocked(menu.targetUuid, menu.activeTab, slotIndex)) {
                return false;
            }
            return super.mayPickup(player);
        }
    }

    /**
     * Player inventory slot whose only change is the active flag, which applyColumnLayout uses to
     * hide scrolled-out columns.
     */
    public static class AHPlayerSlot extends Slot {
        private final boolean active;

        public AHPlayerSlot(Container container, int index, int x, int y, boolean active) {
            super(container, index, x, y);
            this.active = active;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    /**
     * Slot that refuses every placement and every pickup.
     */
    public static class ReadOnlySlot extends Slot {
        public ReadOnlySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
