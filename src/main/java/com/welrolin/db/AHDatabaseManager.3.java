package com.welrolin.db;

import com.welrolin.WelroLinMod;
import com.welrolin.network.AHPackets;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.db.DatabaseManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Runs the auction matching and expiry passes against the shared static connection. Every public
 * entry point first checks isReady().
 */
public class AHDatabaseManager {

    private static Connection connection;

    // ---- Processing Loops ----

    public static void checkExpiredListings() {
        // Expires every ACTIVE listing whose end time has passed. It returns unsold items through
        // the inbox, unlocks the warehouse slot and notifies the seller.
        if (!isReady()) return;
        String query = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND end_time <= ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            try (ResultSet rs = ps.executeQuery()) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                while (rs.next()) {
                    String id = rs.getString("id");
                    UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                    String snbt = rs.getString("item_snbt");
                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    long priceEach = rs.getLong("price_each");
                    String currencyGroup = rs.getString("currency_group");
                    Timestamp startTime = rs.getTimestamp("start_time");
                    Timestamp endTime = rs.getTimestamp("end_time");
                    // The listing length is rounded to whole hours, with a minimum of 1. For
                    // example, 90 minutes becomes 2 and 20 minutes becomes 1. If either timestamp
                    // is null it falls back to 24.
                    int durationHours = (startTime != null && endTime != null) ? Math.max(1, (int) Math.round((endTime.getTime() - startTime.getTime()) / (1000.0 * 60.0 * 60.0))) : 24;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    // The status changes before the items are returned, so the listing no longer
                    // fits the ACTIVE filter used by later passes and matching.
                    updateListingStatus(id, "EXPIRED");

                    // Unlock warehouse slot
                    DatabaseManager.unlockSlot(sellerUuid, tab, slot);

                    // Only the unsold part is returned. A fully sold listing gets a message with
                    // no item.
                    if (remaining > 0) {
                        ItemStack returnStack = snbtToItem(snbt);
                        returnStack.setCount(remaining);
                        addInboxMessage(sellerUuid, "Your listing " + id + " (" + returnStack.getHoverName().getString() + " x" + remaining + ") expired. Claim it here.", returnStack, 0L, null, priceEach, currencyGroup, durationHours, false);
                        
                        // Subtract returned items from warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                        // Items handed back through the inbox are removed from the warehouse slot,
                        // so the seller does not hold them in both places. An empty slot is left
                        // untouched.
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(remaining);
                            DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                        }
                        
                        // Send toast notification if online
                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (seller != null) {
                                AHPackets.sendToast(seller, Component.literal("§eListing Expired"), Component.translatable("welrolin.toast.listing_expired_desc", returnStack.getHoverName()), returnStack);
                            }
                        }
                    } else {
                        addInboxMessage(sellerUuid, "Your listing " + id + " expired and was fully sold.", ItemStack.EMPTY, 0L, null);
                    }
                    whApi.syncOpenMenusForPlayer(sellerUuid);
                }
            }
        } catch (SQLException e) {
            // An exception stops processing the remaining rows. Rows already handled stay expired,
            // and the refresh below still runs.
            e.printStackTrace();
        }
        // Refresh clients with open AH menus
        AHPackets.refreshAllOpenAHMenus();
    }

    private static void updateListingStatus(String id, String status) {
        String query = "UPDATE listings SET status = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, status);
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Failures are only printed, so the caller continues as if the update succeeded.
            e.printStackTrace();
        }
    }

    // Matches a listing against server buy orders, then against player buy orders.
    public static void matchListing(String listingId) {
        // Does nothing unless the listing exists, is ACTIVE and has quantity left to sell.
        if (!isReady()) return;
        try {
            String queryListing = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, status, tab_index, slot_index FROM listings WHERE id = ? AND status = 'ACTIVE'";
            UUID sellerUuid;
            ItemStack sellStack;
            int totalQty;
            int soldQty;
            long priceEach;
            String currencyGroup;
            int tabIndex;
            int slotIndex;

            try (PreparedStatement ps = connection.prepareStatement(queryListing)) {
                ps.setString(1, listingId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return; // Listing not found or inactive
                    sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                    sellStack = snbtToItem(rs.getString("item_snbt"));
                    totalQty = rs.getInt("quantity");
                    soldQty = rs.getInt("sold_quantity");
                    priceEach = rs.getLong("price_each");
                    currencyGroup = rs.getString("currency_group");
                    tabIndex = rs.getInt("tab_index");
                    slotIndex = rs.getInt("slot_index");
                }
            }

            int remainingSell = totalQty - soldQty;
            if (remainingSell <= 0) return;

            // Check server buy orders first (they take the whole remaining amount)
            String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'BUY' AND price >= ? AND status = 'ACTIVE' ORDER BY price DESC";
            try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
                psServer.setString(1, BuiltInRegistries.ITEM.getKey(sellStack.getItem()).toString());
                psServer.setLong(2, priceEach);
                try (ResultSet rsServer = psServer.executeQuery()) {
                    // Only the single best-priced server buy order is used, and it takes the whole
                    // remaining amount at its own price, not the midpoint. Server orders are not
                    // filtered by currency group, so the payout is credited in the listing's
                    // group.
                    if (rsServer.next()) {
                        long serverPrice = rsServer.getLong("price");
                        String serverId = rsServer.getString("id");
                        int matchQty = remainingSell; // process full amount
                        long payout = matchQty * serverPrice;

                        // Credit seller
                        addInboxMessage(sellerUuid, "Sold " + sellStack.getHoverName().getString() + " x" + matchQty + " to Server Buy Order " + serverId + " for " + payout + " " + currencyGroup + ".", ItemStack.EMPTY, payout, currencyGroup);
                        
                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (seller != null) {
                                AHPackets.sendToast(seller, Component.literal("§aListing Sold"), Component.translatable("welrolin.toast.listing_sold_server_desc", sellStack.getHoverName(), matchQty), sellStack);
                            }
                        }
                        
                        // Subtract items from warehouse
                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.isEmpty()) {
                            // The warehouse slot shrinks by the amount sold. The slot is unlocked
                            // afterwards because the listing is fully consumed.
                            currentWHItem.shrink(matchQty);
                            DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                        }
                        whApi.unlockSlot(sellerUuid, tabIndex, slotIndex);

                        recordTransaction(listingId, null, sellerUuid, sellStack, serverPrice, currencyGroup, matchQty);
                        // The full quantity is passed as sold, because the server order takes
                        // everything that was left.
                        updateListingProgress(listingId, totalQty);
                        // Returning here skips player buy orders entirely once a server order has
                        // matched.
                        return;
                    }
                }
            }

            // match buy orders
            // Query: active buy orders for this item_id + currency_group where buyer_price >= seller_price
            String queryBuy = "SELECT id, buyer_uuid, quantity, filled_quantity, price_each FROM buy_orders WHERE item_id = ? AND currency_group = ? AND price_each >= ? AND status = 'ACTIVE' ORDER BY price_each DESC, created_at ASC";
            try (PreparedStatement psBuy = connection.prepareStatement(queryBuy)) {
                psBuy.setString(1, BuiltInRegistries.ITEM.getKey(sellStack.getItem()).toString());
                psBuy.setString(2, currencyGroup);
                psBuy.setLong(3, priceEach);
                try (ResultSet rsBuy = psBuy.executeQuery()) {
                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    // Buy orders are consumed highest price first, then oldest first. The loop
                    // stops when the listing runs out or no rows are left.
                    while (rsBuy.next() && remainingSell > 0) {
                        String buyOrderId = rsBuy.getString("id");
                        UUID buyerUuid = UUID.fromString(rsBuy.getString("buyer_uuid"));
                        int buyQty = rsBuy.getInt("quantity");
                        int filledQty = rsBuy.getInt("filled_quantity");
                        long buyPriceEach = rsBuy.getLong("price_each");

                        int remainingBuy = buyQty - filledQty;
                        int matchQty = Math.min(remainingSell, remainingBuy);

                        // Trades settle at the midpoint of the two prices, rounded down by integer
                        // division. For example, a listing at 10 and a buy order at 15 trade at 12
                        // each. The seller receives 12 each and the buyer gets back 3 each from
                        // the price they bid.
                        long transactionPrice = (priceEach + buyPriceEach) / 2L;
                        long sellerPayout = matchQty * transactionPrice;
                        long buyerRefund = matchQty * (buyPriceEach - transactionPrice);

                        // Subtract items from warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(matchQty);
                            DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                        }

                        // Credit seller
                        addInboxMessage(sellerUuid, "Sold " + sellStack.getHoverName().getString() + " x" + matchQty + " to player for " + sellerPayout + " " + currencyGroup + ".", ItemStack.EMPTY, sellerPayout, currencyGroup);

                        // Deliver to buyer
                        ItemStack deliveryStack = sellStack.copy();
                        deliveryStack.setCount(matchQty);
                        addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " filled: Received " + sellStack.getHoverName().getString() + " x" + matchQty + ".", deliveryStack, 0L, null);

                        // Refund buyer difference if any
                        if (buyerRefund > 0) {
                            addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " matched at a lower price. Refunded " + buyerRefund + " " + currencyGroup + ".", ItemStack.EMPTY, buyerRefund, currencyGroup);
                        }

                        // Send toast if online
                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer sellerPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (sellerPlayer != null) {
                                AHPackets.sendToast(sellerPlayer, Component.literal("§aListing Sold"), Component.translatable("welrolin.toast.listing_sold_desc", sellStack.getHoverName(), matchQty, sellerPayout, currencyGroup), sellStack);
                            } else {
                                // The sale is recorded for later only when the seller is offline
                                // or no server is available. Online sellers get a toast instead.
                                DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", sellStack.getHoverName().getString(), matchQty, sellerPayout, currencyGroup);
                            }
                            ServerPlayer buyerPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(buyerUuid);
                            if (buyerPlayer != null) {
                                AHPackets.sendToast(buyerPlayer, Component.literal("§aPurchased Item"), Component.translatable("welrolin.toast.purchased_item_desc", sellStack.getHoverName(), matchQty), deliveryStack);
                            }
                        } else {
                            DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", sellStack.getHoverName().getString(), matchQty, sellerPayout, currencyGroup);
                        }

                        updateBuyOrderProgress(buyOrderId, filledQty + matchQty, buyQty);
                        recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice, currencyGroup, matchQty);

                        remainingSell -= matchQty;
                        // soldQty accumulates across the loop and is written once after it,
                        // including when nothing matched.
                        soldQty += matchQty;
                    }
                }
            }

            // Update listing progress
            updateListingProgress(listingId, soldQty);
            RPGWarehouseMod.getAPI().syncOpenMenusForPlayer(sellerUuid);

        } catch (SQLException e) {
            // On failure, inbox messages and warehouse changes already made for earlier matches
            // stay in place, and the listing progress is not written.
            e.printStackTrace();
        }
    }

    // Matches a buy order against server sell orders, then against player listings.
    public static void matchBuyOrder(String buyOrderId) {
        // Does nothing unless the buy order exists, is ACTIVE and has quantity left to fill.
        if (!isReady()) return;
        try {
            String queryBuy = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ? AND status = 'ACTIVE'";
            UUID buyerUuid;
            String itemId;
            int totalQty;
            int filledQty;
            long priceEach;
            String currencyGroup;
            
            try (PreparedStatement ps = connection.prepareStatement(queryBuy)) {
                ps.setString(1, buyOrderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return; // Buy order not found or inactive
                    buyerUuid = UUID.fromString(rs.getString("buyer_uuid"));
                    itemId = rs.getString("item_id");
                    totalQty = rs.getInt("quantity");
                    filledQty = rs.getInt("filled_quantity");
                    priceEach = rs.getLong("price_each");
                    currencyGroup = rs.getString("currency_group");
                }
            }

            int remainingBuy = totalQty - filledQty;
            if (remainingBuy <= 0) return;

            // Step A: Check server SELL orders first
            // Query: active server sell orders for this item_id where price <= buyOrder.priceEach
            String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'SELL' AND price <= ? AND status = 'ACTIVE' ORDER BY price ASC";
            try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
                psServer.setString(1, itemId);
                psServer.setLong(2, priceEach);
                try (ResultSet rsServer = psServer.executeQuery()) {
                    // Only the cheapest server sell order is used, and it fills everything left on
                    // the buy order. Server sell orders take priority over player listings.
                    if (rsServer.next()) {
                        long serverPrice = rsServer.getLong("price");
                        String serverId = rsServer.getString("id");
                        int matchQty = remainingBuy; // process full amount
                        // The buyer pays the server price rather than their own bid, so the
                        // difference comes back. For example, 10 items bid at 20 against a server
                        // price of 15 refunds 50. The query's price <= filter keeps this from
                        // going negative.
                        long refund = matchQty * (priceEach - serverPrice);

                        // Credit buyer with items
                        ItemStack item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)).getDefaultInstance();
                        // The default instance of the item is used, so the delivery carries no
                        // data beyond the registry id.
                        item.setCount(matchQty);
                        addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " filled: Bought " + item.getHoverName().getString() + " x" + matchQty + " from Server Sell Order " + serverId + ".", item, 0L, null);
                        
                        if (refund > 0) {
                            addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " matched at server ceiling. Refunded " + refund + " " + currencyGroup + ".", ItemStack.EMPTY, refund, currencyGroup);
                        }
                        
                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer buyerPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(buyerUuid);
                            if (buyerPlayer != null) {
                                AHPackets.sendToast(buyerPlayer, Component.literal("§aBuy Order Filled"), Component.translatable("welrolin.toast.buy_order_filled_server_desc", item.getHoverName(), matchQty), item);
                            }
                        }

                        // The server is the counterparty, so no listing or seller is recorded.
                        recordTransaction(null, buyerUuid, null, item, serverPrice, currencyGroup, matchQty);
                        updateBuyOrderProgress(buyOrderId, totalQty, totalQty);
                        return;
                    }
                }
            }

            // Step B: Fall back to Auction House Players
            // Query: active listings in the same currency_group where price_each <= buyOrder.priceEach.
            // Listings only store the item as SNBT, so the item id is compared after parsing each row.
            String querySellAll = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, price_each, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND currency_group = ? AND price_each <= ? ORDER BY price_each ASC, start_time ASC";
            // Listings are filtered by currency group and price in SQL, cheapest first, then
            // oldest first.
            try (PreparedStatement psSell = connection.prepareStatement(querySellAll)) {
                psSell.setString(1, currencyGroup);
                psSell.setLong(2, priceEach);
                try (ResultSet rsSell = psSell.executeQuery()) {
                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    while (rsSell.next() && remainingBuy > 0) {
                        String listingId = rsSell.getString("id");
                        UUID sellerUuid = UUID.fromString(rsSell.getString("seller_uuid"));
                        String snbt = rsSell.getString("item_snbt");
                        ItemStack sellStack = snbtToItem(snbt);
                        String registryId = BuiltInRegistries.ITEM.getKey(sellStack.getItem()).toString();

                        // Listings are matched on registry id alone, so any extra item data on the
                        // listing is ignored. A skipped row does not reduce remainingBuy.
                        if (!registryId.equals(itemId)) continue;

                        int sellQty = rsSell.getInt("quantity");
                        int soldQty = rsSell.getInt("sold_quantity");
                        long sellPriceEach = rsSell.getLong("price_each");
                        int tabIndex = rsSell.getInt("tab_index");
                        int slotIndex = rsSell.getInt("slot_index");

                        int remainingSell = sellQty - soldQty;
                        int matchQty = Math.min(remainingBuy, remainingSell);

                        // Determine transaction price (average of sell and buy price)
                        long transactionPrice = (sellPriceEach + priceEach) / 2L;
                        // Same midpoint rule as matchListing. For example, a listing at 8 and a
                        // buy order at 11 trade at 9. For 4 items the seller receives 36 and the
                        // buyer is refunded 4 × 2 = 8.
                        long sellerPayout = matchQty * transactionPrice;
                        long buyerRefund = matchQty * (priceEach - transactionPrice);

                        // Subtract items from warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(matchQty);
                            DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                            // Open menus are synced per row here, and only when the slot still
                            // held items.
                            whApi.syncOpenMenusForPlayer(sellerUuid);
                        }

                        // Credit seller
                        addInboxMessage(sellerUuid, "Sold " + sellStack.getHoverName().getString() + " x" + matchQty + " to player for " + sellerPayout + " " + currencyGroup + ".", ItemStack.EMPTY, sellerPayout, currencyGroup);

                        // Deliver items to buyer
                        ItemStack deliveryStack = sellStack.copy();
                        deliveryStack.setCount(matchQty);
                        addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " filled: Received " + sellStack.getHoverName().getString() + " x" + matchQty + ".", deliveryStack, 0L, null);

                        // Refund buyer difference if any
                        if (buyerRefund > 0) {
                            addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " matched at a lower price. Refunded " + buyerRefund + " " + currencyGroup + ".", ItemStack.EMPTY, buyerRefund, currencyGroup);
                        }

                        // Send toast if online
                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer sellerPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (sellerPlayer != null) {
                                AHPackets.sendToast(sellerPlayer, Component.literal("§aListing Sold"), Component.translatable("welrolin.toast.listing_sold_desc", sellStack.getHoverName(), matchQty, sellerPayout, currencyGroup), sellStack);
                            } else {
                                DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", sellStack.getHoverName().getString(), matchQty, sellerPayout, currencyGroup);
                            }
                            ServerPlayer buyerPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(buyerUuid);
                            if (buyerPlayer != null) {
                                AHPackets.sendToast(buyerPlayer, Component.literal("§aBuy Order Filled"), Component.translatable("welrolin.toast.purchased_item_desc", sellStack.getHoverName(), matchQty), deliveryStack);
                            }
                        } else {
                            DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", sellStack.getHoverName().getString(), matchQty, sellerPayout, currencyGroup);
                        }

                        // Listing progress is written per matched row, while the buy order total
                        // is written once after the loop.
                        updateListingProgress(listingId, soldQty + matchQty);
                        recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice, currencyGroup, matchQty);

                        remainingBuy -= matchQty;
                        filledQty += matchQty;
                    }
                }
            }
            
            // This runs even if no listing matched, in which case it rewrites the unchanged filled
            // amount.
            updateBuyOrderProgress(buyOrderId, filledQty, totalQty);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
