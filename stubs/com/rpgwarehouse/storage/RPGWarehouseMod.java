// Stand-in for RPG Warehouse's RPGWarehouseMod: only the members this mod calls.
package com.rpgwarehouse.storage;

import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.api.WarehouseAPI;
import com.rpgwarehouse.storage.db.DatabaseManager;
import dev.architectury.event.events.common.LifecycleEvent;
import java.util.Map;
import java.util.function.Supplier;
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
    }

    public static IWarehouseAPI getAPI() {
        return API;
    }
}
