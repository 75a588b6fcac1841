/*
 * Tests the auction house by sending requests the way the screen sends them, and in one test by
 * driving the screen itself through the host's scripted input. Results are read back from the
 * warehouse balance, the auction database, the locked-slot map, inbox messages, chat and played
 * sounds. host.as switches the acting player, so each request after it is charged to that player.
 * The list and auction helpers fund and fill Steve's warehouse slot and return the id of the
 * newest row. setEndTime and endTime edit the SQLite file directly, so a test can stand in for
 * passing time before it calls the expiry checks.
 */
package com.welrolin.network;

import static org.junit.jupiter.api.Assertions.*;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.db.AHDatabaseManager.InboxMessage;
import com.welrolin.db.AHDatabaseManager.Listing;
import com.welrolin.example.HostExample;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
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

/** Jobs 17-22: sell listing, buy, buy order, cancel, auction and inbox, sent as the screen sends them. */
class TradingTest extends TwoPlayerTrades {
    @Test
    void sellListingPaysTheFeeLocksTheSlotAndIsAnnounced() {
        // 30 c minus the 24 c fee for 24 hours leaves the 6 that is checked below.
        wh.giveCurrency(steve.getUUID(), "c", 30);
        wh.setItemInSlot(steve.getUUID(), 0, 5, new ItemStack(Items.DIAMOND, 5));
        host.input("/rpg_auctionhouse open");
        host.view();

        // Arguments used here: page 0, slot 5, price 10 each, currency "c", 24 hours, and three
        // flags that are all false.
        send(() -> AHPacketsClient.requestCreateListing(0, 5, 10, "c", 24, false, false, false));

        assertEquals(6, coins(steve), "24 hours at 1 c an hour");
        List<Listing> mine = AHDatabaseManager.getPlayerActiveListings(steve.getUUID());
        assertEquals(1, mine.size());
        assertEquals(5, mine.get(0).quantity);
        assertEquals(10, mine.get(0).priceEach);
        // The locked-slot map is keyed "page:slot", so "0:5" is page 0 slot 5, and it maps to the
        // listing's id.
        assertEquals(mine.get(0).id, DatabaseManager.getLockedSlots(steve.getUUID()).get("0:5"));
        String browse = host.view();
        assertTrue(browse.contains("Avail: 5") && browse.contains("10 c"), browse);
        assertTrue(chat(steve).contains("Listed Diamond for 10 c each."));
        assertTrue(chat(steve).contains("[AH] Steve is selling Diamond for 10 c!"));
    }

    @Test
    void sellListingRefusesZeroPriceAndTellsFeeWarehouseAndCap() {
        // The cap is a shared config field, so the finally block puts it back and later tests are
        // not affected.
        int cap = ModConfig.get().maxAuctionHouseListings;
        try {
            wh.giveCurrency(steve.getUUID(), "c", 10);
            wh.setItemInSlot(steve.getUUID(), 0, 5, new ItemStack(Items.DIAMOND, 5));
            wh.setItemInSlot(steve.getUUID(), 0, 6, new ItemStack(Items.IRON_INGOT, 5));

            // A price of 0 is refused, and the only sign of it checked here is the creeper sound.
            send(() -> AHPacketsClient.requestCreateListing(0, 5, 0, "c", 24, false, false, false));
            assertTrue(steve.sounds.contains(SoundEvents.CREEPER_PRIMED));
            // 10 c cannot cover the 24 c fee for 24 hours, so the balance, the listings and the
            // slot lock are all unchanged.
            send(() -> AHPacketsClient.requestCreateListing(0, 5, 10, "c", 24, false, false, false));
            assertTrue(chat(steve).contains("Not enough funds for the listing fee of 24 c."));
            assertEquals(10, coins(steve));
            assertTrue(AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).isEmpty());
            assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));

            // 10 hours costs exactly the 10 c on hand, so this listing goes through; the cap then
            // drops to 1, and the next listing is refused even with fresh coins.
            send(() -> AHPacketsClient.requestCreateListing(0, 5, 10, "c", 10, false, false, false));
            ModConfig.get().maxAuctionHouseListings = 1;
            wh.giveCurrency(steve.getUUID(), "c", 10);
            send(() -> AHPacketsClient.requestCreateListing(0, 6, 3, "c", 10, false, false, false));
            assertTrue(chat(steve).contains("You have reached the maximum number of listings."));
            assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 6));

            // Every empty slot on page 0 (54 slots) is filled with stone; slot 5 keeps its listed
            // diamonds.
            for (int s = 0; s < 54; s++) {
                if (wh.getItemInSlot(steve.getUUID(), 0, s).isEmpty()) {
                    wh.setItemInSlot(steve.getUUID(), 0, s, new ItemStack(Items.STONE, 64));
                }
            }
            steve.getInventory().setItem(3, new ItemStack(Items.BREAD, 4));
            // The bread sits in inventory slot 3. The expected reply is the full-warehouse
            // message, not the cap message, and the bread count staying at 4 shows that nothing
            // was taken.
            send(() -> AHPacketsClient.requestCreateListing(0, 3, 2, "c", 10, false, true, false));
            assertTrue(chat(steve).contains("Your warehouse is full."));
            assertEquals(4, steve.getInventory().getItem(3).getCount());
            // Only the listing made at 10 hours is still active.
            assertEquals(1, AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).size());
        } finally {
            ModConfig.get().maxAuctionHouseListings = cap;
        }
    }

    @Test
    void screenRefusesAPriceOutsideHalfToOneAndAHalfTimesTheAverage() {
        // One diamond sold at 10 c makes the average 10, so 5..15 is allowed.
        wh.giveCurrency(steve.getUUID(), "c", 1);
        wh.setItemInSlot(steve.getUUID(), 0, 5, new ItemStack(Items.DIAMOND, 1));
        // Steve lists one diamond at 10 for 1 hour (fee 1 c), and Alex's buy order at 10 buys it,
        // which records the sale that sets the average.
        send(() -> AHPacketsClient.requestCreateListing(0, 5, 10, "c", 1, false, false, false));
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 10);
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 1, 10, "c"));
        host.as("Steve", true);
        // These coins pay the fees of the listings made through the screen.
        wh.giveCurrency(steve.getUUID(), "c", 30);

        host.input("give minecraft:diamond 3");
        host.input("/rpg_auctionhouse open");
        host.input("click 47 229 1");
        host.input("click 160 158");
        host.input("click 230 137");
        // 16 is above 1.5 × 10 = 15, so the screen shows the range error and sends nothing, as the
        // empty listing check shows.
        host.input("type 16");
        host.input("click 190 205");
        assertTrue(host.view().contains("Price must be between 5 and 15 (c)"));
        assertTrue(AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).isEmpty());

        host.input("click 230 137");
        // 259 is GLFW's backspace key, and two presses erase "16" before 15 is typed.
        host.input("key 259");
        host.input("key 259");
        // 15 is the inclusive upper end, so this price passes the screen's check.
        host.input("type 15");
        host.input("click 190 205");
        // This click confirms the fee pop-up that the previous click opened; the chat line proves
        // the listing was made.
        host.input("click 180 168");
        assertTrue(chat(steve).contains("Listed Diamond for 15 c each."));

        // The game builds the screen anew when the window is resized: an open pop-up closes.
        host.input("give minecraft:diamond 1");
        host.input("click 47 229 1");
        host.input("click 160 158");
        host.input("click 230 137");
        host.input("type 15");
        host.input("click 190 205");
        // A call to init at a new size rebuilds the screen the same way a resize does, which
        // closes the open fee pop-up.
        Minecraft.getInstance().screen.init(Minecraft.getInstance(), 480, 270);
        assertFalse(host.view().contains("Listing fee"));
    }

    @Test
    void buyNowGivesTheBuyerTheItemAndTheSellerTheCoinsAndUnlocksWhenSoldOut() {
        // Steve lists 5 diamonds at 10 each.
        String id = list(Items.DIAMOND, 5, 10);
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 100);

        // A buy order at the listing's price is filled at once: Alex pays 2 × 10 = 20, the
        // diamonds go to Alex's inbox and 20 c to Steve's inbox.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 2, 10, "c"));
        assertEquals(80, coins(alex));
        assertEquals(2, inboxItem(alex, Items.DIAMOND));
        assertEquals(20, inboxCoins(steve));
        assertEquals(3, wh.getItemInSlot(steve.getUUID(), 0, 5).getCount());
        // With 3 diamonds left the slot stays locked to the listing.
        assertTrue(wh.isSlotLocked(steve.getUUID(), 0, 5));

        // The other 3 are bought for 30, so Steve's inbox holds 20 + 30 = 50, and the sold-out
        // listing empties and unlocks the slot.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 3, 10, "c"));
        assertEquals(50, coins(alex));
        assertEquals(5, inboxItem(alex, Items.DIAMOND));
        assertEquals(50, inboxCoins(steve));
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 5).isEmpty());
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));
        assertEquals("SOLD", column("listings", "status", id));
    }

    @Test
    void buyOrderHoldsTheCoinsAndAHolderFulfilsIt() {
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 100);
        // The order holds 3 × 10 = 30 c up front, leaving 70.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 3, 10, "c"));
        assertEquals(70, coins(alex));
        String orderId = AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).get(0).id;

        host.as("Steve", true);
        host.input("/rpg_auctionhouse open");
        steve.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 5));
        // 3 of the 5 diamonds in inventory slot 4 leave it, so 2 remain and Steve's inbox gets 3 ×
        // 10 = 30.
        send(() -> AHPacketsClient.requestFulfillBuyOrder(orderId, false, 0, 4, true, 3));

        assertEquals(2, steve.getInventory().getItem(4).getCount());
        assertEquals(30, inboxCoins(steve));
        assertEquals(3, inboxItem(alex, Items.DIAMOND));
        assertTrue(AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).isEmpty());
        assertTrue(chat(steve).contains("Sold 3 x Diamond to a buyer."));
    }

    @Test
    void aNewListingFillsAWaitingBuyOrderAtTheMidpoint() {
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 36);
        // Alex's 36 c is exactly 3 × 12, all of it held by the order.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 3, 12, "c"));
        host.as("Steve", true);
        // The new listing at 10 meets the waiting order at 12 and sells at the midpoint of 11
        // each: Steve gets 33, and Alex gets back (12 − 11) × 3 = 3.
        String id = list(Items.DIAMOND, 3, 10);

        assertEquals("SOLD", column("listings", "status", id));
        assertEquals(33, inboxCoins(steve), "3 at (10 + 12) / 2");
        assertEquals(3, inboxCoins(alex), "1 back for each of 3");
        assertEquals(3, inboxItem(alex, Items.DIAMOND));
    }

    @Test
    void buyOrdersNeedTheCoinsAreCappedAtFiveAndNeedTheRightItem() {
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 10);
        // 2 × 10 = 20 c is more than the 10 on hand, so no order is made.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 2, 10, "c"));
        assertTrue(chat(alex).contains("Not enough funds. You need 20 c."));
        for (int i = 0; i < 6; i++) {
            // Each order holds 1 c. Five fill the cap, and the sixth is refused, so 10 − 5 = 5 c
            // remain.
            send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:stone", 1, 1, "c"));
        }
        assertTrue(chat(alex).contains("You have reached the maximum number of buy orders."));
        assertEquals(5, AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).size());
        assertEquals(5, coins(alex));

        String orderId = AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).get(0).id;
        host.as("Steve", true);
        host.input("/rpg_auctionhouse open");
        steve.getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 5));
        // Oak logs do not match the stone order, so all 5 logs stay in the slot.
        send(() -> AHPacketsClient.requestFulfillBuyOrder(orderId, false, 0, 0, true, 1));
        assertTrue(chat(steve).contains("That item does not match the buy order."));
        assertEquals(5, steve.getInventory().getItem(0).getCount());
    }

    @Test
    void cancellingEndsTheListingUnlocksTheSlotAndGivesTheBuyOrderCoinsBack() {
        String id = list(Items.DIAMOND, 5, 10);
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 30);
        // Alex is not the seller, so the request leaves the listing active.
        send(() -> AHPacketsClient.requestCancelListing(id));
        assertEquals("ACTIVE", column("listings", "status", id), "only the seller cancels");

        // 3 × 10 takes all 30 c, and cancelling sends the 30 to Alex's inbox rather than to the
        // balance.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:stone", 3, 10, "c"));
        assertEquals(0, coins(alex));
        String orderId = AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).get(0).id;
        send(() -> AHPacketsClient.requestCancelBuyOrder(orderId));
        assertTrue(AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).isEmpty());
        assertEquals(30, inboxCoins(alex));

        host.as("Steve", true);
        // The seller's cancel empties and unlocks the slot and sends all 5 diamonds to Steve's
        // inbox.
        send(() -> AHPacketsClient.requestCancelListing(id));
        assertEquals("CANCELLED", column("listings", "status", id));
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 5).isEmpty());
        assertEquals(5, inboxItem(steve, Items.DIAMOND));
    }

    @Test
    void auctionBidsRefundTheOutbidExtendNearTheEndAndGoToTheWinnerOnExpiry() throws Exception {
        // Arguments used here: sword from slot 5, start price 100, buyout 0.
        String id = auction(Items.DIAMOND_SWORD, 5, 100, 0);
        assertTrue(chat(steve).contains("Auction started for Diamond Sword at 100 c."));
        assertTrue(chat(steve).contains("[AH] Steve has started an auction for Diamond Sword (starting at 100 c)!"));
        ServerPlayer bob = host.as("Bob", false);
        wh.giveCurrency(bob.getUUID(), "c", 300);
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 300);

        // An opening bid equal to the start price is accepted, and the 100 is taken from Alex's
        // balance.
        send(() -> AHPacketsClient.requestPlaceBid(id, 100));
        assertEquals(200, coins(alex));
        host.as("Bob", false);
        send(() -> AHPacketsClient.requestPlaceBid(id, 100));
        assertTrue(bob.sounds.contains(SoundEvents.CREEPER_PRIMED), "a bid must beat 100 by the increment");
        assertEquals(300, coins(bob));
        // 101 beats 100 by 1 c, so Bob pays 101 and Alex's 100 goes back through the inbox.
        send(() -> AHPacketsClient.requestPlaceBid(id, 101));
        assertEquals(199, coins(bob));
        assertEquals(100, inboxCoins(alex));
        assertTrue(chat(alex).contains("You were outbid on auction " + id + ". Your bid of 100 c was refunded to your inbox."));
        assertTrue(chat(steve).contains("[AH] Bob has outbid Alex for Diamond Sword by 1 c, for a total of 101 c!"));

        host.as("Steve", true);
        // An auction that has a bid cannot be cancelled, so it stays active.
        send(() -> AHPacketsClient.requestCancelAuction(id));
        assertEquals("ACTIVE", column("auctions", "status", id), "no cancel once bid on");

        // 20 seconds are left, which counts as near the end.
        long end = System.currentTimeMillis() + 20_000;
        setEndTime("auctions", id, end);
        host.as("Alex", false);
        send(() -> AHPacketsClient.requestPlaceBid(id, 150));
        assertTrue(chat(alex).contains("Bid placed! The auction was extended by 30 seconds."));
        // The 30-second extension is added to the stored end time, not to the current time.
        assertEquals(end + 30_000, endTime("auctions", id));
        // Bob, now outbid, gets his 101 back in the inbox.
        assertEquals(101, inboxCoins(bob));

        setEndTime("auctions", id, System.currentTimeMillis() - 1000);
        // At expiry the highest bid wins: the sword goes to Alex's inbox, 150 c goes to Steve's
        // inbox, and the slot empties and unlocks.
        AHDatabaseManager.checkExpiredAuctions();
        assertEquals("SOLD", column("auctions", "status", id));
        assertEquals(1, inboxItem(alex, Items.DIAMOND_SWORD));
        assertEquals(150, inboxCoins(steve));
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 5).isEmpty());
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));
    }

    @Test
    void auctionBuyoutSellerCancelWithoutBidsAndExpiryWithoutBids() throws Exception {
        // Slots 5, 6 and 7 hold the three auctions, and each call adds the 24 c for its own fee.
        String sword = auction(Items.DIAMOND_SWORD, 5, 100, 300);
        String bow = auction(Items.BOW, 6, 50, 0);
        String chest = auction(Items.IRON_CHESTPLATE, 7, 40, 0);
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 300);

        // A buyout costs the full 300, which empties Alex's balance, and pays the whole amount to
        // Steve's inbox.
        send(() -> AHPacketsClient.requestBuyoutAuction(sword));
        assertTrue(chat(alex).contains("You bought out auction " + sword + "!"));
        assertEquals(0, coins(alex));
        assertEquals(1, inboxItem(alex, Items.DIAMOND_SWORD));
        assertEquals(300, inboxCoins(steve));
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 5).isEmpty());

        host.as("Steve", true);
        // An auction with no bids can be cancelled, and the bow returns to Steve's inbox.
        send(() -> AHPacketsClient.requestCancelAuction(bow));
        assertEquals("CANCELLED", column("auctions", "status", bow));
        assertEquals(1, inboxItem(steve, Items.BOW));
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 6));

        setEndTime("auctions", chest, System.currentTimeMillis() - 1000);
        // An expiry with no bids marks the auction EXPIRED. The chestplate goes to the inbox with
        // relist data that keeps its auction type and its start price of 40.
        AHDatabaseManager.checkExpiredAuctions();
        assertEquals("EXPIRED", column("auctions", "status", chest));
        InboxMessage back = message(steve, Items.IRON_CHESTPLATE);
        assertTrue(back.relistIsAuction);
        assertEquals(40, back.relistPrice);
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 7));
        assertTrue(wh.getItemInSlot(steve.getUUID(), 0, 7).isEmpty());
    }

    @Test
    void inboxClaimsOneClaimsAllAndClearsClaimed() {
        host.as("Alex", false);
        wh.giveCurrency(alex.getUUID(), "c", 30);
        // Orders of 1 × 10 and 2 × 10 hold all 30 c, and cancelling them leaves inbox messages
        // worth 10 and 20.
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:stone", 1, 10, "c"));
        send(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:stone", 2, 10, "c"));
        AHDatabaseManager.getPlayerActiveBuyOrders(alex.getUUID()).forEach(o -> send(() -> AHPacketsClient.requestCancelBuyOrder(o.id)));
        // The gift message carries 7 gold ingots and no currency.
        AHDatabaseManager.addInboxMessage(alex.getUUID(), "A gift", new ItemStack(Items.GOLD_INGOT, 7), 0, null);
        InboxMessage gift = message(alex, Items.GOLD_INGOT);

        // Claiming the one message moves only the gold into the warehouse; the coins stay in the
        // inbox.
        send(() -> AHPacketsClient.requestClaimInbox(gift.id));
        assertEquals(7, countInWarehouse(alex, Items.GOLD_INGOT));
        assertEquals(0, coins(alex));
        // Claim-all collects the two refunds, 10 + 20 = 30.
        send(AHPacketsClient::requestClaimAllInbox);
        assertEquals(30, coins(alex));
        assertTrue(AHDatabaseManager.getInboxMessages(alex.getUUID()).stream().allMatch(m -> m.isClaimed));

        // The clear removes all three claimed messages: two refunds and the gift.
        send(AHPacketsClient::requestClearClaimedInbox);
        assertTrue(chat(alex).contains("Cleared 3 claimed messages."));
        assertTrue(AHDatabaseManager.getInboxMessages(alex.getUUID()).isEmpty());
    }

    @Test
    void anExpiredListingIsRelistedFromTheInboxOnceTheFeeIsThere() throws Exception {
        String id = list(Items.DIAMOND, 5, 10);
        setEndTime("listings", id, System.currentTimeMillis() - 1000);
        // Expiry frees the slot and sends the diamonds to the inbox with the price of 10 kept for
        // a relist.
        AHDatabaseManager.checkExpiredListings();
        assertEquals("EXPIRED", column("listings", "status", id));
        assertFalse(wh.isSlotLocked(steve.getUUID(), 0, 5));
        InboxMessage expired = message(steve, Items.DIAMOND);
        assertEquals(10, expired.relistPrice);

        // The list helper's 24 c fee left Steve with nothing, so this relist is refused.
        send(() -> AHPacketsClient.requestRelistInbox(expired.id));
        assertTrue(chat(steve).contains("Not enough funds to pay the relist fee."));
        assertTrue(steve.sounds.contains(SoundEvents.CREEPER_PRIMED));
        assertTrue(AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).isEmpty());

        wh.giveCurrency(steve.getUUID(), "c", 24);
        // The balance going from 24 to 0 shows that the relist charges the same 24-hour fee as the
        // first listing.
        send(() -> AHPacketsClient.requestRelistInbox(expired.id));
        assertTrue(chat(steve).contains("Item relisted."));
        assertEquals(0, coins(steve));
        Listing again = AHDatabaseManager.getPlayerActiveListings(steve.getUUID()).get(0);
        assertEquals(5, again.quantity);
        assertEquals(10, again.priceEach);
        assertTrue(DatabaseManager.getLockedSlots(steve.getUUID()).containsValue(again.id));
        // The relisted message is marked claimed, so it cannot be relisted or claimed a second
        // time.
        assertTrue(message(steve, Items.DIAMOND).isClaimed);
    }

    // --- helpers: state is read where the mod keeps it (database, warehouse, chat) ---

    /** Steve lists the stack from warehouse slot 5 for 24 hours, paying the fee. */
    private String list(Item item, int count, long price) {
        // The helper gives exactly the 24 c fee, so Steve's balance after listing is what it was
        // before.
        wh.giveCurrency(steve.getUUID(), "c", 24);
        wh.setItemInSlot(steve.getUUID(), 0, 5, new ItemStack(item, count));
        send(() -> AHPacketsClient.requestCreateListing(0, 5, price, "c", 24, false, false, false));
        // The listing's id is read back as the row most recently added to the table.
        return newest("listings");
    }

    /** Steve auctions one item from a warehouse slot for 24 hours, paying the fee. */
    private String auction(Item item, int slot, long start, long buyout) {
        wh.giveCurrency(steve.getUUID(), "c", 24);
        wh.setItemInSlot(steve.getUUID(), 0, slot, new ItemStack(item, 1));
        send(() -> AHPacketsClient.requestCreateAuction(0, slot, start, buyout, "c", 24, false, false));
        return newest("auctions");
    }

    private InboxMessage message(ServerPlayer p, Item item) {
        // orElseThrow fails the test when no inbox message holds the item.
        return AHDatabaseManager.getInboxMessages(p.getUUID()).stream().filter(m -> AHDatabaseManager.snbtToItem(m.itemSnbt).is(item)).findFirst().orElseThrow();
    }

    /**
     * Only page 0's 54 slots are counted.
     */
    private int countInWarehouse(ServerPlayer p, Item item) {
        int n = 0;
        for (int s = 0; s < 54; s++) {
            ItemStack stack = wh.getItemInSlot(p.getUUID(), 0, s);
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }

    /** Moves the end time; start_time moves with it, so the listed duration stays 24 hours. */
    private void setEndTime(String table, String id, long millis) throws Exception {
        // A table name cannot be a bound parameter, so it is joined into the SQL, while the id
        // stays bound.
        try (java.sql.Connection c = db(); PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET start_time = ?, end_time = ? WHERE id = ?")) {
            // The start is set 24 × 3,600,000 ms before the new end.
            ps.setTimestamp(1, new Timestamp(millis - 24 * 3600_000L));
            ps.setTimestamp(2, new Timestamp(millis));
            ps.setString(3, id);
            // Exactly one row must change, so a wrong id fails the test here.
            assertEquals(1, ps.executeUpdate());
        }
    }

    private long endTime(String table, String id) throws Exception {
        try (java.sql.Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT end_time FROM " + table + " WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // The stored end is returned in epoch milliseconds, the same unit that setEndTime
                // writes.
                return rs.getTimestamp(1).getTime();
            }
        }
    }

}
