package com.welrolin.db;
import com.welrolin.WelroLinMod;
import com.welrolin.network.AHPackets;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static auction operations over one shared connection. Results are reported as status strings
 * rather than exceptions.
 */
public class AHDatabaseManager {
    private static Connection connection;
    // ==========================================
    // AUCTION & BIDDING METHODS
    // ==========================================

    public static String buyoutAuction(ServerPlayer buyer, String auctionId) {
        if (!isReady()) return "DATABASE_ERROR";
        if (!ModConfig.get().allowAuctionBuyout) return "BUYOUT_DISABLED";

        UUID buyerUuid = buyer.getUUID();
        String query = "SELECT seller_uuid, currency_group, buyout_price, current_bid, current_bidder_uuid, status, end_time, item_snbt, quantity, tab_index, slot_index FROM auctions WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, auctionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "AUCTION_NOT_FOUND";
                if (!"ACTIVE".equals(rs.getString("status"))) return "AUCTION_NOT_ACTIVE";

                Timestamp endTime = rs.getTimestamp("end_time");
                // An end time equal to the current time already counts as expired.
                if (endTime.getTime() <= System.currentTimeMillis()) return "AUCTION_EXPIRED";

                UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                if (sellerUuid.equals(buyerUuid)) return "CANNOT_BID_ON_OWN";

                long buyoutPrice = rs.getLong("buyout_price");
                // A buyout price of zero or less means the listing offers no buyout.
                if (buyoutPrice <= 0) return "NO_BUYOUT";

                String currencyGroup = rs.getString("currency_group");
                long currentBid = rs.getLong("current_bid");
                String currentBidderStr = rs.getString("current_bidder_uuid");
                UUID currentBidderUuid = (currentBidderStr == null) ? null : UUID.fromString(currentBidderStr);
                String snbt = rs.getString("item_snbt");
                int qty = rs.getInt("quantity");
                int tab = rs.getInt("tab_index");
                int slot = rs.getInt("slot_index");

                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                long costToPay = buyoutPrice;

                // Account for the bid already paid if buyer is the highest bidder
                if (currentBidderUuid != null && currentBidderUuid.equals(buyerUuid)) {
                    // A buyer who already holds the top bid paid that bid when placing it, so only
                    // the difference is charged. For example, a buyout of 500 over a held bid of
                    // 320 costs 180. Math.max keeps the cost at 0 if the held bid already meets or
                    // exceeds the buyout.
                    costToPay = Math.max(0, buyoutPrice - currentBid);
                }

                if (costToPay > 0) {
                    // Verify and deduct funds
                    long balance = whApi.countCurrency(buyerUuid, currencyGroup);
                    // Both funds checks happen before any refund or row update, so a refusal
                    // leaves the auction and the previous bidder untouched.
                    if (balance < costToPay) return "INSUFFICIENT_FUNDS";
                    if (!whApi.spendCurrency(buyerUuid, currencyGroup, costToPay)) return "SPEND_FAILED";
                }

                // Refund previous highest bidder if there was one and it isn't the buyer
                if (currentBidderUuid != null && !currentBidderUuid.equals(buyerUuid) && currentBid > 0) {
                    // Refunds go to the inbox with the currency attached. The chat notice and
                    // sound reach the previous bidder only when they are online.
                    addInboxMessage(currentBidderUuid, "Auction " + auctionId + " was bought out! Refunded " + currentBid + " " + currencyGroup + ".", ItemStack.EMPTY, currentBid, currencyGroup);
                    if (WelroLinMod.currentServer != null) {
                        ServerPlayer prevPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(currentBidderUuid);
                        if (prevPlayer != null) {
                            prevPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
                            prevPlayer.playNotifySound(net.minecraft.sounds.SoundEvents.VILLAGER_NO, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                        }
                    }
                }

                // Update auction status to SOLD
                String update = "UPDATE auctions SET status = 'SOLD', current_bid = ?, current_bidder_uuid = ? WHERE id = ?";
                try (PreparedStatement psUp = connection.prepareStatement(update)) {
                    // The final price and buyer are stored on the row alongside the SOLD status.
                    psUp.setLong(1, buyoutPrice);
                    psUp.setString(2, buyerUuid.toString());
                    psUp.setString(3, auctionId);
                    psUp.executeUpdate();
                }

                // Send item to buyer's inbox
                ItemStack itemStack = snbtToItem(snbt);
                // The stored quantity replaces whatever count the serialized item carries.
                itemStack.setCount(qty);
                addInboxMessage(buyerUuid, "Bought out auction " + auctionId + "! Received " + itemStack.getHoverName().getString() + " x" + qty + ".", itemStack, 0, null);

                // Send funds to seller's inbox
                addInboxMessage(sellerUuid, "Your auction " + auctionId + " was bought out! Received " + buyoutPrice + " " + currencyGroup + ".", ItemStack.EMPTY, buyoutPrice, currencyGroup);

                // Deduct items from seller's warehouse
                ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                // The listed items still sit in the seller's warehouse slot, so they are removed
                // here. If the slot is already empty, nothing is deducted, but the slot is still
                // unlocked.
                if (!currentWHItem.isEmpty()) {
                    currentWHItem.shrink(qty);
                    DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                }
                DatabaseManager.unlockSlot(sellerUuid, tab, slot);
                // Refreshes any warehouse screen the seller has open so it shows the reduced
                // stack.
                whApi.syncOpenMenusForPlayer(sellerUuid);

                // Record transaction for stats
                long priceEach = Math.max(1, buyoutPrice / Math.max(1, qty));
                // Integer division rounds the unit price down, and it is never recorded below 1. A
                // buyout of 100 for 3 items gives 33; a buyout of 2 for 5 items gives 0, which is
                // raised to 1. Math.max(1, qty) prevents a division by zero.
                recordTransaction(auctionId, buyerUuid, sellerUuid, itemStack, priceEach, currencyGroup, qty);

                // Feedback to buyer
                buyer.playNotifySound((net.minecraft.sounds.SoundEvent) net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                AHPackets.sendToast(buyer, net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_won_title"),
                    net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_won_desc", itemStack.getHoverName(), qty), itemStack);

                // Feedback to seller if online
                if (WelroLinMod.currentServer != null) {
                    ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                    if (seller != null) {
                        AHPackets.sendToast(seller, net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_sold_title"),
                            net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_sold_desc", auctionId, buyoutPrice, currencyGroup), itemStack);
                        seller.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                    } else {
                        // Sellers who are offline receive a stored sale record instead of a toast.
                        DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, buyoutPrice, currencyGroup);
                    }
                } else {
                    // Without a server reference, no player can be looked up, so the sale is
                    // recorded as offline.
                    DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, buyoutPrice, currencyGroup);
                }

                String buyerName = buyer.getScoreboardName();
                String action = String.format("Auction Buyout: %s bought out auction ID %s for %d %s", buyerName, auctionId, buyoutPrice, currencyGroup);
                logAudit(buyerName, action);

                return "BUYOUT_SUCCESS";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }
    }

    public static String placeBid(ServerPlayer bidder, String auctionId, long amount) {
        if (!isReady()) return "DATABASE_ERROR";

        UUID bidderUuid = bidder.getUUID();
        String query = "SELECT seller_uuid, currency_group, start_price, buyout_price, current_bid, current_bidder_uuid, status, end_time, item_snbt FROM auctions WHERE id = ?";

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, auctionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "AUCTION_NOT_FOUND";

                String status = rs.getString("status");
                if (!status.equals("ACTIVE")) return "AUCTION_NOT_ACTIVE";

                Timestamp endTime = rs.getTimestamp("end_time");
                if (endTime.getTime() <= System.currentTimeMillis()) return "AUCTION_EXPIRED";

                UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                if (sellerUuid.equals(bidderUuid)) return "CANNOT_BID_ON_OWN";

                long buyoutPrice = rs.getLong("buyout_price");
                // A bid at or above the buyout price becomes a buyout when buyouts are enabled.
                // buyoutAuction rereads the row and charges the buyout price, not the bid amount,
                // so a bid of 600 on a 500 buyout costs 500. With buyouts disabled, the same
                // amount goes through as an ordinary bid.
                if (buyoutPrice > 0 && ModConfig.get().allowAuctionBuyout && amount >= buyoutPrice) {
                    return buyoutAuction(bidder, auctionId);
                }

                String currencyGroup = rs.getString("currency_group");
                long startPrice = rs.getLong("start_price");
                long currentBid = rs.getLong("current_bid");
                String currentBidderStr = rs.getString("current_bidder_uuid");
                UUID currentBidderUuid = (currentBidderStr == null) ? null : UUID.fromString(currentBidderStr);
                String itemSnbt = rs.getString("item_snbt");

                // The current top bidder cannot raise their own bid.
                if (currentBidderUuid != null && bidderUuid.equals(currentBidderUuid)) return "ALREADY_HIGHEST_BIDDER";

                int increment = ModConfig.get().minBidIncrement;
                // The first bid only has to reach the start price. Every later bid must beat the
                // current bid by at least the configured increment, so a current bid of 100 with
                // an increment of 10 needs 110. Whether this is the first bid is decided by the
                // bidder column being null, not by current_bid.
                long minRequired = (currentBidderUuid == null) ? startPrice : (currentBid + increment);
                if (amount < minRequired) return "BID_TOO_LOW";
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                long balance = whApi.countCurrency(bidderUuid, currencyGroup);
                // The full bid is held from the bidder's balance; the previous bidder's money is
                // returned separately below.
                if (balance < amount) return "INSUFFICIENT_FUNDS";

                // Deduct currency
                if (!whApi.spendCurrency(bidderUuid, currencyGroup, amount)) {
                    return "SPEND_FAILED";
                }

                // Refund and notify previous highest bidder
                if (currentBidderUuid != null && currentBid > 0) {
                    addInboxMessage(currentBidderUuid, "You were outbid on auction " + auctionId + ". Refunded " + currentBid + " " + currencyGroup + ".", ItemStack.EMPTY, currentBid, currencyGroup);
                    if (WelroLinMod.currentServer != null) {
                        ServerPlayer prevPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(currentBidderUuid);
                        if (prevPlayer != null) {
                            prevPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
                            prevPlayer.playNotifySound(net.minecraft.sounds.SoundEvents.VILLAGER_NO, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                        }
                    }
                }

                // Anti-snipe extension check
                Timestamp newEndTime = endTime;
                boolean extended = false;
                if (ModConfig.get().antiSnipeEnabled) {
                    // The seconds are multiplied as long values so large configured windows cannot
                    // overflow int.
                    long windowMs = ModConfig.get().antiSnipeWindowSeconds * 1000L;
                    long extendMs = ModConfig.get().antiSnipeExtendSeconds * 1000L;
                    long remainingMs = endTime.getTime() - System.currentTimeMillis();
                    // The extension applies only when the bid lands inside the final window, and
                    // it is added to the old end time, not to now. With a 60 s window and a 30 s
                    // extension, a bid with 20 s left moves the end to 50 s from now. remainingMs
                    // is always positive here because expired auctions were rejected above.
                    if (remainingMs > 0 && remainingMs <= windowMs) {
                        newEndTime = new Timestamp(endTime.getTime() + extendMs);
                        extended = true;
                    }
                }

                String updateQuery = "UPDATE auctions SET current_bid = ?, current_bidder_uuid = ?, end_time = ? WHERE id = ?";
                try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
                    psUp.setLong(1, amount);
                    psUp.setString(2, bidderUuid.toString());
                    psUp.setTimestamp(3, newEndTime);
                    psUp.setString(4, auctionId);
                    psUp.executeUpdate();
                }

                // Every bid is logged. determineAuctionWinner and cancelAuction both depend on
                // these rows.
                String insertBid = "INSERT INTO auction_bids (auction_id, bidder_uuid, bid_amount) VALUES (?, ?, ?)";
                try (PreparedStatement psBid = connection.prepareStatement(insertBid)) {
                    psBid.setString(1, auctionId);
                    psBid.setString(2, bidderUuid.toString());
                    psBid.setLong(3, amount);
                    psBid.executeUpdate();
                }

                bidder.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);

                // Broadcast global announcement of new bid
                if (currentBidderUuid != null && currentBid > 0 && WelroLinMod.currentServer != null) {
                    try {
                        ItemStack outbidStack = snbtToItem(itemSnbt);
                        String prevBidderName = AHPackets.resolvePlayerName(WelroLinMod.currentServer, currentBidderUuid);
                        long margin = amount - currentBid;
                        broadcastOutbidAnnouncement(WelroLinMod.currentServer, bidder.getGameProfile().getName(), prevBidderName, outbidStack, margin, amount, currencyGroup);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                String bidderName = bidder.getScoreboardName();
                String action = String.format("Bid Placed: %s bid %d on auction ID %s", bidderName, amount, auctionId);
                logAudit(bidderName, action);

                // SUCCESS_EXTENDED tells the caller that the end time moved.
                return extended ? "SUCCESS_EXTENDED" : "SUCCESS";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }
    }

    /**
     * Picks the winner from the auction_bids history rather than from the auctions row. It returns
     * null when there are no bids or on a database error.
     */
    private static UUID determineAuctionWinner(String auctionId) {
        try {
            // Find Max Bid
            long maxBid = 0;
            String queryMax = "SELECT MAX(bid_amount) FROM auction_bids WHERE auction_id = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryMax)) {
                ps.setString(1, auctionId);
                try (ResultSet rs = ps.executeQuery()) {
                    // MAX over no rows yields SQL NULL, which getLong reads as 0, so an auction
                    // without bids falls through to the null return.
                    if (rs.next()) maxBid = rs.getLong(1);
                }
            }

            if (maxBid <= 0) return null; // no bids

            // Get list of bidders who bid this max amount
            java.util.List<UUID> topBidders = new java.util.ArrayList<>();
            // DISTINCT makes a bidder who placed the maximum amount more than once count as a
            // single candidate.
            String queryTop = "SELECT DISTINCT bidder_uuid FROM auction_bids WHERE auction_id = ? AND bid_amount = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryTop)) {
                ps.setString(1, auctionId);
                ps.setLong(2, maxBid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        topBidders.add(UUID.fromString(rs.getString("bidder_uuid")));
                    }
                }
            }

            if (topBidders.isEmpty()) return null;
            if (topBidders.size() == 1) return topBidders.get(0);

            // Tie-breaking: winner is bidder who bid most frequently (in terms of bid count in ties, tie-break by earliest time)
            UUID winner = null;
            // Starting at -1 makes the first candidate always become the provisional winner.
            int maxBidCount = -1;
            Timestamp earliestBidTime = null;

            for (UUID bidder : topBidders) {
                int bidCount = 0;
                Timestamp firstBidTimeOfMax = null;

                // count total bids by this bidder on this auction
                String queryCount = "SELECT COUNT(*) FROM auction_bids WHERE auction_id = ? AND bidder_uuid = ?";
                try (PreparedStatement ps = connection.prepareStatement(queryCount)) {
                    ps.setString(1, auctionId);
                    ps.setString(2, bidder.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) bidCount = rs.getInt(1);
                    }
                }

                // find earliest timestamp of their max bid
                String queryTime = "SELECT MIN(bid_time) FROM auction_bids WHERE auction_id = ? AND bidder_uuid = ? AND bid_amount = ?";
                try (PreparedStatement ps = connection.prepareStatement(queryTime)) {
                    ps.setString(1, auctionId);
                    ps.setString(2, bidder.toString());
                    ps.setLong(3, maxBid);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            firstBidTimeOfMax = rs.getTimestamp(1);
                        }
                    }
                }

                // choose winner
                if (bidCount > maxBidCount) {
                    maxBidCount = bidCount;
                    winner = bidder;
                    earliestBidTime = firstBidTimeOfMax;
                } else if (bidCount == maxBidCount) {
                    // tie on number of bids, pick the earliest time they bid max
                    if (earliestBidTime == null || (firstBidTimeOfMax != null && firstBidTimeOfMax.before(earliestBidTime))) {
                        winner = bidder;
                        earliestBidTime = firstBidTimeOfMax;
                    }
                }
            }
            return winner;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the seller can cancel, only while the auction is ACTIVE, and only if no bid was ever
     * recorded. Every other case, including a database error, returns false.
     */
    public static boolean cancelAuction(UUID playerUuid, String auctionId) {
        if (!isReady()) return false;
        String query = "SELECT seller_uuid, item_snbt, quantity, tab_index, slot_index, status FROM auctions WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, auctionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    if (!seller.equals(playerUuid)) return false;

                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    // Check if there are any bids
                    String queryBids = "SELECT COUNT(*) FROM auction_bids WHERE auction_id = ?";
                    try (PreparedStatement psBids = connection.prepareStatement(queryBids)) {
                        psBids.setString(1, auctionId);
                        try (ResultSet rsBids = psBids.executeQuery()) {
                            if (rsBids.next()) {
                                int bidCount = rsBids.getInt(1);
                                // Any recorded bid blocks cancellation, even if that bidder was
                                // later outbid and refunded.
                                if (bidCount > 0) return false; // Cannot cancel with bids
                            }
                        }
                    }

                    int qty = rs.getInt("quantity");
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");

                    String update = "UPDATE auctions SET status = 'CANCELLED' WHERE id = ?";
                    try (PreparedStatement psUp = connection.prepareStatement(update)) {
                        psUp.setString(1, auctionId);
                        psUp.executeUpdate();
                    }
                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(playerUuid, tab, slot);

                    // Send the items back to the player's inbox
                    if (qty > 0) {
                        ItemStack stack = snbtToItem(snbt);
                        stack.setCount(qty);
                        addInboxMessage(playerUuid, "Cancelled auction " + auctionId + ". Returned " + stack.getHoverName().getString() + " x" + qty + " to inbox.", stack, 0, null);

                        // Deduct returned items from the player's warehouse slot
                        ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(qty);
                            whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
                        }
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
