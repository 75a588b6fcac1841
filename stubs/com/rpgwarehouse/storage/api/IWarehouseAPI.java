// Stand-in for RPG Warehouse's IWarehouseAPI: only the members this mod calls.
package com.rpgwarehouse.storage.api;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface IWarehouseAPI {
    /** A copy of the stack in the slot; changing it changes nothing until it is set back. */
    ItemStack getItemInSlot(UUID player, int tab, int slot);

    /** Stores a copy, then refreshes the player's open menus. */
    void setItemInSlot(UUID player, int tab, int slot, ItemStack stack);

    void lockSlot(UUID player, int tab, int slot, String lockId);

    void unlockSlot(UUID player, int tab, int slot);

    boolean isSlotLocked(UUID player, int tab, int slot);

    /** Worth of the group's coins in the unlocked tabs, locked slots left out. */
    long countCurrency(UUID player, String group);

    /** False, and nothing changes, when the balance is short. */
    boolean spendCurrency(UUID player, String group, long amount);

    /** False, and nothing changes, when the coins do not fit. */
    boolean giveCurrency(UUID player, String group, long amount);

    /** The first slot used as tab * slotsPerTab + slot, or -1 (nothing stored) when the whole stack does not fit. */
    int depositItemToWarehouse(ServerPlayer player, ItemStack stack);

    /** Reloads the active tab of every open auction house menu showing this player's warehouse. */
    void syncOpenMenusForPlayer(UUID player);
}
