/*
 * NeoForge entry point that runs the shared mod setup and then ties the auction house to the
 * server's life cycle. Server start stores the server and opens the auction database under the
 * world's root folder, then hands the database's average prices to the warehouse mod. Stopping the
 * server clears that reference and closes the database. A static tick counter drives a sweep for
 * expired listings and auctions. Commands are registered on every side, while the menu screen and
 * client setup run only on the client.
 */
package com.welrolin.neoforge;

import com.welrolin.WelroLinMod;
import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.command.AHCommands;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.neoforge.client.WelroLinModNeoForgeClient;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@Mod("welrolin")
public class WelroLinModNeoForge {
    /**
     * Counts server ticks since the last expiry sweep. It is static and is not reset on server
     * stop, so a restart in the same process carries over the partial count.
     */
    private static int tickCounter = 0;

    public WelroLinModNeoForge(IEventBus modEventBus) {
        // 1. Общая инициализация мода
        WelroLinMod.init();

        // 2. Регистрация событий через Architectury
        LifecycleEvent.SERVER_STARTING.register(server -> {
            WelroLinMod.currentServer = server;
            // Инициализируем БД
            AHDatabaseManager.init(server.getWorldPath(LevelResource.ROOT));
            // Регистрируем провайдер цен для RPGWarehouse
            RPGWarehouseMod.averagePriceProvider = AHDatabaseManager::getAveragePrices;
        });

        LifecycleEvent.SERVER_STOPPING.register(server -> {
            // Cleared before the database is closed.
            WelroLinMod.currentServer = null;
            // Закрываем базу данных
            AHDatabaseManager.close();
        });

        // Чистим кеш игрока при выходе
        PlayerEvent.PLAYER_QUIT.register(player -> AHDatabaseManager.clearCache(player.getUUID()));

        TickEvent.SERVER_POST.register(server -> {
            tickCounter++;
            // Проверяем объявления каждые 60 секунд (1200 тиков)
            if (tickCounter >= 1200) {
                // Reset before the checks run, so the next interval starts from zero even if a
                // check throws. Listings are swept before auctions.
                tickCounter = 0;
                // Проверяем истёкшие лоты
                AHDatabaseManager.checkExpiredListings();
                // Проверяем истёкшие аукционы
                AHDatabaseManager.checkExpiredAuctions();
            }
        });

        // 3. Регистрация команд
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            // The environment selection is ignored, so the commands exist on dedicated and
            // integrated servers alike.
            AHCommands.register(dispatcher);
        });

        // 4. Клиентская часть
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // РЕГИСТРИРУЕМ ЭКРАН
            modEventBus.addListener(RegisterMenuScreensEvent.class, event -> {
                // Only reached on the client, since screen classes exist only there. The menu
                // supplier is read when the event fires, after the registry has filled it.
                event.register(AHModRegistry.AUCTION_HOUSE_MENU.get(), (menu, inventory, title) ->
                        new AuctionHouseScreen(menu, inventory, title)
                );
            });
            // Called after the screen listener has been added to the mod bus.
            WelroLinModNeoForgeClient.initClient();
        }
    }
}
