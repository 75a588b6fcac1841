/*
 * Tests server orders, admin panel actions, inbox claim failures, forced expiry and warehouse lock
 * syncing by sending client packets as the current player of a TwoPlayerTrades world. Results are
 * read back from chat, played sounds, inbox messages, warehouse slots and locks, and SQLite rows
 * queried directly. Most admin actions travel through requestAdminRemoveServerOrder as strings of
 * the form ACTION|kind|id|argument|number, which the same request also takes as a plain order id
 * or an item:TYPE key. Failures are detected by the creeper priming sound reaching the player.
 */
package com.welrolin.network;

import static org.junit.jupiter.api.Assertions.*;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.db.AHDatabaseManager.InboxMessage;
import com.welrolin.example.HostExample;
import com.welrolin.inventory.AuctionHouseMenu;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 24 (server orders) and 25 (admin tab actions), and the mended inbox claim codes, force expire and warehouse locks. */
class ServerShopAndAdminTest extends TwoPlayerTrades {
    @Test
    void playersBuyFromAServerSellOrderAndSellIntoAServerBuyOrder() {
        // The server sells diamond at 10 c and buys iron at 4 c, so Alex's trades settle against
        // these orders.
        AHDatabaseManager.addServerOrder("minecraft:diamond", "SELL", 10, "c", "Steve");
        AHDatabaseManager.addServerOrder("minecraft:iron_ingot", "BUY", 4, "c", "Steve");
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 35);
        host.input("/rpg_auctionhouse open");

        // The buy order is filled at once from the server's sell order: 3 at 10 c takes 30 of
        // Alex's 35 c, leaving 5. The diamonds go to the inbox, and no standing order remains.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 3, 10, "c"));
        assertEquals(5, coins(alex));
        assertEquals(3, inboxItem(alex, Items.DIAMOND));
        assertTrue(AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).isEmpty());

        alex.getInventory().setItem(2, new ItemStack(Items.IRON_INGOT, 5));
        // Sells the 5 iron put in inventory slot 2 into the server buy order, which pays 5 at 4 c,
        // or 20 c, to the inbox.
        send(() -> AHPacketsClient.requestFulfillBuyOrder(serverOrder("minecraft:iron_ingot", "BUY"), true, 0, 2, true, 5));
        assertTrue(alex.getInventory().getItem(2).isEmpty());
        assertEquals(20, inboxCoins(alex));
        assertTrue(chat(alex).contains("Sold 5 x Iron Ingot to the server."));
    }

    @Test
    void serverOrdersRefuseTheWrongItemOrAnEndedOrderAndBuyListingsAtTheirPrice() {
        AHDatabaseManager.addServerOrder("minecraft:iron_ingot", "BUY", 4, "c", "Steve");
        String buyId = serverOrder("minecraft:iron_ingot", "BUY");
        host.input("/rpg_auctionhouse open");
        steve.getInventory().setItem(0, new ItemStack(Items.GOLD_INGOT, 5));
        // Gold offered against the iron order is refused and the 5 gold stay in the inventory.
        send(() -> AHPacketsClient.requestFulfillBuyOrder(buyId, true, 0, 0, true, 5));
        assertTrue(chat(steve).contains("That item does not match the server order."));
        assertEquals(5, steve.getInventory().getItem(0).getCount());

        // A listing at or below the server's buy price is sold to the server whole, at its price.
        wh.giveCurrency(steve.getUUID(), "c", 24);
        wh.setItemInSlot(steve.getUUID(), 0, 5, new ItemStack(Items.IRON_INGOT, 6));
        host.input("/rpg_auctionhouse open");
        send(() -> AHPacketsClient.requestCreateListing(0, 5, 3, "c", 24, false, false, false));
        assertEquals(24, inboxCoins(steve));
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 5).isEmpty());
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));
        host.input("close");
        // Closing the menu must not write the sold stack back into the emptied warehouse slot.
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 5).isEmpty(), "the closed menu kept the sold stack");
        // With auto-refill on, the listing still ends there and the other stack stays put.
        wh.giveCurrency(steve.getUUID(), "c", 24);
        wh.setItemInSlot(steve.getUUID(), 0, 6, new ItemStack(Items.IRON_INGOT, 6));
        wh.setItemInSlot(steve.getUUID(), 0, 7, new ItemStack(Items.IRON_INGOT, 4));
        send(() -> AHPacketsClient.requestCreateListing(0, 6, 3, "c", 24, false, false, true));
        // newest returns the latest listing row, and SOLD shows the whole listing went to the
        // server. Slot 7's 4 iron remain, so auto-refill did not draw on them.
        assertEquals("SOLD", column("listings", "status", newest("listings")));
        assertEquals(4, wh.getItemInSlot(steve.getUUID(), 0, 7).getCount());

        // With the order removed, its id is stale, and the fulfil is refused while the 5 iron stay
        // put.
        AHDatabaseManager.removeServerOrder("minecraft:iron_ingot", "BUY");
        steve.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 5));
        send(() -> AHPacketsClient.requestFulfillBuyOrder(buyId, true, 0, 1, true, 5));
        assertTrue(chat(steve).contains("This server order is no longer active."));
        assertEquals(5, steve.getInventory().getItem(1).getCount());
    }

    @Test
    void adminShopCreatesRepricesAndRemovesServerOrdersAndOthersCannot() {
        // False creates a SELL order and true a BUY order, as the id lookups below show.
        send(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:diamond", 1, 10, "c", false));
        send(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:iron_ingot", 1, 4, "c", true));
        assertTrue(chat(steve).contains("Created server SELL order for minecraft:diamond at 10 c."));
        String sellId = serverOrder("minecraft:diamond", "SELL");
        String buyId = serverOrder("minecraft:iron_ingot", "BUY");
        assertNotNull(sellId);
        assertNotNull(buyId);

        // MOD_PRICE carries the target id in the third field and the new price in the last.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_PRICE|" + sellId + "||12"));
        assertEquals("12", column("server_orders", "price", sellId));
        // Removal here goes by an item:TYPE key; the next call removes the BUY order by its id.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("minecraft:diamond:SELL"));
        assertTrue(chat(steve).contains("Removed server order for minecraft:diamond."));
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder(buyId));
        assertTrue(AHDatabaseManager.getServerOrdersList().isEmpty());

        host.as("Alex", false);
        // As the non-operator Alex, neither the create nor the maintenance action may take effect:
        // the order list stays empty and Steve sees no warning.
        send(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:stone", 1, 1, "c", false));
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_MAINTENANCE|||1"));
        assertTrue(AHDatabaseManager.getServerOrdersList().isEmpty());
        assertFalse(chat(steve).contains("maintenance"));
    }

    @Test
    void adminModeratesListingsAndBuyOrders() {
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 58);
        wh.setItemInSlot(alex.getUUID(), 0, 5, new ItemStack(Items.DIAMOND, 5));
        wh.setItemInSlot(alex.getUUID(), 0, 6, new ItemStack(Items.IRON_INGOT, 4));
        wh.setItemInSlot(alex.getUUID(), 0, 8, new ItemStack(Items.DIAMOND, 3));
        // Slot 8 also holds diamonds, and this listing has auto-refill on, so the check below
        // shows completing the listing leaves slot 8 alone.
        send(() -> AHPacketsClient.requestCreateListing(0, 5, 10, "c", 24, false, false, true));
        String diamonds = newest("listings");
        send(() -> AHPacketsClient.requestCreateListing(0, 6, 3, "c", 24, false, false, false));
        String iron = newest("listings");
        // A stone buy order of 2 at 5 c holds 10 c of Alex's coins until it ends.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:stone", 2, 5, "c"));
        String order = AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).get(0).id;
        host.as("Steve", true);

        // A price of 0 is refused, and the failure sound reaches Steve.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_PRICE|" + diamonds + "||0"));
        assertTrue(steve.sounds.contains(SoundEvents.CREEPER_PRIMED));
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_PRICE|" + diamonds + "||12"));
        assertTrue(chat(steve).contains("Changed the price of " + diamonds + " to 12."));
        // Completing at the new price pays 5 diamonds at 12 c, which is the 60 c in Alex's inbox.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_COMPLETE|" + diamonds + "||0"));
        assertEquals("SOLD", column("listings", "status", diamonds));
        assertEquals(60, inboxCoins(alex));
        assertTrue(wh.getItemInSlot(alex.getUUID(), 0, 5).isEmpty());
        assertFalse(wh.isSlotLocked(alex.getUUID(), 0, 5));
        assertEquals(3, wh.getItemInSlot(alex.getUUID(), 0, 8).getCount());

        // Cancelling returns the 4 iron to the inbox and unlocks their warehouse slot.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_CANCEL|" + iron + "||0"));
        assertEquals("CANCELLED", column("listings", "status", iron));
        assertEquals(4, inboxItem(alex, Items.IRON_INGOT));
        assertFalse(wh.isSlotLocked(alex.getUUID(), 0, 6));
        // A new price settles the coins held: 2 x (5 - 3) back now, 2 x 3 on the cancel.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_PRICE|" + order + "||3"));
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_CANCEL|" + order + "||0"));
        // 60 c plus 4 c from the price cut and 6 c from the cancel makes 70 c.
        assertEquals(70, inboxCoins(alex));
        assertTrue(chat(steve).contains("Force-cancelled " + order + "."));

        // A new price leaves a standing bid as paid, so a cancel refunds the bid itself.
        wh.giveCurrency(steve.getUUID(), "c", 24);
        wh.setItemInSlot(steve.getUUID(), 0, 7, new ItemStack(Items.BOW, 1));
        send(() -> AHPacketsClient.requestCreateAuction(0, 7, 20, 0, "c", 24, false, false));
        String bow = newest("auctions");
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 25);
        send(() -> AHPacketsClient.requestPlaceBid(bow, 25));
        host.as("Steve", true);
        // After the reprice to 40, the cancel refunds Alex's 25 c bid, taking the inbox to 95 c.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_PRICE|" + bow + "||40"));
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_CANCEL|" + bow + "||0"));
        assertEquals(95, inboxCoins(alex));
    }

    @Test
    void adminCategoriesAreCreatedAssignedAndDeleted() {
        // Categories use the same action string, with the category name in the third field.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_CREATE|Gems||0"));
        assertTrue(AHDatabaseManager.getCategories().contains("Gems"));
        // For an assign, the third field is the item id and the fourth the category.
        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_ASSIGN|minecraft:diamond|Gems|0"));
        assertTrue(chat(steve).contains("Assigned minecraft:diamond to category Gems."));
        assertEquals("Gems", AHDatabaseManager.getItemCategory(new ItemStack(Items.DIAMOND)));

        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_DELETE|Gems||0"));
        assertTrue(chat(steve).contains("Deleted category Gems."));
        assertFalse(AHDatabaseManager.getCategories().contains("Gems"));
        // Deleting Gems sends diamond back to Resources.
        assertEquals("Resources", AHDatabaseManager.getItemCategory(new ItemStack(Items.DIAMOND)));
    }

    @Test
    void adminLogsBackupAndMaintenanceWarning() throws Exception {
        send(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:diamond", 1, 10, "c", false));
        host.input("/rpg_auctionhouse open");
        // The two clicks on the open screen bring up a view whose text includes the audit entry
        // for the order made above.
        host.input("click 240 0");
        host.input("click 420 45");
        assertTrue(host.view().contains("Admin Steve: Created"));

        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_BACKUP|||0"));
        // The reply names the backup's stamp, which rebuilds the file name under the backup
        // directory.
        Matcher m = Pattern.compile("Database backup created \\((.+)\\)\\.").matcher(chat(steve));
        assertTrue(m.find());
        Path backup = Path.of("RPG Auction House Backups", "Player-AH-Backup-complete-" + m.group(1) + ".db");
        try {
            assertTrue(Files.size(backup) > 0);
        } finally {
            // The file is removed whether or not the size check passes. The directory is removed
            // only when empty, so the exception below is expected when other backups exist.
            Files.deleteIfExists(backup);
            try {
                Files.deleteIfExists(backup.getParent());
            } catch (java.nio.file.DirectoryNotEmptyException kept) {
                // other backups live there
            }
        }

        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_MAINTENANCE|||10"));
        String warning = "[Auction House] The Auction House will undergo maintenance in 10 minute(s).";
        // The warning reaches both players, not only the admin who sent it.
        assertTrue(chat(steve).contains(warning));
        assertTrue(chat(alex).contains(warning));
    }

    @Test
    void adminForceExpireSettlesExpiredListingsAndAuctions() throws Exception {
        wh.giveCurrency(steve.getUUID(), "c", 48);
        wh.setItemInSlot(steve.getUUID(), 0, 5, new ItemStack(Items.DIAMOND, 5));
        wh.setItemInSlot(steve.getUUID(), 0, 6, new ItemStack(Items.BOW, 1));
        send(() -> AHPacketsClient.requestCreateListing(0, 5, 10, "c", 24, false, false, false));
        String listing = newest("listings");
        send(() -> AHPacketsClient.requestCreateAuction(0, 6, 20, 0, "c", 24, false, false));
        String auction = newest("auctions");
        // Ending times moved one second into the past make both entries due when the forced check
        // runs.
        setEndTime("listings", listing, System.currentTimeMillis() - 1000);
        setEndTime("auctions", auction, System.currentTimeMillis() - 1000);

        send(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_FORCE_EXPIRE|||0"));
        assertTrue(chat(steve).contains("Checked for expired listings and auctions."));
        assertEquals("EXPIRED", column("listings", "status", listing));
        assertEquals("EXPIRED", column("auctions", "status", auction));
    }

    @Test
    void inboxClaimsThatFailPlayTheFailureSoundAndStayUnclaimed() {
        AHDatabaseManager.addInboxMessage(steve.getUUID(), "Bread", new ItemStack(Items.BREAD, 3), 0, null);
        InboxMessage bread = AHDatabaseManager.getInboxMessages(steve.getUUID()).get(0);
        // The first claim succeeds without any sound; the second hits an already claimed message
        // and plays the failure sound once.
        send(() -> AHPacketsClient.requestClaimInbox(bread.id));
        assertTrue(steve.sounds.isEmpty());
        send(() -> AHPacketsClient.requestClaimInbox(bread.id));
        assertEquals(1, steve.sounds.size(), "ALREADY_CLAIMED");
        assertEquals(SoundEvents.CREEPER_PRIMED, steve.sounds.get(0));

        // Fills 2 × 54 = 108 slots with full stone stacks; for s = 60, s / 54 is 1 and s % 54 is
        // 6.
        for (int s = 0; s < 2 * 54; s++) {
            wh.setItemInSlot(steve.getUUID(), s / 54, s % 54, new ItemStack(Items.STONE, 64));
        }
        AHDatabaseManager.addInboxMessage(steve.getUUID(), "Diamonds", new ItemStack(Items.DIAMOND, 2), 0, null);
        InboxMessage diamonds = AHDatabaseManager.getInboxMessages(steve.getUUID()).stream().filter(m -> !m.isClaimed).findFirst().orElseThrow();
        send(() -> AHPacketsClient.requestClaimInbox(diamonds.id));
        // Both the single claim and claim-all fail on the full warehouse, one sound each, for a
        // total of 3 with the earlier one.
        send(AHPacketsClient::requestClaimAllInbox);
        assertEquals(3, steve.sounds.stream().filter(SoundEvents.CREEPER_PRIMED::equals).count(), "WAREHOUSE_FULL, once each");
        // The failed claims leave the diamond message unclaimed.
        assertTrue(AHDatabaseManager.getInboxMessages(steve.getUUID()).stream().anyMatch(m -> m.id == diamonds.id && !m.isClaimed));
    }

    @Test
    void theWarehouseUpdateCarriesTheLocksOfTheWarehouseShown() {
        UUID serverEconomy = UUID.fromString("00000000-0000-0000-0000-000000a4a401");
        // One lock on the server economy's warehouse and one on Steve's, so the test can show
        // which set is sent.
        DatabaseManager.lockSlot(serverEconomy, 0, 3, "ASLOCKED");
        DatabaseManager.lockSlot(steve.getUUID(), 0, 7, "PSMINE");
        host.input("/rpg_auctionhouse admin server-auction edit");
        AuctionHouseMenu menu = (AuctionHouseMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(serverEconomy, menu.targetUuid);
        // Only the lock of the warehouse shown appears, keyed as "0:3" from the second and third
        // lockSlot arguments; Steve's lock is left out.
        assertEquals(Map.of("0:3", "ASLOCKED"), menu.clientLockedSlots);
    }

    // --- helpers ---

    /** The id of the active server order for the item and type, or null. */
    private String serverOrder(String itemId, String type) {
        // Only ACTIVE rows match, so a removed order gives null; with several matches, the first
        // row returned wins.
        try (java.sql.Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT id FROM server_orders WHERE item_id = ? AND type = ? AND status = 'ACTIVE'")) {
            ps.setString(1, itemId);
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (java.sql.SQLException e) {
            // Turning SQLException into AssertionError lets this helper run inside the lambdas
            // passed to send.
            throw new AssertionError(e);
        }
    }

    private void setEndTime(String table, String id, long millis) throws Exception {
        // The table name is joined into the SQL because JDBC parameters bind values, not table
        // names. Asserting one updated row makes a wrong id fail here.
        try (java.sql.Connection c = db(); PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET end_time = ? WHERE id = ?")) {
            ps.setTimestamp(1, new Timestamp(millis));
            ps.setString(2, id);
            assertEquals(1, ps.executeUpdate());
        }
    }
}
