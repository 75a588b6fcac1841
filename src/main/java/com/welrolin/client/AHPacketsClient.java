package com.welrolin.client;

import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.network.AHPackets;
import com.rpgwarehouse.storage.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side network glue for the auction house. registerClient registers all twenty
 * client-to-server payload types with their codecs and then binds the handlers for
 * server-to-client sync payloads, so one call sets up both directions. The request helpers wrap
 * their arguments in those payloads and send them to the server. Each receiver defers its work to
 * the client thread through Minecraft.execute and then hands the data to the open
 * AuctionHouseScreen or the player's AuctionHouseMenu. If neither is open, the data is dropped.
 */
public class AHPacketsClient {



    /**
     * The seventeen player payloads are listed first and the three admin payloads after them;
     * order here has no effect beyond registration.
     */
    public static void registerClient() {
        Platform.get().registerC2SPayload(AHPackets.FulfillBuyOrderPayload.TYPE, AHPackets.FulfillBuyOrderPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.CreateListingPayload.TYPE, AHPackets.CreateListingPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.CreateBuyOrderPayload.TYPE, AHPackets.CreateBuyOrderPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.CancelListingPayload.TYPE, AHPackets.CancelListingPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.CancelBuyOrderPayload.TYPE, AHPackets.CancelBuyOrderPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.ClaimInboxPayload.TYPE, AHPackets.ClaimInboxPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.ClaimAllInboxPayload.TYPE, AHPackets.ClaimAllInboxPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.ClearClaimedInboxPayload.TYPE, AHPackets.ClearClaimedInboxPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.RelistInboxPayload.TYPE, AHPackets.RelistInboxPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.CreateAuctionPayload.TYPE, AHPackets.CreateAuctionPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.PlaceBidPayload.TYPE, AHPackets.PlaceBidPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.BuyoutAuctionPayload.TYPE, AHPackets.BuyoutAuctionPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.CancelAuctionPayload.TYPE, AHPackets.CancelAuctionPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.RequestBrowsePayload.TYPE, AHPackets.RequestBrowsePayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.RequestMyListingsPayload.TYPE, AHPackets.RequestMyListingsPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.RequestInboxPayload.TYPE, AHPackets.RequestInboxPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.RequestAuctionsPayload.TYPE, AHPackets.RequestAuctionsPayload.CODEC);
        
        // Admin C2S
        Platform.get().registerC2SPayload(AHPackets.AdminCreateServerOrderPayload.TYPE, AHPackets.AdminCreateServerOrderPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.AdminRemoveServerOrderPayload.TYPE, AHPackets.AdminRemoveServerOrderPayload.CODEC);
        Platform.get().registerC2SPayload(AHPackets.AdminRequestServerOrdersPayload.TYPE, AHPackets.AdminRequestServerOrdersPayload.CODEC);

        bindClientReceivers();
    }

    /**
     * Every handler follows the same pattern: decode the payload, queue the work on the client
     * thread, then check what is currently open before applying anything.
     */
    private static void bindClientReceivers() {
        // S2C Handlers for Client
        Platform.get().registerClientReceiver(AHPackets.SyncBrowsePayload.TYPE, AHPackets.SyncBrowsePayload.CODEC, (payload, player) -> {
            // The work is queued so that the screen and menu fields are read and changed on the
            // client's main thread, not on the thread that delivered the packet.
            Minecraft.getInstance().execute(() -> {
                Screen screen = Minecraft.getInstance().screen;
                // If the player has closed or switched screens by the time this runs, the listings
                // are discarded.
                if (screen instanceof AuctionHouseScreen ahScreen) ahScreen.receiveBrowseListings(payload.listings());
            });
        });

        Platform.get().registerClientReceiver(AHPackets.SyncMyListingsPayload.TYPE, AHPackets.SyncMyListingsPayload.CODEC, (payload, player) -> {
            Minecraft.getInstance().execute(() -> {
                Screen screen = Minecraft.getInstance().screen;
                // All four collections arrive in one payload, so the my-listings view refreshes
                // listings, buy orders, auctions and bids together.
                if (screen instanceof AuctionHouseScreen ahScreen) 
                    ahScreen.receiveMyListings(payload.listings(), payload.buyOrders(), payload.playerAuctions(), payload.playerBids());
            });
        });

        Platform.get().registerClientReceiver(AHPackets.SyncInboxPayload.TYPE, AHPackets.SyncInboxPayload.CODEC, (payload, player) -> {
            Minecraft.getInstance().execute(() -> {
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof AuctionHouseScreen ahScreen) ahScreen.receiveInboxMessages(payload.messages());
            });
        });

        Platform.get().registerClientReceiver(AHPackets.SyncServerOrdersPayload.TYPE, AHPackets.SyncServerOrdersPayload.CODEC, (payload, player) -> {
            Minecraft.getInstance().execute(() -> {
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof AuctionHouseScreen ahScreen) ahScreen.receiveServerOrders(payload.orders());
            });
        });

        Platform.get().registerClientReceiver(AHPackets.UpdateAHWarehousePayload.TYPE, AHPackets.UpdateAHWarehousePayload.CODEC, (payload, player) -> {
            Minecraft.getInstance().execute(() -> {
                LocalPlayer p = Minecraft.getInstance().player;
                // The warehouse state is applied only while the open container is an
                // AuctionHouseMenu, but the category update below runs independently of this
                // check.
                if (p != null && p.containerMenu instanceof AuctionHouseMenu menu) {
                    menu.activeTab = payload.activeTab();
                    menu.unlockedTabs = payload.unlockedTabs();
                    // Exactly 64 tab names are copied, so payload.tabNames must hold at least 64
                    // entries. An empty name falls back to a one-based label, for example an empty
                    // entry at index 2 becomes "Tab 3".
                    for (int i = 0; i < 64; i++) {
                        menu.tabNames[i] = payload.tabNames()[i].isEmpty() ? "Tab " + (i + 1) : payload.tabNames()[i];
                    }
                    // Clearing before putAll replaces the lock map instead of merging it, so slots
                    // absent from the payload no longer count as locked.
                    menu.clientLockedSlots.clear();
                    menu.clientLockedSlots.putAll(payload.lockedSlots());
                    // Only indices below the payload's item count are written, each into both the
                    // client list and the container; entries at or above s keep their previous
                    // contents.
                    int s = payload.items().size();
                    for (int i = 0; i < s; i++) { 
                        menu.clientWarehouseItems.set(i, payload.items().get(i)); 
                        menu.warehouseContainer.setItem(i, payload.items().get(i)); 
                    }
                }
                // Categories are pushed to the screen even when the warehouse data above was
                // skipped.
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof AuctionHouseScreen ahScreen) {
                    ahScreen.updateCategories(payload.categories());
                }
            });
        });

        Platform.get().registerClientReceiver(AHPackets.ShowToastPayload.TYPE, AHPackets.ShowToastPayload.CODEC, (payload, player) -> {
            Minecraft.getInstance().execute(() -> {
                // The toast is built from the payload's title, description and icon, and AHToast
                // hides itself after five seconds.
                Minecraft.getInstance().getToasts().addToast(new AHToast(payload.title(), payload.description(), payload.icon()));
            });
        });

        Platform.get().registerClientReceiver(AHPackets.SyncAuctionsPayload.TYPE, AHPackets.SyncAuctionsPayload.CODEC, (payload, player) -> {
            Minecraft.getInstance().execute(() -> {
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof AuctionHouseScreen ahScreen) {
                    ahScreen.receiveAuctions(payload.auctions());
                }
            });
        });
    }

    // Helper methods to send C2S packets to server
    public static void requestFulfillBuyOrder(String orderId, boolean isServerOrder, int tab, int slot, boolean isFromInventory, int qty) { 
        // Every argument goes into the payload unchanged; the client does no range or quantity
        // checks before sending.
        Platform.get().sendToServer(new AHPackets.FulfillBuyOrderPayload(orderId, isServerOrder, tab, slot, isFromInventory, qty)); 
    }
    public static void requestCreateListing(int tab, int slot, long price, String currency, int duration, boolean anonymous, boolean isFromInventory, boolean autoRefill) { 
        // The price is a long and the currency a free-form string, both passed through as given.
        Platform.get().sendToServer(new AHPackets.CreateListingPayload(tab, slot, price, currency, duration, anonymous, isFromInventory, autoRefill)); 
    }
    public static void requestCreateBuyOrder(String itemId, int quantity, long price, String currency) { 
        // The item is sent as an id string together with quantity, price and currency.
        Platform.get().sendToServer(new AHPackets.CreateBuyOrderPayload(itemId, quantity, price, currency)); 
    }
    public static void requestCancelListing(String listingId) { 
        Platform.get().sendToServer(new AHPackets.CancelListingPayload(listingId)); 
    }
    public static void requestCancelBuyOrder(String orderId) { 
        Platform.get().sendToServer(new AHPackets.CancelBuyOrderPayload(orderId)); 
    }

    /**
     * Inbox messages are addressed by an int id, unlike listings, orders and auctions, which use
     * String ids.
     */
    public static void requestClaimInbox(int messageId) {
        Platform.get().sendToServer(new AHPackets.ClaimInboxPayload(messageId));
    }

    public static void requestClaimAllInbox() {
        // This payload and the clear-claimed payload carry no fields, so the payload type alone
        // tells the server what to do.
        Platform.get().sendToServer(new AHPackets.ClaimAllInboxPayload());
    }

    public static void requestClearClaimedInbox() {
        Platform.get().sendToServer(new AHPackets.ClearClaimedInboxPayload());
    }

    public static void requestRelistInbox(int messageId) {
        // Sends only the message id; any stack or price for the relisting is not part of this
        // payload.
        Platform.get().sendToServer(new AHPackets.RelistInboxPayload(messageId));
    }
    public static void requestCreateAuction(int tab, int slot, long startPrice, String currency, int duration, boolean anonymous, boolean isFromInventory) { 
        // This overload sends a buyout price of 0L; for example, requestCreateAuction(0, 5, 100L,
        // "coins", d, false, false) produces a payload with startPrice 100 and buyoutPrice 0.
        requestCreateAuction(tab, slot, startPrice, 0L, currency, duration, anonymous, isFromInventory);
    }
    public static void requestCreateAuction(int tab, int slot, long startPrice, long buyoutPrice, String currency, int duration, boolean anonymous, boolean isFromInventory) { 
        Platform.get().sendToServer(new AHPackets.CreateAuctionPayload(tab, slot, startPrice, buyoutPrice, currency, duration, anonymous, isFromInventory)); 
    }
    public static void requestPlaceBid(String auctionId, long bidAmount) { 
        // The bid amount is sent as given, with no comparison against the current bid on the
        // client side.
        Platform.get().sendToServer(new AHPackets.PlaceBidPayload(auctionId, bidAmount)); 
    }
    public static void requestBuyoutAuction(String auctionId) { 
        Platform.get().sendToServer(new AHPackets.BuyoutAuctionPayload(auctionId)); 
    }
    public static void requestCancelAuction(String auctionId) { 
        Platform.get().sendToServer(new AHPackets.CancelAuctionPayload(auctionId)); 
    }
    
    public static void requestBrowse(String search, String category, String sortBy, boolean ascending) { 
        // Browse and auction queries carry the same four filter fields (search text, category,
        // sort key and direction) and differ only in payload type.
        Platform.get().sendToServer(new AHPackets.RequestBrowsePayload(search, category, sortBy, ascending)); 
    }
    public static void requestMyListings() { 
        // Empty payload, so the request itself carries no player id.
        Platform.get().sendToServer(new AHPackets.RequestMyListingsPayload()); 
    }
    public static void requestInbox() { 
        Platform.get().sendToServer(new AHPackets.RequestInboxPayload()); 
    }
    public static void requestAuctions(String search, String category, String sortBy, boolean ascending) { 
        Platform.get().sendToServer(new AHPackets.RequestAuctionsPayload(search, category, sortBy, ascending)); 
    }
    
    public static void requestAdminCreateServerOrder(String itemId, int quantity, long price, String currency, boolean isBuyOrder) { 
        // Unlike the player paths, a single admin payload covers both order kinds, with isBuyOrder
        // choosing between them.
        Platform.get().sendToServer(new AHPackets.AdminCreateServerOrderPayload(itemId, quantity, price, currency, isBuyOrder)); 
    }
    public static void requestAdminRemoveServerOrder(String orderId) { 
        Platform.get().sendToServer(new AHPackets.AdminRemoveServerOrderPayload(orderId)); 
    }
    public static void requestAdminRequestServerOrders() { 
        // Empty payload; the open screen receives the reply through the SyncServerOrdersPayload
        // handler, which calls receiveServerOrders.
        Platform.get().sendToServer(new AHPackets.AdminRequestServerOrdersPayload()); 
    }
}
