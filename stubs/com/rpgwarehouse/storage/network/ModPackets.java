// Stand-in for RPG Warehouse's ModPackets: in one process the client reads the server's config and theme: only the members this mod calls.
package com.rpgwarehouse.storage.network;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.welrolin.inventory.AuctionHouseMenu;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ModPackets {
    public static void sendConfigSync(ServerPlayer player) {
    }

    public static void sendSyncTheme(ServerPlayer player, String theme) {
    }

    public static void sendAveragePrices(ServerPlayer player) {
        if (RPGWarehouseMod.averagePriceProvider == null || !Connection.isClientOf(player)) return;
        Map<String, Map<String, Double>> prices = new HashMap<>(RPGWarehouseMod.averagePriceProvider.get());
        Connection.toClient(() -> ClientAveragePriceCache.update(prices));
    }

    public static void sendCurrencyBalances(ServerPlayer player) {
        if (!Connection.isClientOf(player)) return;
        var balances = ClientCurrencyCache.compute(player);
        Connection.toClient(() -> ClientCurrencyCache.update(balances));
    }

    /** Client to server: the open auction house menu switches its warehouse tab. */
    public static void sendChangeTab(int tab) {
        Connection.fromClient(player -> {
            if (player.containerMenu instanceof AuctionHouseMenu menu) menu.changeTabOnServer(tab);
        });
    }
}
