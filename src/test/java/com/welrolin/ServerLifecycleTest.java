/*
 * Integration tests that start a HostExample on a temporary world and check the hooks tied to the
 * server's life. They cover the world database being created on start and closed on stop, the
 * registered block, menu and screen, and the player name recorded on join. They also check that a
 * quit clears the cached listing-message preference and that expired listings and auctions are
 * settled after 1200 ticks. Several open the world's SQLite file directly over JDBC next to
 * AHDatabaseManager, to see what is stored rather than what is cached. Every test stops its host,
 * so the manager is closed before the next one starts.
 */
package com.welrolin;

import static org.junit.jupiter.api.Assertions.*;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.welrolin.block.AuctionHouseBlock;
import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.example.HostExample;
import com.welrolin.registry.AHModRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-4: loading the mod, server start and stop, join and quit, the expiry check every 1200 ticks. */
class ServerLifecycleTest {
    /**
     * JUnit gives each test a new folder; the world is dir/world and its database
     * dir/world/rpg_auction_house/auction_db.db.
     */
    @TempDir
    Path dir;

    @Test
    void serverStartOpensTheWorldDatabaseAndStopClosesIt() throws Exception {
        HostExample host = new HostExample(dir.resolve("world"), "Steve");
        Path dbFile = dir.resolve("world/rpg_auction_house/auction_db.db");
        assertTrue(Files.exists(dbFile));
        assertTrue(AHDatabaseManager.isReady());

        List<String> tables = new ArrayList<>();
        // A separate JDBC connection reads sqlite_master, so the tables are checked in the file on
        // disk, not through the manager.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertTrue(tables.containsAll(List.of("listings", "buy_orders", "auctions", "inbox_messages", "categories", "player_names")), tables.toString());
        assertTrue(AHDatabaseManager.getCategories().containsAll(List.of("Blocks", "Tools", "Armor", "Weapons", "Resources", "Uncategorized")));

        // Steve's name is not passed here; getting "Steve" back as sellerName shows the name was
        // taken from the record made when he joined.
        assertTrue(AHDatabaseManager.createListing("PSLIFE", host.player().getUUID(), false, new ItemStack(Items.DIAMOND, 3), 3, 10, "c", 24, 0, 0, false));
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getActiveListings("", "All", "start_time", false);
        assertEquals("PSLIFE", listings.get(0).id);
        assertEquals("Steve", listings.get(0).sellerName);

        host.stop();
        // After stop the manager reports not ready, so the database is closed with the server.
        assertFalse(AHDatabaseManager.isReady());
    }

    @Test
    void loadingRegistersWhatTheOpenCommandAndTheScreenRunOn() {
        HostExample host = new HostExample(dir.resolve("world"), "Steve");
        try {
            assertInstanceOf(AuctionHouseBlock.class, AHModRegistry.AUCTION_HOUSE.get());

            // Steve lists before the switch, so Alex, a non-op, opens the screen onto someone
            // else's listing.
            assertTrue(AHDatabaseManager.createListing("PSLOAD01", host.player().getUUID(), false, new ItemStack(Items.DIAMOND, 5), 5, 10, "c", 24, 0, 0, false));
            host.as("Alex", false);
            host.input("/rpg_auctionhouse open");
            // The client screen type and its menu type both come from registration done while
            // loading, which the open command relies on.
            AuctionHouseScreen screen = assertInstanceOf(AuctionHouseScreen.class, Minecraft.getInstance().screen);
            assertSame(AHModRegistry.AUCTION_HOUSE_MENU.get(), screen.getMenu().getType());
            String seen = host.view();
            assertTrue(seen.contains("Diamond") && seen.contains("Avail: 5"), seen);
        } finally {
            host.stop();
        }
    }

    @Test
    void joinRecordsTheNameAndQuitClearsTheCachedPreference() throws Exception {
        HostExample host = new HostExample(dir.resolve("world"), "Steve");
        try {
            ServerPlayer alex = host.as("Alex", false);
            // The name row must exist right after the join, before any auction action.
            try (Connection c = openWorldDb();
                 PreparedStatement ps = c.prepareStatement("SELECT player_name FROM player_names WHERE player_uuid = ?")) {
                ps.setString(1, alex.getUUID().toString());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("Alex", rs.getString(1));
            }

            host.input("/rpg_auctionhouse disable-listing-messages");
            assertTrue(AHDatabaseManager.isListingAnnouncementsDisabled(alex.getUUID()));
            // The stored preference changes behind the cache; only a quit makes the next read see it.
            try (Connection c = openWorldDb()) {
                c.createStatement().executeUpdate("UPDATE player_preferences SET listing_announcements_disabled = 0");
            }
            assertTrue(AHDatabaseManager.isListingAnnouncementsDisabled(alex.getUUID()));
            // The client switches to Steve first, so the player removed below is not the one the
            // client plays as.
            host.as("Steve", true);
            // Removing Alex from the player list is his quit; the read after it goes to the
            // database and sees the 0.
            host.server().getPlayerList().remove(alex);
            assertFalse(AHDatabaseManager.isListingAnnouncementsDisabled(alex.getUUID()));
        } finally {
            host.stop();
        }
    }

    @Test
    void every1200TicksExpiredListingsAndAuctionsAreSettled() throws Exception {
        HostExample host = new HostExample(dir.resolve("world"), "Steve");
        try {
            UUID steve = host.player().getUUID();
            // Alex joins on the server only, so the client stays Steve and view later shows
            // Steve's messages.
            ServerPlayer alex = host.server().join("Alex", false);
            IWarehouseAPI api = RPGWarehouseMod.getAPI();
            // Items are placed and locked under the listing and auction ids, as the sell flow
            // does, so settling has a slot to clear and unlock.
            api.setItemInSlot(steve, 0, 0, new ItemStack(Items.BREAD, 3));
            api.lockSlot(steve, 0, 0, "PSEXP001");
            assertTrue(AHDatabaseManager.createListing("PSEXP001", steve, false, new ItemStack(Items.BREAD, 3), 3, 10, "c", 24, 0, 0, false));
            api.setItemInSlot(steve, 0, 1, new ItemStack(Items.GOLD_INGOT, 2));
            api.lockSlot(steve, 0, 1, "AUEXP001");
            assertTrue(AHDatabaseManager.createAuction("AUEXP001", steve, false, new ItemStack(Items.GOLD_INGOT, 2), 2, 5, "c", 24, 0, 1));
            api.giveCurrency(alex.getUUID(), "c", 30);
            // Alex bids 20 of his 30 c, so the auction has a winner when it ends.
            assertEquals("SUCCESS", AHDatabaseManager.placeBid(alex, "AUEXP001", 20));

            try (Connection c = openWorldDb()) {
                for (String table : List.of("listings", "auctions")) {
                    // The table name comes from the fixed list; LIKE '%EXP001' matches PSEXP001 in
                    // listings and AUEXP001 in auctions, and the end time is set a minute in the
                    // past.
                    PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET end_time = ? WHERE id LIKE '%EXP001'");
                    ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60_000));
                    // Exactly one row per table confirms that each id matched and nothing else
                    // changed.
                    assertEquals(1, ps.executeUpdate());
                }
            }
            // Drains the pending chat, so the view after the ticks shows only what settling sent.
            host.view();
            // 1200 ticks plus the input's own tick, 1201 in all, so at least one 1200-tick check
            // runs.
            host.input("tick 1200");

            List<AHDatabaseManager.InboxMessage> steveInbox = AHDatabaseManager.getInboxMessages(steve);
            // The seller gets the 20 c bid as currency in his inbox, and the unsold bread comes
            // back as an item message.
            assertTrue(steveInbox.stream().anyMatch(m -> m.currencyAmount == 20 && "c".equals(m.currencyGroup)));
            ItemStack returned = steveInbox.stream().map(m -> AHDatabaseManager.snbtToItem(m.itemSnbt)).filter(s -> !s.isEmpty()).findFirst().orElseThrow();
            assertEquals(Items.BREAD, returned.getItem());
            assertEquals(3, returned.getCount());
            // The winner's first inbox message holds the two gold ingots.
            ItemStack won = AHDatabaseManager.snbtToItem(AHDatabaseManager.getInboxMessages(alex.getUUID()).get(0).itemSnbt);
            assertEquals(Items.GOLD_INGOT, won.getItem());
            assertEquals(2, won.getCount());
            // Settling leaves both warehouse slots empty and unlocked: the items went to inboxes,
            // not back to the slots.
            for (int slot = 0; slot < 2; slot++) {
                assertTrue(api.getItemInSlot(steve, 0, slot).isEmpty());
                assertFalse(api.isSlotLocked(steve, 0, slot));
            }
            String seen = host.view();
            assertTrue(seen.contains("Bread returned to your inbox") && seen.contains("Auction AUEXP001 sold for 20 c"), seen);
            assertTrue(alex.sounds.contains(SoundEvents.NOTE_BLOCK_PLING.value()));
        } finally {
            host.stop();
        }
    }

    /**
     * Opens a new connection on each call; callers close it with try-with-resources.
     */
    private Connection openWorldDb() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("world/rpg_auction_house/auction_db.db"));
    }
}
