/*
 * Tests each /rpg_auctionhouse subcommand by typing it through HostExample, which runs a world in
 * a per-test temporary directory with Steve as the first player. Tests seed state through
 * AHDatabaseManager and the warehouse API, run the command, then check the chat lines gathered by
 * run together with the rows, slots and locks read back. host.as switches the current player, and
 * its second argument decides operator rights. That is why run reads whoever is current rather
 * than the steve field. Backups land in a directory relative to the working directory, so backup
 * checks pick out files by name rather than assume the directory is empty.
 */
package com.welrolin.command;

import static org.junit.jupiter.api.Assertions.*;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.example.HostExample;
import com.welrolin.inventory.AuctionHouseMenu;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5-13 and 29: every /rpg_auctionhouse command, run as a player types it, and its Tab suggestions. */
class AHCommandsTest {
    /**
     * Relative to the process working directory, not the temporary directory, so backup files from
     * earlier tests and runs stay here and tests must single out their own files.
     */
    private static final File BACKUPS = new File("RPG Auction House Backups");

    /**
     * JUnit fills this with a fresh directory for each test, so each test's world starts empty.
     */
    @TempDir
    Path dir;
    HostExample host;
    /**
     * Holds the player created at start; tests keep reading its UUID and messages after switching
     * players with host.as.
     */
    ServerPlayer steve;

    @BeforeEach
    void start() {
        host = new HostExample(dir.resolve("world"), "Steve");
        steve = host.player();
    }

    @AfterEach
    void stop() {
        // Stopping after each test lets the next test's start build a fresh host on its own
        // temporary world.
        host.stop();
    }

    /** Runs one input line as the current player and returns the chat lines it brought that player. */
    private List<String> run(String line) {
        // Taken at call time rather than from the steve field, so after host.as the reply lines
        // come from whichever player is now current.
        ServerPlayer player = host.player();
        // Marks how many lines existed before the command. With 3 earlier lines and one reply,
        // subList(3, 4) returns just the reply.
        int seen = player.messages.size();
        host.input(line);
        return player.messages.subList(seen, player.messages.size()).stream().map(Component::getString).toList();
    }

    /**
     * Returns every line the player ever received, not just the latest command's replies, so
     * checks on it cover the whole test so far.
     */
    private static List<String> lines(ServerPlayer player) {
        return player.messages.stream().map(Component::getString).toList();
    }

    /** Puts a stack in the seller's warehouse slot, locks it and lists it, as a sale through the screen leaves it. */
    private static void listFromWarehouse(String id, UUID seller, int slot, ItemStack stack, long price) {
        // The slot is filled and locked under the listing id before the listing row is written, so
        // cancel and complete checks can see the slot emptied and unlocked. The price is per item,
        // as the audit line "for 4 c each" shows.
        IWarehouseAPI api = RPGWarehouseMod.getAPI();
        api.setItemInSlot(seller, 0, slot, stack);
        api.lockSlot(seller, 0, slot, id);
        assertTrue(AHDatabaseManager.createListing(id, seller, false, stack, stack.getCount(), price, "c", 24, 0, slot, false));
    }

    private static String newestBackup(String prefix) {
        // File.list returns null when the directory does not exist, which the next assertion turns
        // into a clear failure.
        String[] names = BACKUPS.list((d, name) -> name.startsWith(prefix));
        assertNotNull(names);
        // Takes the lexicographically greatest matching name, so this relies on the part after the
        // prefix sorting in creation order; orElseThrow fails the test when no file matches.
        return Arrays.stream(names).max(String::compareTo).orElseThrow();
    }

    @Test
    void openShowsTheAuctionHouseToPlayersOnlyOnceTheDatabaseIsReady() {
        // Steve can open the screen while the database is up, and the menu targets his own UUID.
        host.input("/rpg_auctionhouse open");
        assertInstanceOf(AuctionHouseScreen.class, Minecraft.getInstance().screen);
        assertEquals(steve.getUUID(), ((AuctionHouseMenu) steve.containerMenu).targetUuid);
        // Closes the screen first, so the later null checks show the refused open did not reopen
        // it.
        host.input("close");

        // A command run from the server's own source replies on the console, so System.out is
        // captured, and the finally block restores it even when the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            // The zero return marks the command as refused for a non-player source.
            assertEquals(0, host.server().getCommands().performPrefixedCommand(host.server().createCommandSourceStack(), "/rpg_auctionhouse open"));
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString().contains("Only players can use this command."), console.toString());

        // With the database closed, open must refuse with one line and leave both the client
        // screen and the server menu unset.
        AHDatabaseManager.close();
        assertEquals(List.of("The Auction House database is not ready yet."), run("/rpg_auctionhouse open"));
        assertNull(Minecraft.getInstance().screen);
        assertNull(steve.containerMenu);
    }

    @Test
    void listingAnnouncementsStopAndStartAgainForThePlayerWhoAsks() {
        // Steve turns announcements off for himself only; Alex, who never asked, still receives
        // them.
        assertEquals(List.of("Listing announcements disabled."), run("/rpg_auctionhouse disable-listing-messages"));
        // False makes Alex a non-operator, and the packets that follow are sent as Alex because he
        // is now current.
        ServerPlayer alex = host.as("Alex", false);
        IWarehouseAPI api = RPGWarehouseMod.getAPI();
        api.giveCurrency(alex.getUUID(), "c", 50);
        api.setItemInSlot(alex.getUUID(), 0, 1, new ItemStack(Items.DIAMOND, 2));
        api.setItemInSlot(alex.getUUID(), 0, 2, new ItemStack(Items.BREAD, 4));

        AHPacketsClient.requestCreateListing(0, 1, 10, "c", 1, false, false, false);
        // Delivers the queued create-listing packet so the server handles it before the chat
        // checks.
        Connection.flush();
        assertTrue(lines(alex).contains("[AH] Alex is selling Diamond for 10 c!"), lines(alex).toString());
        assertTrue(lines(steve).stream().noneMatch(l -> l.startsWith("[AH]")), lines(steve).toString());

        // Steve must be current again to re-enable his own announcements, then Alex becomes
        // current again to list the bread.
        host.as("Steve", true);
        assertEquals(List.of("Listing announcements enabled."), run("/rpg_auctionhouse enable-listing-messages"));
        host.as("Alex", false);
        AHPacketsClient.requestCreateListing(0, 2, 3, "c", 1, false, false, false);
        Connection.flush();
        // Only the bread line may appear; the diamond announcement went out while Steve had them
        // disabled.
        assertEquals(List.of("[AH] Alex is selling Bread for 3 c!"), lines(steve).stream().filter(l -> l.startsWith("[AH]")).toList());
    }

    @Test
    void nonOperatorsCannotRunAnyAdminCommand() {
        ServerPlayer alex = host.as("Alex", false);
        // Each admin command must answer the non-operator with exactly one line. That line must
        // not contain text that success replies use, such as the audit header or a "Created"
        // confirmation.
        for (String admin : List.of("create-auction-house", "audit", "broadcast-maintenance 5", "category create Loot", "backup complete")) {
            List<String> said = run("/rpg_auctionhouse admin " + admin);
            assertEquals(1, said.size(), admin);
            assertFalse(said.get(0).contains("Auction House") || said.get(0).contains("Created") || said.get(0).contains("---"), said.get(0));
        }
        // Beyond the replies, no command may have done anything: no category, no audit entry,
        // nothing sent to the operator Steve, and no auction house block at Alex's position.
        assertFalse(AHDatabaseManager.getCategories().contains("Loot"));
        assertTrue(AHDatabaseManager.getAuditLogs(1, 10).isEmpty());
        assertEquals(List.of(), lines(steve));
        assertNotEquals(com.welrolin.registry.AHModRegistry.AUCTION_HOUSE.get(), alex.level().getBlockState(alex.blockPosition()).getBlock());
    }

    @Test
    void auditShowsPagesForAllOrOnePlayer() {
        host.as("Alex", false);
        host.as("Steve", true);
        // Each category creation writes one audit entry and the listing below writes one more, 12
        // in all. With ten entries a page, page 1 holds a header plus 10 lines and page 2 a header
        // plus 2.
        for (int i = 1; i <= 11; i++) run("/rpg_auctionhouse admin category create Cat" + i);
        UUID alex = host.server().getPlayerList().getPlayerByName("Alex").getUUID();
        // Written straight to the database for Alex, so its audit entry names Alex as the admin.
        listFromWarehouse("PSAUDIT1", alex, 0, new ItemStack(Items.BREAD, 2), 4);

        // Entries of the same second have no set order, so the pages are checked as a whole.
        List<String> page1 = run("/rpg_auctionhouse admin audit");
        assertEquals(11, page1.size());
        assertEquals("--- Audit Log (page 1) ---", page1.get(0));
        List<String> page2 = run("/rpg_auctionhouse admin audit 2");
        assertEquals(List.of("--- Audit Log (page 2) ---"), page2.subList(0, 1));
        assertEquals(3, page2.size());
        List<String> entries = new java.util.ArrayList<>(page1.subList(1, 11));
        entries.addAll(page2.subList(1, 3));
        assertTrue(entries.stream().anyMatch(l -> l.endsWith("Admin Alex: Listing Created: Alex listed 2 x minecraft:bread for 4 c each (ID: PSAUDIT1)")), entries.toString());
        for (int i = 1; i <= 11; i++) {
            String category = "Admin Steve: Created Category 'Cat" + i + "'";
            assertTrue(entries.stream().anyMatch(l -> l.endsWith(category)), category);
        }
        // Twelve entries fill only two pages, so page 3 reports empty.
        assertEquals(List.of("No audit logs on page 3."), run("/rpg_auctionhouse admin audit 3"));

        // Filtering by Alex leaves only the listing entry, because Steve made all the categories.
        List<String> alexLines = run("/rpg_auctionhouse admin audit 1 Alex");
        assertEquals("--- Audit Log for Alex (page 1) ---", alexLines.get(0));
        assertEquals(2, alexLines.size());
        assertTrue(alexLines.get(1).contains("PSAUDIT1"));

        // Refused before any lookup: page 0, and a player the server never saw.
        for (String bad : List.of("audit 0", "audit 1 Ghost")) {
            // Each bad request yields one line that is not a page header.
            List<String> said = run("/rpg_auctionhouse admin " + bad);
            assertEquals(1, said.size());
            assertFalse(said.get(0).startsWith("---"), said.get(0));
        }
    }

    @Test
    void modifyListingViewsRepricesCancelsAndCompletes() {
        ServerPlayer alexPlayer = host.as("Alex", false);
        UUID alex = alexPlayer.getUUID();
        host.as("Steve", true);
        IWarehouseAPI api = RPGWarehouseMod.getAPI();
        // Two listings are needed because one is cancelled and the other completed, and each ends
        // the listing differently.
        listFromWarehouse("PSMOD001", alex, 0, new ItemStack(Items.DIAMOND, 3), 10);
        listFromWarehouse("PSMOD002", alex, 1, new ItemStack(Items.IRON_INGOT, 4), 5);

        assertEquals(List.of("Listing PSMOD001 seller UUID: " + alex), run("/rpg_auctionhouse admin modify-listing PSMOD001 view"));
        assertEquals(List.of("Changed the price of listing PSMOD001 to 12."), run("/rpg_auctionhouse admin modify-listing PSMOD001 price 12"));
        assertEquals(12, AHDatabaseManager.getPlayerActiveListings(alex).stream().filter(l -> l.id.equals("PSMOD001")).findFirst().orElseThrow().priceEach);

        // Cancel empties and unlocks the warehouse slot and returns the 3 diamonds through Alex's
        // inbox.
        assertEquals(List.of("Cancelled listing PSMOD001."), run("/rpg_auctionhouse admin modify-listing PSMOD001 cancel"));
        assertTrue(api.getItemInSlot(alex, 0, 0).isEmpty());
        assertFalse(api.isSlotLocked(alex, 0, 0));
        // Complete pays the seller 4 iron at 5 c each, which is the 20 c inbox payment checked
        // below.
        assertEquals(List.of("Completed listing PSMOD002."), run("/rpg_auctionhouse admin modify-listing PSMOD002 complete"));
        assertTrue(api.getItemInSlot(alex, 0, 1).isEmpty());
        assertFalse(api.isSlotLocked(alex, 0, 1));
        assertTrue(AHDatabaseManager.getPlayerActiveListings(alex).isEmpty());

        List<AHDatabaseManager.InboxMessage> inbox = AHDatabaseManager.getInboxMessages(alex);
        assertTrue(inbox.stream().anyMatch(m -> m.currencyAmount == 20 && "c".equals(m.currencyGroup)));
        // Picks the inbox message that carries an item, skipping the coin-only one, and expects
        // the cancelled diamonds back.
        ItemStack returned = inbox.stream().map(m -> AHDatabaseManager.snbtToItem(m.itemSnbt)).filter(s -> !s.isEmpty()).findFirst().orElseThrow();
        assertEquals(Items.DIAMOND, returned.getItem());
        assertEquals(3, returned.getCount());
        assertTrue(AHDatabaseManager.getAuditLogs(1, 10).stream().anyMatch(l -> l.endsWith("Admin Steve: Force Cancel Listing PSMOD001")));

        // A listing no longer active, an unknown id, and a price Brigadier refuses.
        assertEquals(List.of("Could not cancel listing PSMOD001."), run("/rpg_auctionhouse admin modify-listing PSMOD001 cancel"));
        assertEquals(List.of("Could not complete listing NOPE."), run("/rpg_auctionhouse admin modify-listing NOPE complete"));
        assertEquals(List.of("Could not change the listing price."), run("/rpg_auctionhouse admin modify-listing NOPE price 5"));
        assertEquals(List.of("Listing not found."), run("/rpg_auctionhouse admin modify-listing NOPE view"));
        // The price 0 reply is one line that is not a change confirmation.
        List<String> zero = run("/rpg_auctionhouse admin modify-listing PSMOD002 price 0");
        assertEquals(1, zero.size());
        assertFalse(zero.get(0).startsWith("Changed"), zero.get(0));
    }

    @Test
    void categoriesAreCreatedAssignedListedAndDeleted() {
        assertEquals(List.of("Created category Gems."), run("/rpg_auctionhouse admin category create Gems"));
        // The assigned category must be what getItemCategory now returns for a diamond stack.
        assertEquals(List.of("Assigned minecraft:diamond to category Gems."), run("/rpg_auctionhouse admin category assign minecraft:diamond Gems"));
        assertEquals("Gems", AHDatabaseManager.getItemCategory(new ItemStack(Items.DIAMOND)));
        // Assigning to a category that does not exist yet creates it.
        assertEquals(List.of("Assigned minecraft:bread to category Food."), run("/rpg_auctionhouse admin category assign minecraft:bread Food"));
        // The list is sorted by name and holds the built-in categories plus Gems and Food.
        assertEquals(List.of("--- Categories ---", "- Armor", "- Blocks", "- Food", "- Gems", "- Resources", "- Tools", "- Uncategorized", "- Weapons"),
                run("/rpg_auctionhouse admin category list"));

        assertEquals(List.of("Deleted category Gems."), run("/rpg_auctionhouse admin category delete Gems"));
        // Once Gems is deleted, diamond falls back to Resources.
        assertEquals("Resources", AHDatabaseManager.getItemCategory(new ItemStack(Items.DIAMOND)));
        assertFalse(AHDatabaseManager.getCategories().contains("Gems"));

        // Food already exists from the assign step, and Gems is gone, so both fail.
        assertEquals(List.of("Could not create category Food."), run("/rpg_auctionhouse admin category create Food"));
        assertEquals(List.of("Could not delete category Gems."), run("/rpg_auctionhouse admin category delete Gems"));
    }

    @Test
    void serverOrdersAreAddedFromAnIdOrTheHandListedAndRemoved() {
        // Run before any order exists, so the empty case is covered first.
        assertEquals(List.of("There are no server orders."), run("/rpg_auctionhouse admin server-auction list"));
        assertEquals(List.of("Created server buy order for minecraft:diamond at 5 c."),
                run("/rpg_auctionhouse admin server-auction buy infinite minecraft:diamond 5 c"));
        // The hand form reads the main hand, which is empty until the give below. Its arguments
        // put the currency before the price, the reverse of the item-id form.
        assertEquals(List.of("You must hold an item in your main hand."), run("/rpg_auctionhouse admin server-auction sell hand c 7"));
        host.input("give minecraft:bread 3");
        assertEquals(List.of("Created server sell order for minecraft:bread at 7 c."), run("/rpg_auctionhouse admin server-auction sell hand c 7"));

        List<String> list = run("/rpg_auctionhouse admin server-auction list");
        assertEquals("--- Server Orders ---", list.get(0));
        // One header and one line per order, in creation order, each ending with item, type, price
        // and admin.
        assertEquals(3, list.size());
        assertTrue(list.get(1).endsWith("| Item: minecraft:diamond | Type: BUY | Price: 5 c | Admin: Steve"), list.get(1));
        assertTrue(list.get(2).endsWith("| Item: minecraft:bread | Type: SELL | Price: 7 c | Admin: Steve"), list.get(2));

        // Removal matches on item and type together, so a SELL removal leaves the diamond BUY
        // order in place.
        assertEquals(List.of("No server SELL order found for minecraft:diamond."), run("/rpg_auctionhouse admin server-auction remove minecraft:diamond sell"));
        assertEquals(List.of("Removed server BUY order for minecraft:diamond."), run("/rpg_auctionhouse admin server-auction remove minecraft:diamond buy"));
        assertEquals(List.of("minecraft:bread"), AHDatabaseManager.getActiveServerOrderItems());

        // A zero price is refused with one line, and no order is stored for stone.
        List<String> zero = run("/rpg_auctionhouse admin server-auction buy infinite minecraft:stone 0 c");
        assertEquals(1, zero.size());
        assertFalse(zero.get(0).startsWith("Created"), zero.get(0));
        assertFalse(AHDatabaseManager.getActiveServerOrderItems().contains("minecraft:stone"));
    }

    @Test
    void serverAuctionEditOpensTheServerEconomyMenu() {
        // The UUID the edit command targets; the test expects it to resolve to the name "Server".
        UUID server = UUID.fromString("00000000-0000-0000-0000-000000a4a401");
        // Edit sends no chat line; it opens a menu and screen aimed at the server UUID instead of
        // Steve's.
        assertEquals(List.of(), run("/rpg_auctionhouse admin server-auction edit"));
        assertEquals(server, ((AuctionHouseMenu) steve.containerMenu).targetUuid);
        AuctionHouseScreen screen = assertInstanceOf(AuctionHouseScreen.class, Minecraft.getInstance().screen);
        assertEquals(server, screen.getMenu().targetUuid);
        assertEquals("Server Economy", screen.getTitle().getString());
        assertEquals("Server", AHDatabaseManager.resolvePlayerName(server));
    }

    @Test
    void tabSuggestsTheItemsOfActiveServerOrdersAndTheCurrencies() {
        run("/rpg_auctionhouse admin server-auction sell infinite minecraft:diamond 12 c");
        run("/rpg_auctionhouse admin server-auction buy infinite minecraft:bread 3 c");
        // Drains earlier output so that the next view holds only the tab suggestions.
        host.view();
        host.input("tab /rpg_auctionhouse admin server-auction remove ");
        // Suggestions come sorted, so bread precedes diamond although diamond was created first,
        // and they cover both order types.
        assertEquals("[suggest] minecraft:bread\n[suggest] minecraft:diamond\n", host.view());
        host.input("tab /rpg_auctionhouse admin server-auction remove minecraft:d");
        // A typed prefix narrows the suggestions to matching items.
        assertEquals("[suggest] minecraft:diamond\n", host.view());
        host.input("tab /rpg_auctionhouse admin server-auction sell hand ");
        // After "hand" the next argument is the currency, and c is the only one suggested here.
        assertEquals("[suggest] c\n", host.view());
    }

    @Test
    void backupsAreWrittenAndImportRefusesAnotherPlayersBackupUnlessForced() throws Exception {
        ServerPlayer alex = host.as("Alex", false);
        host.as("Steve", true);
        listFromWarehouse("PSBACK01", steve.getUUID(), 0, new ItemStack(Items.GOLD_INGOT, 2), 6);
        // Snapshot of existing names, since the directory outlives tests; exists is checked
        // because File.list gives null for a missing directory.
        Set<String> before = Set.of(BACKUPS.exists() ? BACKUPS.list() : new String[0]);
        assertEquals(List.of("Database backup created."), run("/rpg_auctionhouse admin backup complete"));
        String complete = Arrays.stream(BACKUPS.list()).filter(n -> n.startsWith("Player-AH-Backup-complete-") && !before.contains(n)).findFirst().orElseThrow();
        // Reads a copy in the temporary directory, so the JDBC connection never holds the backup
        // file itself.
        Path copy = Files.copy(new File(BACKUPS, complete).toPath(), dir.resolve("complete.db"));
        try (java.sql.Connection c = DriverManager.getConnection("jdbc:sqlite:" + copy);
             ResultSet rs = c.createStatement().executeQuery("SELECT id FROM listings")) {
            assertTrue(rs.next(), "the complete backup holds the listing made before it");
            assertEquals("PSBACK01", rs.getString(1));
        }

        // Steve's own backup brings back a listing an admin cancelled after it was taken.
        assertEquals(List.of("Backed up Auction House data for Steve."), run("/rpg_auctionhouse admin backup player Steve"));
        String steveFile = newestBackup("Steve-" + steve.getUUID() + "-Player-AH-Backup-");
        run("/rpg_auctionhouse admin modify-listing PSBACK01 cancel");
        assertTrue(AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).isEmpty());
        assertEquals(List.of("Imported Auction House data for Steve."), run("/rpg_auctionhouse admin import Steve " + steveFile));
        assertEquals(List.of("PSBACK01"), AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).stream().map(l -> l.id).toList());

        // The gift sits only in Alex's data, so its presence in Steve's inbox shows what an import
        // brought over.
        AHDatabaseManager.addInboxMessage(alex.getUUID(), "A gift", new ItemStack(Items.DIAMOND, 2), 0L, null);
        assertEquals(List.of("Backed up Auction House data for Alex."), run("/rpg_auctionhouse admin backup player Alex"));
        String alexFile = newestBackup("Alex-" + alex.getUUID() + "-Player-AH-Backup-");
        // A plain import checks whose backup it is and refuses Alex's file for Steve without
        // copying anything, as the next check confirms.
        assertEquals(List.of("The backup belongs to a different player. Use force-import to override."), run("/rpg_auctionhouse admin import Steve " + alexFile));
        assertTrue(AHDatabaseManager.getInboxMessages(steve.getUUID()).stream().noneMatch(m -> m.messageText.equals("A gift")));
        // force-import skips that owner check, moves the gift into Steve's inbox, and records
        // Force: true in the audit log.
        assertEquals(List.of("Imported Auction House data for Steve."), run("/rpg_auctionhouse admin force-import Steve " + alexFile));
        assertTrue(AHDatabaseManager.getInboxMessages(steve.getUUID()).stream().anyMatch(m -> m.messageText.equals("A gift")));
        assertTrue(AHDatabaseManager.getAuditLogs(1, 10).stream().anyMatch(l -> l.endsWith("Imported Player AH data: Steve (Force: true)")));

        assertEquals(List.of("Import failed: File does not exist."), run("/rpg_auctionhouse admin import Steve missing.json"));
        // An unknown player yields one line that is not a backup confirmation.
        List<String> ghost = run("/rpg_auctionhouse admin backup player Ghost");
        assertEquals(1, ghost.size());
        assertFalse(ghost.get(0).startsWith("Backed up"), ghost.get(0));
    }

    @Test
    void maintenanceWarningReachesEveryPlayer() {
        ServerPlayer alex = host.as("Alex", false);
        host.as("Steve", true);
        String warning = "[Auction House] The Auction House will undergo maintenance in 5 minute(s).";
        // The sender receives the warning too, so run's reply is the broadcast itself, and Alex
        // receives the same line.
        assertEquals(List.of(warning), run("/rpg_auctionhouse admin broadcast-maintenance 5"));
        assertEquals(List.of(warning), lines(alex));
        // The broadcast's audit line is expected as the first entry of page 1.
        assertTrue(AHDatabaseManager.getAuditLogs(1, 10).get(0).endsWith("Admin Steve: Broadcasted maintenance warning: 5 minutes."));

        // Zero minutes is refused with a line other than the warning, and Alex still holds only
        // the first warning.
        List<String> zero = run("/rpg_auctionhouse admin broadcast-maintenance 0");
        assertEquals(1, zero.size());
        assertNotEquals(warning, zero.get(0));
        assertEquals(List.of(warning), lines(alex));
    }
}
