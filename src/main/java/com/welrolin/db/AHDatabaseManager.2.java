package com.welrolin.db;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class AHDatabaseManager {
    private static Connection connection;

    /**
     * Immutable snapshot of one buy_orders row.
     */
    public static class BuyOrder {
        public final String id;
        public final UUID buyerUuid;
        public final String itemId;
        public final int quantity;
        public final int filledQuantity;
        public final long priceEach;
        public final String currencyGroup;
        public final Timestamp createdAt;
        public final String status;

        public BuyOrder(String id, UUID buyerUuid, String itemId, int quantity, int filledQuantity, long priceEach, String currencyGroup, Timestamp createdAt, String status) {
            this.id = id;
            this.buyerUuid = buyerUuid;
            this.itemId = itemId;
            this.quantity = quantity;
            this.filledQuantity = filledQuantity;
            this.priceEach = priceEach;
            this.currencyGroup = currencyGroup;
            this.createdAt = createdAt;
            this.status = status;
        }
    }

    // Query active listings, buy orders and server orders, filtered by category and sorted
    public static List<Listing> getActiveListings(String search, String category, String sortBy, boolean ascending) {
        List<Listing> list = new ArrayList<>();
        // An empty list, not null, is returned when the database is not ready. The other queries
        // in this class do the same.
        if (!isReady()) return list;
        StringBuilder sql = new StringBuilder("SELECT id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill FROM listings WHERE status = 'ACTIVE'");
        
        try (PreparedStatement ps = connection.prepareStatement(sql.toString());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Listing l = new Listing(
                        rs.getString("id"),
                        UUID.fromString(rs.getString("seller_uuid")),
                        rs.getBoolean("anonymous"),
                        rs.getString("item_snbt"),
                        rs.getInt("quantity"),
                        rs.getInt("sold_quantity"),
                        rs.getLong("price_each"),
                        rs.getString("currency_group"),
                        rs.getTimestamp("start_time"),
                        rs.getTimestamp("end_time"),
                        rs.getString("status"),
                        rs.getInt("tab_index"),
                        rs.getInt("slot_index"),
                        rs.getBoolean("auto_refill")
                );
                l.isBuyOrder = false;
                // Anonymous listings hide the displayed name, but sellerUuid is still filled in.
                l.sellerName = l.anonymous ? "Anonymous" : resolvePlayerName(l.sellerUuid);
                
                // Structured category matching
                if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                    // Category is derived from the item stack, not from a column, so filtering
                    // happens here after loading. Every ACTIVE row is read whatever the category.
                    String cat = getItemCategory(l.getItemStack());
                    if (!cat.equalsIgnoreCase(category)) continue;
                }
                list.add(l);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Also query active buy orders
        StringBuilder buySql = new StringBuilder("SELECT id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE status = 'ACTIVE'");
        try (PreparedStatement ps = connection.prepareStatement(buySql.toString());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String itemId = rs.getString("item_id");
                String snbt = makeSimpleItemSnbt(itemId);
                Listing l = new Listing(
                        rs.getString("id"),
                        UUID.fromString(rs.getString("buyer_uuid")),
                        false,
                        snbt,
                        rs.getInt("quantity"),
                        rs.getInt("filled_quantity"),
                        rs.getLong("price_each"),
                        rs.getString("currency_group"),
                        rs.getTimestamp("created_at"),
                        new Timestamp(rs.getTimestamp("created_at").getTime() + 86400000L),
                        rs.getString("status"),
                        0, 0, false
                );
                l.isBuyOrder = true;
                // Buy orders are always built as non-anonymous, so the buyer's name is always
                // resolved.
                l.sellerName = resolvePlayerName(l.sellerUuid);

                if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                    String cat = getItemCategory(l.getItemStack());
                    if (!cat.equalsIgnoreCase(category)) continue;
                }
                list.add(l);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // When restrictServerOrdersFromBrowse is set, server orders are left out of the browse
        // list entirely.
        if (!ModConfig.get().restrictServerOrdersFromBrowse) {
            String serverSql = "SELECT id, item_id, type, price, currency_group FROM server_orders WHERE status = 'ACTIVE'";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(serverSql)) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    // Any type other than BUY, compared case-insensitively, is treated as a sell
                    // order.
                    boolean isBuy = type.equalsIgnoreCase("BUY");
                    String itemId = rs.getString("item_id");
                    String snbt = makeSimpleItemSnbt(itemId);
                    // Server orders are built from fixed values: quantity 9999, nothing sold,
                    // start now, end one year from now. Because they start now, the default
                    // newest-first sort puts them ahead of older rows.
                    Listing l = new Listing(
                        rs.getString("id"),
                        new UUID(0, 0),
                        false,
                        snbt,
                        9999,
                        0,
                        rs.getLong("price"),
                        rs.getString("currency_group"),
                        new Timestamp(System.currentTimeMillis()),
                        new Timestamp(System.currentTimeMillis() + 86400000L * 365), // 1 year
                        "ACTIVE",
                        0, 0, false
                    );
                    l.isBuyOrder = isBuy;
                    l.isServerOrder = true;
                    l.sellerName = "Server";

                    if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                        String cat = getItemCategory(l.getItemStack());
                        if (!cat.equalsIgnoreCase(category)) continue;
                    }
                    list.add(l);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Apply Sorting
        if (sortBy != null && !sortBy.isEmpty()) {
            if (sortBy.equalsIgnoreCase("price")) {
                list.sort((a, b) -> ascending ? Long.compare(a.priceEach, b.priceEach) : Long.compare(b.priceEach, a.priceEach));
            } else if (sortBy.equalsIgnoreCase("time")) {
                list.sort((a, b) -> ascending ? a.endTime.compareTo(b.endTime) : b.endTime.compareTo(a.endTime));
            } else {
                // Sort by date (default)
                list.sort((a, b) -> ascending ? a.startTime.compareTo(b.startTime) : b.startTime.compareTo(a.startTime));
            }
        } else {
            list.sort((a, b) -> b.startTime.compareTo(a.startTime));
        }
        return list;
    }

    // Get player's active listings
    public static List<Listing> getPlayerActiveListings(UUID playerUuid) {
        List<Listing> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill FROM listings WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY start_time DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Listing l = new Listing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getInt("sold_quantity"),
                            rs.getLong("price_each"),
                            rs.getString("currency_group"),
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index"),
                            rs.getBoolean("auto_refill")
                    );
                    // There is no category filter here, unlike the browse query.
                    l.sellerName = l.anonymous ? "Anonymous" : resolvePlayerName(l.sellerUuid);
                    list.add(l);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    // Get player's active buy orders
    public static List<BuyOrder> getPlayerActiveBuyOrders(UUID playerUuid) {
        List<BuyOrder> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE buyer_uuid = ? AND status = 'ACTIVE' ORDER BY created_at DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new BuyOrder(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("buyer_uuid")),
                            rs.getString("item_id"),
                            rs.getInt("quantity"),
                            rs.getInt("filled_quantity"),
                            rs.getLong("price_each"),
                            rs.getString("currency_group"),
                            rs.getTimestamp("created_at"),
                            rs.getString("status")
                    ));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    // Inbox Message model
    public static class InboxMessage {
        public final int id;
        public final String messageText;
        public final String itemSnbt; // null if no item
        public final long currencyAmount;
        public final String currencyGroup;
        public final boolean isClaimed;
        public final Timestamp createdAt;
        /**
         * The relist fields default to no relist: price 0, a 24-hour duration, fixed-price.
         */
        public long relistPrice = 0;
        public String relistCurrency = "";
        public int relistDuration = 24;
        public boolean relistIsAuction = false;

        public InboxMessage(int id, String messageText, String itemSnbt, long currencyAmount,
                            String currencyGroup, boolean isClaimed, Timestamp createdAt) {
            this.id = id; this.messageText = messageText; this.itemSnbt = itemSnbt;
            this.currencyAmount = currencyAmount; this.currencyGroup = currencyGroup;
            this.isClaimed = isClaimed; this.createdAt = createdAt;
        }
    }

    // Add inbox message
    public static void addInboxMessage(UUID playerUuid, String messageText, ItemStack item,
                                         long currencyAmount, String currencyGroup) {
        // The defaults are relist price 0, null currency and 24 hours. Price 0 makes the message
        // non-relistable.
        addInboxMessage(playerUuid, messageText, item, currencyAmount, currencyGroup, 0, null, 24, false);
    }

    public static void addInboxMessage(UUID playerUuid, String messageText, ItemStack item, 
                                        long currencyAmount, String currencyGroup, 
                                        long relistPrice, String relistCurrency, int relistDuration, boolean relistIsAuction) {
        if (!isReady()) return;
        String query = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, " +
                "currency_group, is_claimed, relist_price, relist_currency, relist_duration, relist_is_auction) VALUES (?, ?, ?, ?, ?, FALSE, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, messageText);
            // An empty stack is stored as a NULL item_snbt. The claim and relist paths treat that
            // as having no item.
            ps.setString(3, item.isEmpty() ? null : itemToSnbt(item));
            ps.setLong(4, currencyAmount);
            ps.setString(5, currencyGroup);
            ps.setLong(6, relistPrice);
            ps.setString(7, relistCurrency);
            ps.setInt(8, relistDuration);
            ps.setBoolean(9, relistIsAuction);
            ps.executeUpdate();
        } catch (SQLException e) { e.printStackTrace(); }
    }

    // Get all inbox messages for a player
    public static List<InboxMessage> getInboxMessages(UUID playerUuid) {
        List<InboxMessage> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at, relist_price, relist_currency, relist_duration, relist_is_auction FROM inbox_messages WHERE player_uuid = ? ORDER BY created_at DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    InboxMessage msg = new InboxMessage(
                            rs.getInt("id"), rs.getString("message_text"), rs.getString("item_snbt"),
                            rs.getLong("currency_amount"), rs.getString("currency_group"),
                            rs.getBoolean("is_claimed"), rs.getTimestamp("created_at")
                    );
                    msg.relistPrice = rs.getLong("relist_price");
                    msg.relistCurrency = rs.getString("relist_currency");
                    msg.relistDuration = rs.getInt("relist_duration");
                    msg.relistIsAuction = rs.getBoolean("relist_is_auction");
                    list.add(msg);
                }
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return list;
    }

    // Clear all claimed messages
    public static int clearClaimedInboxMessages(UUID playerUuid) {
        if (!isReady()) return 0;
        String query = "DELETE FROM inbox_messages WHERE player_uuid = ? AND is_claimed = TRUE";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            // Returns the number of deleted rows, or 0 when the database is not ready or on error.
            return ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Relist item from inbox
    public static String relistFromInbox(int messageId, ServerPlayer player) {
        if (!isReady()) return "DATABASE_ERROR";
        String query = "SELECT item_snbt, is_claimed, relist_price, relist_currency, relist_duration, relist_is_auction FROM inbox_messages WHERE id = ? AND player_uuid = ?";
        String itemSnbt = null;
        boolean isClaimed = false;
        long relistPrice = 0;
        String relistCurrency = null;
        int relistDuration = 24;
        boolean relistIsAuction = false;
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, messageId);
            ps.setString(2, player.getUUID().toString());
            try (ResultSet rs = ps.executeQuery()) {
                // The player UUID in the WHERE clause makes another player's message id report
                // MESSAGE_NOT_FOUND.
                if (!rs.next()) return "MESSAGE_NOT_FOUND";
                itemSnbt = rs.getString("item_snbt");
                isClaimed = rs.getBoolean("is_claimed");
                relistPrice = rs.getLong("relist_price");
                relistCurrency = rs.getString("relist_currency");
                relistDuration = rs.getInt("relist_duration");
                relistIsAuction = rs.getBoolean("relist_is_auction");
            }
        } catch (SQLException e) { e.printStackTrace(); return "DATABASE_ERROR"; }

        if (isClaimed) return "ALREADY_CLAIMED";
        // The short addInboxMessage overload stores relist price 0, so messages made through it
        // always end here as NOT_RELISTABLE.
        if (itemSnbt == null || itemSnbt.isEmpty() || relistPrice <= 0 || relistCurrency == null || relistCurrency.isEmpty()) return "NOT_RELISTABLE";

        ItemStack stack = snbtToItem(itemSnbt);
        if (stack.isEmpty()) return "NOT_RELISTABLE";

        int activeListings = activeListingsCount(player.getUUID());
        int activeAuctions = activeAuctionsCount(player.getUUID());
        // Listings and auctions share one cap, and reaching the cap exactly already blocks the
        // relist.
        if (activeListings + activeAuctions >= ModConfig.get().maxAuctionHouseListings) return "LISTING_CAP";

        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        // Duration is clamped to at least one hour, so a stored zero or negative duration still
        // charges a fee. Example: 24 hours at 0.5 per hour costs ceil(12.0) = 12, and at 0.3 per
        // hour costs ceil(7.2) = 8.
        int duration = Math.max(1, relistDuration);
        long listingFee = (long) Math.ceil(duration * ModConfig.get().listingFeePerHour);
        long playerBalance = whApi.countCurrency(player.getUUID(), relistCurrency);
        if (playerBalance < listingFee) return "INSUFFICIENT_FEE";

        int unlockedTabs = DatabaseManager.getUnlockedTabs(player.getUUID());
        int totalSlots = ModConfig.get().columns * ModConfig.get().rows;
        int foundTab = -1, foundSlot = -1;
        // This scans tab by tab and takes the first empty, unlocked slot in the lowest tab. The
        // foundTab condition stops the outer loop once the inner break fires. Example: 9 columns
        // by 6 rows gives 54 slots per tab.
        for (int t = 0; t < unlockedTabs && foundTab == -1; t++) {
            for (int s = 0; s < totalSlots; s++) {
                if (whApi.getItemInSlot(player.getUUID(), t, s).isEmpty() && !whApi.isSlotLocked(player.getUUID(), t, s)) {
                    foundTab = t;
                    foundSlot = s;
                    break;
                }
            }
        }
        if (foundTab == -1) return "WAREHOUSE_FULL";

        // Every check that can refuse the relist runs before this call, so an early return never
        // leaves the fee spent. The balance check above is only a pre-check, and spendCurrency can
        // still fail here.
        if (!whApi.spendCurrency(player.getUUID(), relistCurrency, listingFee)) return "SPEND_FAILED";

        // The item is placed and locked before the record is created, and the lock tag carries the
        // new id. Auctions prefix the tag with AUCTION:, while listings use the bare id.
        whApi.setItemInSlot(player.getUUID(), foundTab, foundSlot, stack.copy());
        String newId = generateUniqueId("PS");
        boolean created;
        if (relistIsAuction) {
            whApi.lockSlot(player.getUUID(), foundTab, foundSlot, "AUCTION:" + newId);
            created = createAuction(newId, player.getUUID(), false, stack, stack.getCount(), relistPrice, 0, relistCurrency, duration, foundTab, foundSlot);
        } else {
            whApi.lockSlot(player.getUUID(), foundTab, foundSlot, newId);
            created = createListing(newId, player.getUUID(), false, stack, stack.getCount(), relistPrice, relistCurrency, duration, foundTab, foundSlot, false);
        }

        // Setup is undone in reverse order: unlock the slot, empty it, then refund the fee. A
        // failed insert leaves the warehouse and the balance as they were.
        if (!created) {
            whApi.unlockSlot(player.getUUID(), foundTab, foundSlot);
            whApi.setItemInSlot(player.getUUID(), foundTab, foundSlot, ItemStack.EMPTY);
            whApi.giveCurrency(player.getUUID(), relistCurrency, listingFee);
            return "DATABASE_ERROR";
        }

        // Mark original message as claimed
        String update = "UPDATE inbox_messages SET is_claimed = TRUE WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(update)) {
            ps.setInt(1, messageId);
            ps.executeUpdate();
        } catch (SQLException e) { e.printStackTrace(); }

        // Only fixed-price listings are matched right away; auctions are not.
        if (!relistIsAuction) {
            matchListing(newId);
        }
        whApi.syncOpenMenusForPlayer(player.getUUID());
        return "SUCCESS";
    }

    // Claim inbox message (deposit items and currency into warehouse)
    public static String claimInboxMessage(int messageId, ServerPlayer player) {
        if (!isReady()) return "DATABASE_ERROR";
        String query = "SELECT item_snbt, currency_amount, currency_group, is_claimed FROM inbox_messages WHERE id = ? AND player_uuid = ?";
        String itemSnbt = null;
        long currencyAmount = 0;
        String currencyGroup = null;
        boolean isClaimed = false;

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, messageId);
            ps.setString(2, player.getUUID().toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "MESSAGE_NOT_FOUND";
                itemSnbt = rs.getString("item_snbt");
                currencyAmount = rs.getLong("currency_amount");
                currencyGroup = rs.getString("currency_group");
                isClaimed = rs.getBoolean("is_claimed");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }

        if (isClaimed) return "ALREADY_CLAIMED";

        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

        // 1. Deposit the item into the warehouse if there is one
        if (itemSnbt != null && !itemSnbt.isEmpty()) {
            ItemStack stack = snbtToItem(itemSnbt);
            if (!stack.isEmpty()) {
                int res = whApi.depositItemToWarehouse(player, stack);
                // A full warehouse returns before any currency is paid and before the message is
                // marked claimed, so the whole claim can be retried later.
                if (res == -1) {
                    return "WAREHOUSE_FULL";
                }
            }
        }

        // 2. Give currency from message
        if (currencyAmount > 0 && currencyGroup != null) {
            whApi.giveCurrency(player.getUUID(), currencyGroup, currencyAmount);
        }

        // 3. Mark as claimed only if successful
        String update = "UPDATE inbox_messages SET is_claimed = TRUE WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(update)) {
            ps.setInt(1, messageId);
            ps.executeUpdate();
            return "SUCCESS";
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }
    }

}
