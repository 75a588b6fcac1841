// Stand-in for RPG Warehouse's ModPackets: in one process the client reads the server's config and theme: only the members this mod calls.
package com.rpgwarehouse.storage.network;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.welrolin.inventory.AuctionHouseMenu;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ModPackets {
    public static void sendConfigSync(ServerPlayer player) {
    }

    public static void sendSyncTheme(ServerPlayer player, String theme) {
    }

    public static void sendAveragePrices(ServerPlayer player) {
        if (RPGWarehouseMod.averagePriceProvider == null || !isClientOf(player)) return;
        Map<String, Map<String, Double>> prices = new HashMap<>(RPGWarehouseMod.averagePriceProvider.get());
        Connection.toClient(() -> ClientAveragePriceCache.update(prices));
    }

    public static void sendCurrencyBalances(ServerPlayer player) {
        if (!isClientOf(player)) return;
        var balances = ClientCurrencyCache.compute(player);
        Connection.toClient(() -> ClientCurrencyCache.update(balances));
    }

    /** Client to server: the open auction house menu switches its warehouse tab. */
    public static void sendChangeTab(int tab) {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID sender = mc.player.getUUID();
        Connection.toServer(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(sender);
            if (player != null && player.containerMenu instanceof AuctionHouseMenu menu) menu.changeTabOnServer(tab);
        });
    }

    private static boolean isClientOf(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(player.getUUID());
    }
}
