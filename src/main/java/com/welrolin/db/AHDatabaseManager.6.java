package com.welrolin.db;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Static access layer over one shared JDBC connection. The read methods return an empty result
 * when isReady() is false, and they log SQL errors instead of throwing.
 */
public class AHDatabaseManager {
    private static Connection connection;

    /**
     * Returns "SUCCESS", "UUID_MISMATCH" (only when force is false), or a readable error message.
     * It never throws. A malformed UUID or unreadable file also ends in the error message.
     */
    public static String importPlayerAH(UUID expectedUuid, java.io.File backupFile, boolean force) {
        if (!backupFile.exists())
            return "File does not exist.";
        try {
            String content = new String(java.nio.file.Files.readAllBytes(backupFile.toPath()));
            JsonObject obj = new Gson().fromJson(content, JsonObject.class);
            if (obj == null || !obj.has("uuid"))
                return "Invalid backup JSON structure.";

            UUID fileUuid = UUID.fromString(obj.get("uuid").getAsString());
            if (!force && !fileUuid.equals(expectedUuid)) {
                return "UUID_MISMATCH";
            }

            // Deletes and inserts form one transaction. Any failure, such as a missing field (null
            // from get), a bad timestamp or a failed batch, rolls everything back, so the player's
            // previous rows survive.
            connection.setAutoCommit(false);
            try {
                // Wipe current data for this player
                try (java.sql.PreparedStatement ps = connection
                        .prepareStatement("DELETE FROM listings WHERE seller_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                try (java.sql.PreparedStatement ps = connection
                        .prepareStatement("DELETE FROM buy_orders WHERE buyer_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                try (java.sql.PreparedStatement ps = connection
                        .prepareStatement("DELETE FROM inbox_messages WHERE player_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }

                // Import Listings
                if (obj.has("listings")) {
                    JsonArray arr = obj.getAsJsonArray("listings");
                    String insert = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index) "
                            +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (java.sql.PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject itemObj = arr.get(i).getAsJsonObject();
                            ps.setString(1, itemObj.get("id").getAsString());
                            // Rows are always written under expectedUuid, not the UUID in the
                            // file. This is how a forced import moves another player's backup onto
                            // this player.
                            ps.setString(2, expectedUuid.toString());
                            ps.setBoolean(3, itemObj.get("anonymous").getAsBoolean());
                            ps.setString(4, itemObj.get("item_snbt").isJsonNull() ? null
                                    : itemObj.get("item_snbt").getAsString());
                            ps.setInt(5, itemObj.get("quantity").getAsInt());
                            ps.setInt(6, itemObj.get("sold_quantity").getAsInt());
                            ps.setLong(7, itemObj.get("price_each").getAsLong());
                            ps.setString(8, itemObj.get("currency_group").getAsString());
                            // Timestamp.valueOf accepts only the "yyyy-mm-dd hh:mm:ss[.fffffffff]"
                            // form. Any other text throws and triggers the rollback.
                            ps.setTimestamp(9, Timestamp.valueOf(itemObj.get("start_time").getAsString()));
                            ps.setTimestamp(10, Timestamp.valueOf(itemObj.get("end_time").getAsString()));
                            ps.setString(11, itemObj.get("status").getAsString());
                            ps.setInt(12, itemObj.get("tab_index").getAsInt());
                            ps.setInt(13, itemObj.get("slot_index").getAsInt());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                // Import Buy Orders
                if (obj.has("buy_orders")) {
                    JsonArray arr = obj.getAsJsonArray("buy_orders");
                    String insert = "INSERT INTO buy_orders (id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status) "
                            +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (java.sql.PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject itemObj = arr.get(i).getAsJsonObject();
                            ps.setString(1, itemObj.get("id").getAsString());
                            ps.setString(2, expectedUuid.toString());
                            ps.setString(3, itemObj.get("item_id").getAsString());
                            ps.setInt(4, itemObj.get("quantity").getAsInt());
                            ps.setInt(5, itemObj.get("filled_quantity").getAsInt());
                            ps.setLong(6, itemObj.get("price_each").getAsLong());
                            ps.setString(7, itemObj.get("currency_group").getAsString());
                            ps.setTimestamp(8, Timestamp.valueOf(itemObj.get("created_at").getAsString()));
                            ps.setString(9, itemObj.get("status").getAsString());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                // Import Inbox messages
                if (obj.has("inbox_messages")) {
                    JsonArray arr = obj.getAsJsonArray("inbox_messages");
                    // Inbox rows carry no id, so the database assigns new ones. Listings and buy
                    // orders keep the ids from the file.
                    String insert = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at) "
                            +
                            "VALUES (?, ?, ?, ?, ?, ?, ?)";
                    try (java.sql.PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject itemObj = arr.get(i).getAsJsonObject();
                            ps.setString(1, expectedUuid.toString());
                            ps.setString(2, itemObj.get("message_text").getAsString());
                            ps.setString(3, itemObj.get("item_snbt").isJsonNull() ? null
                                    : itemObj.get("item_snbt").getAsString());
                            ps.setLong(4, itemObj.get("currency_amount").getAsLong());
                            ps.setString(5, itemObj.get("currency_group").isJsonNull() ? null
                                    : itemObj.get("currency_group").getAsString());
                            ps.setBoolean(6, itemObj.get("is_claimed").getAsBoolean());
                            ps.setTimestamp(7, Timestamp.valueOf(itemObj.get("created_at").getAsString()));
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                connection.commit();
            } catch (Exception e) {
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored even after a rollback, because the shared connection is
                // used by every other method.
                connection.setAutoCommit(true);
            }
            return "SUCCESS";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error reading/applying backup: " + e.getMessage();
        }
    }

    /**
     * Builds a map from item registry id to currency group to the weighted average price per unit.
     * It draws on completed transactions and on active auctions that already have a bidder. Items
     * with different NBT share one registry id and are averaged together.
     */
    public static Map<String, Map<String, Double>> getAveragePrices() {
        Map<String, Map<String, Double>> map = new HashMap<>();
        if (!isReady())
            return map;

        // Running totals per item and currency
        class PriceStats {
            double totalCost;
            long totalQty;
        }

        Map<String, Map<String, PriceStats>> statsMap = new HashMap<>();
        String query = "SELECT item_snbt, price, currency_group, quantity_sold FROM transactions";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String snbt = rs.getString("item_snbt");
                if (snbt == null || snbt.isEmpty())
                    continue;
                ItemStack stack = snbtToItem(snbt);
                if (stack.isEmpty())
                    continue;

                // Grouping by registry id only, so stacks that differ just in components fall into
                // the same bucket.
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                long price = rs.getLong("price");
                String currency = rs.getString("currency_group");
                int qty = rs.getInt("quantity_sold");

                if (qty <= 0)
                    continue;

                statsMap.computeIfAbsent(itemId, k -> new HashMap<>())
                        .computeIfAbsent(currency, k -> new PriceStats());
                PriceStats stats = statsMap.get(itemId).get(currency);
                // Transaction prices are per unit, so each row adds price times quantity. The
                // product is taken as a double so that a large price and quantity cannot overflow
                // a long.
                stats.totalCost += (double) price * qty;
                stats.totalQty += qty;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        String queryAuctions = "SELECT item_snbt, current_bid, currency_group, quantity FROM auctions WHERE status = 'ACTIVE' AND current_bidder_uuid IS NOT NULL";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(queryAuctions)) {
            while (rs.next()) {
                String snbt = rs.getString("item_snbt");
                if (snbt == null || snbt.isEmpty())
                    continue;
                ItemStack stack = snbtToItem(snbt);
                if (stack.isEmpty())
                    continue;

                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                long currentBid = rs.getLong("current_bid");
                String currency = rs.getString("currency_group");
                int qty = rs.getInt("quantity");

                if (qty <= 0 || currentBid <= 0)
                    continue;

                statsMap.computeIfAbsent(itemId, k -> new HashMap<>())
                        .computeIfAbsent(currency, k -> new PriceStats());
                PriceStats stats = statsMap.get(itemId).get(currency);
                // Unlike a transaction price, the current bid covers the whole lot, so it is added
                // once. For example, 3 sold at 10 each plus a bid of 50 on a lot of 5 gives (30 +
                // 50) / (3 + 5) = 10.0 per unit.
                stats.totalCost += currentBid;
                stats.totalQty += qty;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (Map.Entry<String, Map<String, PriceStats>> entry : statsMap.entrySet()) {
            String itemId = entry.getKey();
            Map<String, Double> innerMap = new HashMap<>();
            for (Map.Entry<String, PriceStats> innerEntry : entry.getValue().entrySet()) {
                PriceStats stats = innerEntry.getValue();
                if (stats.totalQty > 0) {
                    innerMap.put(innerEntry.getKey(), stats.totalCost / (double) stats.totalQty);
                }
            }
            map.put(itemId, innerMap);
        }
        return map;
    }

    /**
     * Convenience overload with no buyout (0).
     */
    public static boolean createAuction(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity,
            long startPrice, String currencyGroup, int durationHours, int tabIndex, int slotIndex) {
        return createAuction(id, sellerUuid, anonymous, stack, quantity, startPrice, 0L, currencyGroup, durationHours,
                tabIndex, slotIndex);
    }

    public static boolean createAuction(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity,
            long startPrice, long buyoutPrice, String currencyGroup, int durationHours, int tabIndex, int slotIndex) {
        if (!isReady())
            return false;
        // When buyouts are disabled in config, the stored buyout is forced to 0. A negative value
        // is clamped to 0. Zero means no buyout.
        long effectiveBuyout = com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout
                ? Math.max(0L, buyoutPrice)
                : 0L;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        // The 3600L promotes the arithmetic to long. For example, 24 hours is 86,400,000 ms, and a
        // large hour count cannot overflow int.
        Timestamp endTime = new Timestamp(System.currentTimeMillis() + (durationHours * 3600L * 1000L));

        String query = "INSERT INTO auctions (id, seller_uuid, anonymous, item_snbt, quantity, start_price, buyout_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index) "
                +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, NULL, ?, ?, 'ACTIVE', ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, sellerUuid.toString());
            ps.setBoolean(3, anonymous);
            ps.setString(4, itemToSnbt(stack));
            ps.setInt(5, quantity);
            ps.setLong(6, startPrice);
            ps.setLong(7, effectiveBuyout);
            ps.setString(8, currencyGroup);
            ps.setTimestamp(9, startTime);
            ps.setTimestamp(10, endTime);
            ps.setInt(11, tabIndex);
            ps.setInt(12, slotIndex);
            ps.executeUpdate();

            // Audit log
            String sellerName = resolvePlayerName(sellerUuid);
            String itemName = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String action = String.format(
                    "Auction Created: %s auctioned %d x %s with starting price %d %s (Buyout: %d, ID: %s)",
                    sellerName, quantity, itemName, startPrice, currencyGroup, effectiveBuyout, id);
            logAudit(sellerName, action);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns active auctions only. A null, empty or "All" category skips filtering. The search
     * argument takes no part in the query or the filter.
     */
    public static List<AuctionListing> getActiveAuctions(String search, String category, String sortBy,
            boolean ascending) {
        List<AuctionListing> list = new ArrayList<>();
        if (!isReady())
            return list;
        StringBuilder sb = new StringBuilder(
                "SELECT id, seller_uuid, anonymous, item_snbt, quantity, start_price, buyout_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index FROM auctions WHERE status = 'ACTIVE'");
        try (PreparedStatement ps = connection.prepareStatement(sb.toString());
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String bidderStr = rs.getString("current_bidder_uuid");
                UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
                AuctionListing al = new AuctionListing(
                        rs.getString("id"),
                        UUID.fromString(rs.getString("seller_uuid")),
                        rs.getBoolean("anonymous"),
                        rs.getString("item_snbt"),
                        rs.getInt("quantity"),
                        rs.getLong("start_price"),
                        rs.getString("currency_group"),
                        rs.getLong("current_bid"),
                        bidder,
                        rs.getTimestamp("start_time"),
                        rs.getTimestamp("end_time"),
                        rs.getString("status"),
                        rs.getInt("tab_index"),
                        rs.getInt("slot_index"));
                al.buyoutPrice = rs.getLong("buyout_price");
                // Anonymous auctions show "Anonymous" instead of a looked-up name.
                al.sellerName = al.anonymous ? "Anonymous" : resolvePlayerName(al.sellerUuid);

                // category filtering
                if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                    ItemStack stack = al.getItemStack();
                    String classification = getItemCategory(stack);
                    if (!classification.equalsIgnoreCase(category)) {
                        continue;
                    }
                }
                list.add(al);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // On a query failure, whatever rows were read so far are still sorted and returned.
        if (sortBy != null && !sortBy.isEmpty()) {
            if (sortBy.equalsIgnoreCase("price")) {
                list.sort((a, b) -> {
                    // An auction without a bid sorts by its start price. For example, start 100
                    // with no bid ranks below start 50 with a bid of 120.
                    long priceA = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    long priceB = b.currentBid > 0 ? b.currentBid : b.startPrice;
                    return ascending ? Long.compare(priceA, priceB) : Long.compare(priceB, priceA);
                });
            } else if (sortBy.equalsIgnoreCase("time")) {
                list.sort((a, b) -> ascending ? a.endTime.compareTo(b.endTime) : b.endTime.compareTo(a.endTime));
            } else {
                // any other key sorts by start time
                list.sort((a, b) -> ascending ? a.startTime.compareTo(b.startTime) : b.startTime.compareTo(a.startTime));
            }
        } else {
            // default sort start time desc
            list.sort((a, b) -> b.startTime.compareTo(a.startTime));
        }
        return list;
    }

    /**
     * Returns only this seller's active auctions, newest first. The seller's own anonymous
     * auctions are shown as "Anonymous" too.
     */
    public static List<AuctionListing> getPlayerAuctions(UUID sellerUuid) {
        List<AuctionListing> list = new ArrayList<>();
        if (!isReady())
            return list;
        String query = "SELECT id, seller_uuid, anonymous, item_snbt, quantity, start_price, buyout_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index "
                +
                "FROM auctions WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY start_time DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, sellerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String bidderStr = rs.getString("current_bidder_uuid");
                    UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
                    AuctionListing al = new AuctionListing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getLong("start_price"),
                            rs.getString("currency_group"),
                            rs.getLong("current_bid"),
                            bidder,
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index"));
                    al.buyoutPrice = rs.getLong("buyout_price");
                    al.sellerName = al.anonymous ? "Anonymous" : resolvePlayerName(al.sellerUuid);
                    list.add(al);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns active auctions the player has bid on at any point, including ones where another
     * player now holds the top bid. They are ordered soonest-ending first.
     */
    public static List<AuctionListing> getPlayerActiveBids(UUID bidderUuid) {
        List<AuctionListing> list = new ArrayList<>();
        if (!isReady())
            return list;
        // The join yields one row per bid. DISTINCT collapses repeat bids by the same player into
        // a single auction.
        String query = "SELECT DISTINCT a.id, a.seller_uuid, a.anonymous, a.item_snbt, a.quantity, a.start_price, a.buyout_price, a.currency_group, a.current_bid, a.current_bidder_uuid, a.start_time, a.end_time, a.status, a.tab_index, a.slot_index "
                +
                "FROM auctions a " +
                "JOIN auction_bids b ON a.id = b.auction_id " +
                "WHERE b.bidder_uuid = ? AND a.status = 'ACTIVE' ORDER BY a.end_time ASC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, bidderUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String bidderStr = rs.getString("current_bidder_uuid");
                    UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
                    AuctionListing al = new AuctionListing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getLong("start_price"),
                            rs.getString("currency_group"),
                            rs.getLong("current_bid"),
                            bidder,
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index"));
                    al.buyoutPrice = rs.getLong("buyout_price");
                    al.sellerName = al.anonymous ? "Anonymous" : resolvePlayerName(al.sellerUuid);
                    list.add(al);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

}
