package com.welrolin.db;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Static database access for the auction house tables, sharing one connection. SQL errors are
 * printed and reported as false or as an empty list rather than thrown.
 */
public class AHDatabaseManager {

    private static Connection connection;
    private static File dbFile;

    /**
     * There is no `isReady` check here, so the static connection must already be open when this is
     * called.
     */
    private static void updateListingProgress(String listingId, int soldQty) {
        try {
            String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
                ps.setInt(1, soldQty);
                ps.setString(2, listingId);
                ps.executeUpdate();
            }

            // The row is re-read after `tryRefillListing`, so the SOLD/ACTIVE decision below uses
            // whatever values that call leaves in the row.
            tryRefillListing(listingId);

            // Refresh db info for closure tracking
            String checkQuery = "SELECT quantity, sold_quantity, seller_uuid, tab_index, slot_index FROM listings WHERE id = ?";
            int total = 0;
            int finalSold = 0;
            UUID sellerUuid = null;
            int tabIndex = 0;
            int slotIndex = 0;

            try (PreparedStatement ps = connection.prepareStatement(checkQuery)) {
                ps.setString(1, listingId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        total = rs.getInt("quantity");
                        finalSold = rs.getInt("sold_quantity");
                        sellerUuid = java.util.UUID.fromString(rs.getString("seller_uuid"));
                        tabIndex = rs.getInt("tab_index");
                        slotIndex = rs.getInt("slot_index");
                    }
                }
            }

            String status = (finalSold >= total) ? "SOLD" : "ACTIVE";
            String updateStatusQuery = "UPDATE listings SET status = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(updateStatusQuery)) {
                ps.setString(1, status);
                ps.setString(2, listingId);
                ps.executeUpdate();
            }

            // Only a fully sold listing releases the seller's warehouse slot. An ACTIVE listing
            // leaves the slot as it is.
            if (status.equals("SOLD")) {
                com.rpgwarehouse.storage.api.IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                whApi.unlockSlot(sellerUuid, tabIndex, slotIndex);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void updateBuyOrderProgress(String buyOrderId, int filledQty, int totalQty) {
        String query = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, filledQty);
            // The status is derived from the counts. For example, 64 filled of 64 gives FILLED,
            // and 63 gives ACTIVE.
            ps.setString(2, (filledQty >= totalQty) ? "FILLED" : "ACTIVE");
            ps.setString(3, buyOrderId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * `price` is the unit price. The row stores it and the quantity separately.
     */
    private static void recordTransaction(String listingId, UUID buyerUuid, UUID sellerUuid, ItemStack stack,
            long price, String currencyGroup, int qty) {
        String query = "INSERT INTO transactions (listing_id, buyer_uuid, seller_uuid, item_snbt, price, currency_group, quantity_sold) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, listingId);
            // A null UUID is stored as SQL NULL. Server orders pass null for the buyer, and
            // listingId may also be null.
            ps.setString(2, buyerUuid == null ? null : buyerUuid.toString());
            ps.setString(3, sellerUuid == null ? null : sellerUuid.toString());
            ps.setString(4, itemToSnbt(stack));
            ps.setLong(5, price);
            ps.setString(6, currencyGroup);
            ps.setInt(7, qty);
            ps.executeUpdate();

            // Trade Auditing
            String buyerName = resolvePlayerName(buyerUuid);
            String sellerName = resolvePlayerName(sellerUuid);
            // This yields the registry key in namespace:path form.
            String itemName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // `price` is per item, so the logged total is `price * qty`. For example, 5 each times
            // 12 gives 60.
            String logMsg = "Trade: " + buyerName + " bought " + qty + " x " + itemName + " from " + sellerName
                    + " for " + (price * qty) + " " + currencyGroup + " (Listing ID: "
                    + (listingId == null ? "N/A" : listingId) + ")";
            logAudit("AHSystem", logMsg);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // === SERVER ORDERS ===

    public static boolean addServerOrder(String itemId, String type, long price, String currencyGroup,
            String adminName) {
        // With no usable connection, this returns false instead of throwing.
        if (!isReady())
            return false;
        String id = generateUniqueId("AS");
        String query = "INSERT INTO server_orders (id, item_id, type, price, currency_group, created_by_admin) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, itemId);
            // Upper-casing makes "buy" and "BUY" the same. The fulfilment query matches the
            // literal `type = 'BUY'`.
            ps.setString(3, type.toUpperCase());
            ps.setLong(4, price);
            ps.setString(5, currencyGroup);
            ps.setString(6, adminName);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean removeServerOrder(String itemId, String type) {
        if (!isReady())
            return false;
        // This is a soft delete: rows stay and are only marked INACTIVE. Every order for the item
        // and type is affected. Rows that are already INACTIVE still count as matches, so the
        // result is true whenever such an order exists.
        String query = "UPDATE server_orders SET status = 'INACTIVE' WHERE item_id = ? AND type = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, itemId);
            // Upper-cased to match the form stored by `addServerOrder`.
            ps.setString(2, type.toUpperCase());
            int affected = ps.executeUpdate();
            return affected > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    // === UTILITY: ITEM SNBT SERIALIZATION & BACKUPS ===

    public static String itemToSnbt(ItemStack stack) {
        // An empty stack becomes "". `snbtToItem` maps "" back to `ItemStack.EMPTY`, so empty
        // stacks round-trip.
        if (stack.isEmpty())
            return "";
        // `stack.save` needs the server's registries. With no server running, the item is stored
        // as "", which reads back as empty.
        if (com.rpgwarehouse.storage.RPGWarehouseMod.currentServer == null) {
            return "";
        }
        net.minecraft.core.RegistryAccess.Frozen registries = com.rpgwarehouse.storage.RPGWarehouseMod.currentServer
                .registryAccess();
        return stack.save(registries).toString();
    }

    public static boolean backupCompleteDatabase(String serverTime) {
        try {
            // This is a relative path, resolved against the server's working directory.
            java.io.File backupFolder = new java.io.File("RPG Auction House Backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            java.io.File backupFile = new java.io.File(backupFolder, "Player-AH-Backup-complete-" + serverTime + ".db");
            // The folder is created before this check, so it can exist even when no backup is
            // written.
            if (dbFile == null || !dbFile.exists())
                return false;
            // Without copy options, `Files.copy` fails if the target exists. The exception is
            // caught and false is returned, so each backup needs a distinct `serverTime`.
            Files.copy(dbFile.toPath(), backupFile.toPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static ItemStack snbtToItem(String snbt) {
        if (snbt == null || snbt.isEmpty())
            return ItemStack.EMPTY;
        if (com.rpgwarehouse.storage.RPGWarehouseMod.currentServer == null) {
            return ItemStack.EMPTY;
        }
        try {
            // A malformed string is reported and becomes an empty stack instead of throwing to the
            // caller.
            CompoundTag tag = TagParser.parseTag(snbt);
            net.minecraft.core.RegistryAccess.Frozen registries = com.rpgwarehouse.storage.RPGWarehouseMod.currentServer
                    .registryAccess();
            // If the tag parses but names no valid item, the result is empty.
            return ItemStack.parse(registries, tag).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            System.err.println("[RPG Auction House] Failed to parse item SNBT: " + e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    public static void logAudit(String adminName, String action) {
        // The file log is written first, so it still records entries while the database is not
        // ready.
        writeLogToFile(adminName, action);
        if (!isReady())
            return;
        String query = "INSERT INTO ah_audit_logs (admin_name, action) VALUES (?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, adminName);
            ps.setString(2, action);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static java.util.List<String> getAuditLogs(int page, int pageSize) {
        java.util.List<String> logs = new java.util.ArrayList<>();
        if (!isReady())
            return logs;

        // Pages start at 1. Page 1 gives offset 0, and page 3 with size 10 gives offset 20.
        int offset = (page - 1) * pageSize;
        String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, pageSize);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    java.sql.Timestamp ts = rs.getTimestamp("timestamp");
                    // Times are rendered in the JVM's default time zone.
                    String formatted = String.format("[%s] Admin %s: %s", sdf.format(new java.util.Date(ts.getTime())),
                            admin, action);
                    logs.add(formatted);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    public static java.util.List<String> getPlayerAuditLogs(String playerName, int page, int pageSize) {
        java.util.List<String> logs = new java.util.ArrayList<>();
        if (!isReady())
            return logs;

        int offset = (page - 1) * pageSize;
        // The name is matched as a substring of the action text, case-insensitively, or exactly
        // against the admin name. This catches trade lines that mention the player as well as
        // actions they took.
        String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs WHERE LOWER(action) LIKE ? OR LOWER(admin_name) = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, "%" + playerName.toLowerCase() + "%");
            ps.setString(2, playerName.toLowerCase());
            ps.setInt(3, pageSize);
            ps.setInt(4, offset);
            try (ResultSet rs = ps.executeQuery()) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    java.sql.Timestamp ts = rs.getTimestamp("timestamp");
                    String formatted = String.format("[%s] Admin %s: %s", sdf.format(new java.util.Date(ts.getTime())),
                            admin, action);
                    logs.add(formatted);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    // === CATEGORY MANAGEMENT ===

    public static boolean createCategory(String name) {
        if (!isReady())
            return false;
        String query = "INSERT INTO categories (name) VALUES (?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // Any SQL failure returns false without a stack trace. This lets `assignCategory`
            // attempt creation quietly.
            return false;
        }
    }

    public static boolean deleteCategory(String name) {
        if (!isReady())
            return false;
        String query = "DELETE FROM categories WHERE name = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            int affected = ps.executeUpdate();
            boolean res = affected > 0;
            // The cache is reloaded only when a row was actually removed.
            if (res)
                reloadCategoryCache();
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean assignCategory(String itemId, String categoryName) {
        if (!isReady())
            return false;
        try {
            // Resolve category ID
            int categoryId = -1;
            String queryCat = "SELECT id FROM categories WHERE name = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryCat)) {
                ps.setString(1, categoryName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        categoryId = rs.getInt("id");
                }
            }
            // The result of `createCategory` is ignored. The second lookup alone decides whether a
            // usable id exists.
            if (categoryId == -1) {
                // If not found, try create it
                createCategory(categoryName);
                // Reload Id
                try (PreparedStatement ps = connection.prepareStatement(queryCat)) {
                    ps.setString(1, categoryName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next())
                            categoryId = rs.getInt("id");
                    }
                }
            }
            if (categoryId == -1)
                return false;

            // This is an upsert: each item holds at most one category, and assigning a new one
            // replaces the old. The ON CONFLICT clause needs a unique constraint on `item_id`.
            String merge = "INSERT INTO category_assignments (item_id, category_id) VALUES (?, ?) ON CONFLICT(item_id) DO UPDATE SET category_id = excluded.category_id";
            try (PreparedStatement ps = connection.prepareStatement(merge)) {
                ps.setString(1, itemId);
                ps.setInt(2, categoryId);
                ps.executeUpdate();
            }
            // The cache is reloaded after every successful assignment so lookups see the new
            // mapping.
            reloadCategoryCache();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static java.util.List<String> getCategories() {
        java.util.List<String> list = new java.util.ArrayList<>();
        if (!isReady())
            return list;
        String query = "SELECT name FROM categories ORDER BY name ASC";
        try (Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                list.add(rs.getString("name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static java.util.List<String> getServerOrdersList() {
        java.util.List<String> list = new java.util.ArrayList<>();
        if (!isReady())
            return list;
        String query = "SELECT id, item_id, type, price, currency_group, created_by_admin FROM server_orders WHERE status = 'ACTIVE'";
        try (Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                list.add(String.format("ID: %s | Item: %s | Type: %s | Price: %d %s | Admin: %s",
                        rs.getString("id"),
                        rs.getString("item_id"),
                        rs.getString("type"),
                        rs.getLong("price"),
                        rs.getString("currency_group"),
                        rs.getString("created_by_admin")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static java.util.List<String> getActiveServerOrderItems() {
        java.util.List<String> list = new java.util.ArrayList<>();
        if (!isReady())
            return list;
        // DISTINCT collapses items that have more than one active order, such as both a BUY and a
        // SELL.
        String query = "SELECT DISTINCT item_id FROM server_orders WHERE status = 'ACTIVE'";
        try (Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                list.add(rs.getString("item_id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    // === ORDERS FULFILLMENT ===

    public static boolean fulfillBuyOrder(net.minecraft.server.level.ServerPlayer player, String orderId,
            boolean isServerOrder, int tabIndex, int slotIndex, boolean isFromInventory, int requestedQty) {
        if (!isReady())
            return false;
        com.rpgwarehouse.storage.api.IWarehouseAPI whApi = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI();
        ItemStack stack;

        // For the inventory, `slotIndex` is an inventory index and `tabIndex` is ignored. For the
        // warehouse, both address the player's slot.
        if (isFromInventory) {
            stack = player.getInventory().getItem(slotIndex);
        } else {
            stack = whApi.getItemInSlot(player.getUUID(), tabIndex, slotIndex);
        }

        if (stack.isEmpty())
            return false;
        // A locked warehouse slot cannot be sold from. Inventory slots have no lock state, so they
        // skip this check.
        if (!isFromInventory && whApi.isSlotLocked(player.getUUID(), tabIndex, slotIndex))
            return false; // Cannot sell locked slot!

        String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        long priceEach = 0;
        String currencyGroup = "";
        java.util.UUID buyerUuid = null;
        int qtyToFulfill = 0;
        boolean isServer = isServerOrder;

        if (isServer) {
            String query = "SELECT item_id, price, currency_group FROM server_orders WHERE id = ? AND type = 'BUY' AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, orderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.server_order_inactive"));
                        return false;
                    }
                    String orderItemId = rs.getString("item_id");
                    if (!orderItemId.equals(registryId)) {
                        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.item_mismatch_server"));
                        return false;
                    }
                    priceEach = rs.getLong("price");
                    currencyGroup = rs.getString("currency_group");
                    // Server orders have no remaining quantity, so only the stack size and the
                    // request cap the sale.
                    qtyToFulfill = Math.min(stack.getCount(), requestedQty);
                    // A non-positive quantity would grow the stack instead of shrinking it
                    if (qtyToFulfill <= 0) {
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group FROM buy_orders WHERE id = ? AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, orderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.buy_order_inactive"));
                        return false;
                    }
                    String orderItemId = rs.getString("item_id");
                    if (!orderItemId.equals(registryId)) {
                        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.item_mismatch_buy"));
                        return false;
                    }
                    buyerUuid = java.util.UUID.fromString(rs.getString("buyer_uuid"));
                    priceEach = rs.getLong("price_each");
                    currencyGroup = rs.getString("currency_group");
                    int quantity = rs.getInt("quantity");
                    int filledQuantity = rs.getInt("filled_quantity");
                    int remaining = quantity - filledQuantity;
                    // Capped by three limits: what the slot holds, what the order still needs, and
                    // what the player asked to sell. For example, with quantity 100, filled 90, a
                    // stack of 64 and a request of 20, the result is min(min(64, 10), 20) = 10.
                    qtyToFulfill = Math.min(Math.min(stack.getCount(), remaining), requestedQty);
                    if (qtyToFulfill <= 0) {
                        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.buy_order_filled_invalid"));
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }

        // `priceEach` is a long, so the int quantity is widened before multiplying and the product
        // cannot overflow int. For example, 64 items at 1000 each pay out 64000.
        long sellerPayout = qtyToFulfill * priceEach;

        // 1. Remove item from slot (Deduct quantity)
        if (isFromInventory) {
            // Shrinking a copy leaves `stack` at its original count, so the messages, the
            // transaction record and `deliveryStack` below still see the full pre-sale stack. For
            // an inventory slot `stack` is the stack the inventory itself returned.
            ItemStack copy = stack.copy();
            copy.shrink(qtyToFulfill);
            // An emptied copy is stored as the shared `ItemStack.EMPTY` rather than as a
            // zero-count stack.
            player.getInventory().setItem(slotIndex, copy.isEmpty() ? ItemStack.EMPTY : copy);
            // Pushes the changed slot to the player's open menu so the client shows the reduced
            // stack.
            player.containerMenu.broadcastChanges();
        } else {
            ItemStack copy = stack.copy();
            copy.shrink(qtyToFulfill);
            whApi.setItemInSlot(player.getUUID(), tabIndex, slotIndex, copy);
        }

        // 2. Add coins to player inbox (seller payout)
        addInboxMessage(player.getUUID(),
                "Sold " + stack.getHoverName().getString() + " x" + qtyToFulfill + " for " + sellerPayout + " "
                        + currencyGroup + ".",
                ItemStack.EMPTY, sellerPayout, currencyGroup);

        // 3. Record the sale (and deliver the item and update the order for player buy orders)
        if (isServer) {
            // A server sale has no listing and no player buyer, so both are recorded as NULL.
            recordTransaction(null, null, player.getUUID(), stack, priceEach, currencyGroup, qtyToFulfill);

            // Success messages & feedback (Server Buy)
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.sold_server_success", qtyToFulfill, stack.getHoverName()));
            com.welrolin.network.AHPackets.sendToast(player,
                    net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_title"),
                    net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_server_desc", stack.getHoverName(), qtyToFulfill),
                    stack);
            player.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            // The buyer receives the same item data as the sold stack, with the count set to the
            // amount actually sold.
            ItemStack deliveryStack = stack.copy();
            deliveryStack.setCount(qtyToFulfill);
            addInboxMessage(buyerUuid,
                    "Buy order " + orderId + " filled: Received " + stack.getHoverName().getString() + " x"
                            + qtyToFulfill + ".",
                    deliveryStack, 0, null);

            try {
                // The order row is read again here, and `qtyToFulfill` is added to the stored
                // `filled_quantity`. For example, with quantity 100 and filled 90, selling 10
                // gives 100 and the status becomes FILLED.
                String selectQuery = "SELECT quantity, filled_quantity FROM buy_orders WHERE id = ?";
                int total = 0;
                int filled = 0;
                try (PreparedStatement ps = connection.prepareStatement(selectQuery)) {
                    ps.setString(1, orderId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            total = rs.getInt("quantity");
                            filled = rs.getInt("filled_quantity");
                        }
                    }
                }
                int newFilled = filled + qtyToFulfill;
                String status = (newFilled >= total) ? "FILLED" : "ACTIVE";

                String updateQuery = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
                try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
                    ps.setInt(1, newFilled);
                    ps.setString(2, status);
                    ps.setString(3, orderId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // This runs even if the order update above threw, because that exception is caught and
            // only printed.
            recordTransaction(null, buyerUuid, player.getUUID(), stack, priceEach, currencyGroup, qtyToFulfill);

            // Success messages & feedback (Player Buy)
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.sold_player_success", qtyToFulfill, stack.getHoverName()));
            com.welrolin.network.AHPackets.sendToast(player,
                    net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_title"),
                    net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_player_desc", stack.getHoverName(), qtyToFulfill),
                    stack);
            player.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);

            // Alert Buyer if online
            if (com.welrolin.WelroLinMod.currentServer != null) {
                net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer
                        .getPlayerList().getPlayer(buyerUuid);
                if (buyerPlayer != null) {
                    com.welrolin.network.AHPackets.sendToast(buyerPlayer,
                            net.minecraft.network.chat.Component.translatable("welrolin.toast.purchased_item_title"),
                            net.minecraft.network.chat.Component.translatable("welrolin.toast.purchased_item_desc", stack.getHoverName(), qtyToFulfill),
                            deliveryStack);
                    // `NOTE_BLOCK_PLING` is held as a registry holder, so `.value()` unwraps it.
                    // `EXPERIENCE_ORB_PICKUP` is used directly.
                    buyerPlayer.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
                            net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            }
        }

        return true;
    }

}
