/*
 * Common entry point whose init sets up the mod's registry content and network payloads, then
 * hooks player joins so that each joining player's UUID and profile name are stored through
 * AHDatabaseManager.
 */
package com.welrolin;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.network.AHPackets;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.platform.Platform;

import net.minecraft.server.MinecraftServer;

public class WelroLinMod {
    public static final String MOD_ID = "welrolin";
    public static MinecraftServer currentServer;

    public static void init() {
        AHModRegistry.init();
        AHPackets.register();
        
        // The callback runs on every join, so a player who has changed their name gets the current
        // name saved again.
        Platform.get().registerPlayerJoin(player -> 
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName()));

        System.out.println("[RPG Auction House] Common Mod initialized.");
    }
}
