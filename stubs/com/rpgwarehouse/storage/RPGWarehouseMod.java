// Stand-in for RPG Warehouse's RPGWarehouseMod: only the members this mod calls.
package com.rpgwarehouse.storage;

import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.api.WarehouseAPI;
import com.rpgwarehouse.storage.db.DatabaseManager;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class RPGWarehouseMod {
    /** The running server, null while none runs. */
    public static MinecraftServer currentServer;

    /** Item id to currency group to average price; set by the auction house on server start. */
    public static Supplier<Map<String, Map<String, Double>>> averagePriceProvider;

    private static final IWarehouseAPI API = new WarehouseAPI();

    /** Called by the host when it loads this mod, before the auction house mod. A new server starts with empty warehouses. */
    public RPGWarehouseMod() {
        LifecycleEvent.SERVER_STARTING.register(server -> {
            DatabaseManager.reset();
            currentServer = server;
        });
        LifecycleEvent.SERVER_STOPPING.register(server -> currentServer = null);
        // Sales made while the seller was away are told on the next join.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            for (DatabaseManager.OfflineSale sale : DatabaseManager.takeOfflineSales(player.getUUID())) {
                player.sendSystemMessage(Component.literal("While you were away: " + sale.quantity() + " x " + sale.itemName()
                        + " sold on the " + sale.source() + " for " + sale.amount() + " " + sale.currency() + "."));
            }
        });
    }

    public static IWarehouseAPI getAPI() {
        return API;
    }
}
