package com.welrolin;

import static org.junit.jupiter.api.Assertions.*;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.example.HostExample;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: server start opens the world's database, server stop closes it. */
class ServerLifecycleTest {
    @TempDir
    Path dir;

    @Test
    void serverStartOpensTheWorldDatabaseAndStopClosesIt() throws Exception {
        HostExample host = new HostExample(dir.resolve("world"), "Steve");
        Path dbFile = dir.resolve("world/rpg_auction_house/auction_db.db");
        assertTrue(Files.exists(dbFile));
        assertTrue(AHDatabaseManager.isReady());

        List<String> tables = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertTrue(tables.containsAll(List.of("listings", "buy_orders", "auctions", "inbox_messages", "categories", "player_names")), tables.toString());
        assertTrue(AHDatabaseManager.getCategories().containsAll(List.of("Blocks", "Tools", "Armor", "Weapons", "Resources", "Uncategorized")));

        assertTrue(AHDatabaseManager.createListing("PSLIFE", host.player().getUUID(), false, new ItemStack(Items.DIAMOND, 3), 3, 10, "c", 24, 0, 0, false));
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getActiveListings("", "All", "start_time", false);
        assertEquals("PSLIFE", listings.get(0).id);
        assertEquals("Steve", listings.get(0).sellerName);

        host.stop();
        assertFalse(AHDatabaseManager.isReady());
    }
}
