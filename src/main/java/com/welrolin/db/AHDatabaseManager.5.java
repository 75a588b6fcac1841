package com.welrolin.db;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;

public class AHDatabaseManager {
    private static Connection connection;

    
    
    /**
     * Looks the id up in listings, then auctions, then buy orders, then server orders, and stops
     * at the first table that holds it. A row that exists but is not ACTIVE returns false at once,
     * without checking the later tables. An SQLException in one table falls through to the next
     * table.
     */
    public static boolean forceCancelListingAdmin(String id) {
        if (!isReady()) return false;

        String sql = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;
                    
                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;

                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    // The status is written before the warehouse and inbox steps. If a later step
                    // throws an SQLException, the listing stays CANCELLED and the search moves on
                    // to the auctions table.
                    updateListingStatus(id, "CANCELLED");

                    com.rpgwarehouse.storage.api.IWarehouseAPI whApi = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(seller, tab, slot);

                    // Only the unsold part comes back. For example, 64 listed with 20 sold gives
                    // 44 returned. When nothing remains, only the status changes and the slot is
                    // unlocked.
                    if (remaining > 0) {
                        String itemSnbt = rs.getString("item_snbt");
                        ItemStack returnStack = snbtToItem(itemSnbt);
                        returnStack.setCount(remaining);
                        addInboxMessage(seller, "Admin cancelled listing " + id + ". Returned " + returnStack.getHoverName().getString() + " x" + remaining + " to inbox.", returnStack, 0, null);

                        // The listed items still sit in the seller's warehouse slot. Shrinking the
                        // slot by the returned count keeps them from existing both in the inbox
                        // and in the warehouse. An empty slot is left as it is.
                        ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(remaining);
                            whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                        }
                    }
                    return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        // Also check Auctions
        String auctionSql = "SELECT seller_uuid, item_snbt, quantity, current_bid, current_bidder_uuid, currency_group, tab_index, slot_index, status FROM auctions WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(auctionSql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String status = rs.getString("status");
                    if (!"ACTIVE".equals(status)) return false;

                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    String itemSnbt = rs.getString("item_snbt");
                    int qty = rs.getInt("quantity");
                    long currentBid = rs.getLong("current_bid");
                    String bidderStr = rs.getString("current_bidder_uuid");
                    String currency = rs.getString("currency_group");
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    // Update status
                    try (PreparedStatement ups = connection.prepareStatement("UPDATE auctions SET status = 'CANCELLED' WHERE id = ?")) {
                        ups.setString(1, id);
                        ups.executeUpdate();
                    }

                    com.rpgwarehouse.storage.api.IWarehouseAPI whApi = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(seller, tab, slot);

                    // Return items to seller
                    ItemStack returnStack = snbtToItem(itemSnbt);
                    // An auction has no sold count, so the whole quantity goes back to the seller.
                    returnStack.setCount(qty);
                    addInboxMessage(seller, "Admin cancelled auction " + id + ". Returned " + returnStack.getHoverName().getString() + " x" + qty + " to inbox.", returnStack, 0, null);

                    ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                    if (!currentWHItem.isEmpty()) {
                        currentWHItem.shrink(qty);
                        whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                    }

                    // Refund highest bidder
                    if (bidderStr != null && !bidderStr.isEmpty() && currentBid > 0) {
                        UUID bidder = UUID.fromString(bidderStr);
                        addInboxMessage(bidder, "Auction " + id + " was cancelled by an Admin. Refunded bid of " + currentBid + " " + currency + ".", ItemStack.EMPTY, currentBid, currency);
                    }
                    return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        // Also check Buy Orders
        String buyOrderSql = "SELECT buyer_uuid, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(buyOrderSql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String status = rs.getString("status");
                    if (!"ACTIVE".equals(status)) return false;

                    UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
                    int qty = rs.getInt("quantity");
                    int filled = rs.getInt("filled_quantity");
                    long priceEach = rs.getLong("price_each");
                    String currency = rs.getString("currency_group");
                    int remaining = qty - filled;

                    try (PreparedStatement ups = connection.prepareStatement("UPDATE buy_orders SET status = 'CANCELLED' WHERE id = ?")) {
                        ups.setString(1, id);
                        ups.executeUpdate();
                    }

                    if (remaining > 0) {
                        // For example, 5 unfilled at 150 each refunds 750. A fully filled order is
                        // cancelled with no refund message.
                        long refund = remaining * priceEach;
                        addInboxMessage(buyer, "Admin cancelled buy order " + id + ". Refunded " + refund + " " + currency + ".", ItemStack.EMPTY, refund, currency);
                    }
                    return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        // Also check Server Orders
        try (PreparedStatement ps = connection.prepareStatement("UPDATE server_orders SET status = 'INACTIVE' WHERE id = ? AND status = 'ACTIVE'")) {
            ps.setString(1, id);
            if (ps.executeUpdate() > 0) return true;
        } catch (SQLException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Uses the same lookup order and stop-on-first-match rule as forceCancelListingAdmin. It
     * returns true for a match even when nothing was left to complete.
     */
    public static boolean forceCompleteListingAdmin(String id) {
        if (!isReady()) return false;

        String sql = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;

                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    long priceEach = rs.getLong("price_each");
                    String currencyGroup = rs.getString("currency_group");
                    String itemSnbt = rs.getString("item_snbt");

                    // A listing with nothing left returns true without any progress, warehouse or
                    // payout change.
                    if (remaining > 0) {
                        // Passes the full quantity as progress, so every unit counts as sold.
                        updateListingProgress(id, qty);
                        
                        com.rpgwarehouse.storage.api.IWarehouseAPI whApi = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI();
                        ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(remaining);
                            whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                        }
                        whApi.unlockSlot(seller, tab, slot);

                        // For example, 10 listed with 4 sold at 25 each leaves 6 units, paying
                        // 150.
                        long payout = remaining * priceEach;
                        ItemStack stack = snbtToItem(itemSnbt);
                        addInboxMessage(seller, "Admin force-completed listing " + id + ". Sold remaining " + stack.getHoverName().getString() + " x" + remaining + " to Server for " + payout + " " + currencyGroup + ".", ItemStack.EMPTY, payout, currencyGroup);
                        // A null buyer stands for the server, as the seller's message says.
                        recordTransaction(id, null, seller, stack, priceEach, currencyGroup, remaining);
                    }
                    return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        // Also check Auctions
        String auctionSql = "SELECT seller_uuid, item_snbt, quantity, start_price, buyout_price, current_bid, current_bidder_uuid, currency_group, tab_index, slot_index, status FROM auctions WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(auctionSql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String status = rs.getString("status");
                    if (!"ACTIVE".equals(status)) return false;

                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    String itemSnbt = rs.getString("item_snbt");
                    int qty = rs.getInt("quantity");
                    long startPrice = rs.getLong("start_price");
                    long buyoutPrice = rs.getLong("buyout_price");
                    long currentBid = rs.getLong("current_bid");
                    String bidderStr = rs.getString("current_bidder_uuid");
                    String currency = rs.getString("currency_group");
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    // Update status
                    try (PreparedStatement ups = connection.prepareStatement("UPDATE auctions SET status = 'ENDED' WHERE id = ?")) {
                        ups.setString(1, id);
                        ups.executeUpdate();
                    }

                    com.rpgwarehouse.storage.api.IWarehouseAPI whApi = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI();
                    ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                    if (!currentWHItem.isEmpty()) {
                        currentWHItem.shrink(qty);
                        whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                    }
                    // Here the slot is shrunk before it is unlocked, the reverse of the cancel
                    // path.
                    whApi.unlockSlot(seller, tab, slot);

                    ItemStack stack = snbtToItem(itemSnbt);
                    stack.setCount(qty);
                    
                    // The highest bidder, if any, receives the items; the seller is paid the final price either way
                    long finalPrice = currentBid > 0 ? currentBid : (buyoutPrice > 0 ? buyoutPrice : startPrice);
                    UUID buyerUuid = (bidderStr != null && !bidderStr.isEmpty()) ? UUID.fromString(bidderStr) : null;

                    if (buyerUuid != null) {
                        // The winner gets a copy, so the stack passed to recordTransaction is a
                        // separate object.
                        addInboxMessage(buyerUuid, "Auction " + id + " completed! You won " + stack.getHoverName().getString() + " x" + qty + ".", stack.copy(), 0, null);
                    }
                    addInboxMessage(seller, "Admin force-completed auction " + id + ". Sold " + stack.getHoverName().getString() + " x" + qty + " for " + finalPrice + " " + currency + ".", ItemStack.EMPTY, finalPrice, currency);
                    // Records a per-unit price with integer division and a floor of 1. For
                    // example, 1000 over 3 units records 333 each. A quantity of 0 is treated as 1
                    // to avoid dividing by zero.
                    recordTransaction(id, buyerUuid, seller, stack, Math.max(1L, finalPrice / Math.max(1, qty)), currency, qty);
                    return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        // Also check Buy Orders
        String buyOrderSql = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(buyOrderSql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String status = rs.getString("status");
                    if (!"ACTIVE".equals(status)) return false;

                    UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
                    String itemId = rs.getString("item_id");
                    int qty = rs.getInt("quantity");
                    int filled = rs.getInt("filled_quantity");
                    long priceEach = rs.getLong("price_each");
                    String currency = rs.getString("currency_group");

                    int remaining = qty - filled;
                    // The order is marked complete before the item id is resolved, so it completes
                    // even when no delivery follows.
                    updateBuyOrderProgress(id, qty, qty); // Mark complete

                    // No currency moves here. The buyer receives only the missing item count, and
                    // only when item_id parses to a registered item other than air.
                    if (remaining > 0) {
                        net.minecraft.world.item.Item i;
                        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
                        i = (rl != null ? net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl) : net.minecraft.world.item.Items.AIR);
                        if (i != null && i != net.minecraft.world.item.Items.AIR) {
                            ItemStack delivery = new ItemStack(i, remaining);
                            addInboxMessage(buyer, "Admin force-filled buy order " + id + ": Received " + delivery.getHoverName().getString() + " x" + remaining + ".", delivery, 0, null);
                            recordTransaction(id, buyer, null, delivery, priceEach, currency, remaining);
                        }
                    }
                    return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Tries each table in turn and returns true at the first update that touches an ACTIVE row.
     * The value is per unit for listings, buy orders and server orders. For auctions it becomes
     * the start price.
     */
    public static boolean changeListingPriceAdmin(String id, long newPriceEach) {
        if (!isReady()) return false;

        try {
            // 1. Update Listings
            try (PreparedStatement ps = connection.prepareStatement("UPDATE listings SET price_each = ? WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, newPriceEach);
                ps.setString(2, id);
                if (ps.executeUpdate() > 0) return true;
            }

            // 2. Update Auctions
            try (PreparedStatement ps = connection.prepareStatement("UPDATE auctions SET start_price = ?, current_bid = CASE WHEN current_bid > 0 THEN ? ELSE 0 END WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, newPriceEach);
                ps.setLong(2, newPriceEach);
                ps.setString(3, id);
                if (ps.executeUpdate() > 0) return true;
            }

            // 3. Update Player Buy Orders
            try (PreparedStatement ps = connection.prepareStatement("UPDATE buy_orders SET price_each = ? WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, newPriceEach);
                ps.setString(2, id);
                if (ps.executeUpdate() > 0) return true;
            }

            // 4. Update Server Orders
            try (PreparedStatement ps = connection.prepareStatement("UPDATE server_orders SET price = ? WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, newPriceEach);
                ps.setString(2, id);
                if (ps.executeUpdate() > 0) return true;
            }

            // 5. Update Server Orders by Item ID (itemId:type)
            int lastColon = id.lastIndexOf(':');
            // A colon at index 0 would leave an empty item id, so that case is skipped.
            if (lastColon > 0) {
                String itemIdMatch = id.substring(0, lastColon);
                String typeMatch = id.substring(lastColon + 1);
                try (PreparedStatement ps = connection.prepareStatement("UPDATE server_orders SET price = ? WHERE item_id = ? AND type = ? AND status = 'ACTIVE'")) {
                    ps.setLong(1, newPriceEach);
                    ps.setString(2, itemIdMatch);
                    ps.setString(3, typeMatch.toUpperCase());
                    if (ps.executeUpdate() > 0) return true;
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Looks only in listings. Returns null when the database is not ready, the id is unknown, or
     * the query fails.
     */
    public static UUID getListingSellerAdmin(String id) {
        if (!isReady()) return null;
        String sql = "SELECT seller_uuid FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return UUID.fromString(rs.getString("seller_uuid"));
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Writes one pretty-printed JSON file holding the player's listings, buy orders and inbox
     * messages. Any exception, including a null timestamp column, returns false.
     */
    public static boolean backupPlayerAH(UUID playerUuid, String playerName, String serverTime) {
        try {
            // The path is relative, so the folder is created under the server's working directory.
            java.io.File backupFolder = new java.io.File("RPG Auction House Backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }

            // The UUID in the name keeps files apart for players who share a name. The same name
            // and time overwrite an earlier file.
            java.io.File backupFile = new java.io.File(backupFolder, playerName + "-" + playerUuid.toString() + "-Player-AH-Backup-" + serverTime + ".json");
            
            JsonObject backupJson = new JsonObject();
            backupJson.addProperty("uuid", playerUuid.toString());
            backupJson.addProperty("name", playerName);
            backupJson.addProperty("backup_time", serverTime);

            // Listings
            JsonArray listingsArray = new JsonArray();
            String listingsSql = "SELECT id, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index FROM listings WHERE seller_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(listingsSql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("id", rs.getString("id"));
                        obj.addProperty("anonymous", rs.getBoolean("anonymous"));
                        obj.addProperty("item_snbt", rs.getString("item_snbt"));
                        obj.addProperty("quantity", rs.getInt("quantity"));
                        obj.addProperty("sold_quantity", rs.getInt("sold_quantity"));
                        obj.addProperty("price_each", rs.getLong("price_each"));
                        obj.addProperty("currency_group", rs.getString("currency_group"));
                        obj.addProperty("start_time", rs.getTimestamp("start_time").toString());
                        obj.addProperty("end_time", rs.getTimestamp("end_time").toString());
                        obj.addProperty("status", rs.getString("status"));
                        obj.addProperty("tab_index", rs.getInt("tab_index"));
                        obj.addProperty("slot_index", rs.getInt("slot_index"));
                        listingsArray.add(obj);
                    }
                }
            }
            backupJson.add("listings", listingsArray);

            // Buy Orders
            JsonArray buyOrdersArray = new JsonArray();
            String buyOrdersSql = "SELECT id, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE buyer_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(buyOrdersSql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("id", rs.getString("id"));
                        obj.addProperty("item_id", rs.getString("item_id"));
                        obj.addProperty("quantity", rs.getInt("quantity"));
                        obj.addProperty("filled_quantity", rs.getInt("filled_quantity"));
                        obj.addProperty("price_each", rs.getLong("price_each"));
                        obj.addProperty("currency_group", rs.getString("currency_group"));
                        obj.addProperty("created_at", rs.getTimestamp("created_at").toString());
                        obj.addProperty("status", rs.getString("status"));
                        buyOrdersArray.add(obj);
                    }
                }
            }
            backupJson.add("buy_orders", buyOrdersArray);

            // Inbox Messages
            JsonArray inboxArray = new JsonArray();
            // All messages are exported, claimed or not, with is_claimed kept so the two can be
            // told apart.
            String inboxSql = "SELECT message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at FROM inbox_messages WHERE player_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(inboxSql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("message_text", rs.getString("message_text"));
                        obj.addProperty("item_snbt", rs.getString("item_snbt"));
                        obj.addProperty("currency_amount", rs.getLong("currency_amount"));
                        obj.addProperty("currency_group", rs.getString("currency_group"));
                        obj.addProperty("is_claimed", rs.getBoolean("is_claimed"));
                        obj.addProperty("created_at", rs.getTimestamp("created_at").toString());
                        inboxArray.add(obj);
                    }
                }
            }
            backupJson.add("inbox_messages", inboxArray);

            // The file is opened only after every query has succeeded, so a failed query leaves no
            // partial backup file.
            try (FileWriter writer = new FileWriter(backupFile)) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
                gson.toJson(backupJson, writer);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
