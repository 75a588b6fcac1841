package com.welrolin.db;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.db.DatabaseManager;
import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class AHDatabaseManager {

    private static Connection connection;
    private static File dbFile;

    private static final SecureRandom random = new SecureRandom();
    private static final char[] ID_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toCharArray();
    // Per-player listing announcement preference cache, cleared on close
    private static final Map<UUID, Boolean> announcementsPreferenceCache = new ConcurrentHashMap<>();

    // --- SLIM DATA MODELS (SQLite DATABASE LAYER ONLY) ---

    public static class Listing {
        public final String id;
        public final UUID sellerUuid;
        public final boolean anonymous;
        public final String itemSnbt;
        public final int quantity;
        public final int soldQuantity;
        public final long priceEach;
        public final String currencyGroup;
        public final java.sql.Timestamp startTime;
        public final java.sql.Timestamp endTime;
        public final String status;
        public final int tabIndex;
        public final int slotIndex;
        public boolean isBuyOrder = false;
        public boolean isServerOrder = false;
        public final boolean autoRefill;

        public String sellerName = "Player"; // Resolved from the seller UUID for display

        public Listing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity, int soldQuantity, long priceEach, String currencyGroup, java.sql.Timestamp startTime, java.sql.Timestamp endTime, String status, int tabIndex, int slotIndex, boolean autoRefill) {
            this.id = id;
            this.sellerUuid = sellerUuid;
            this.anonymous = anonymous;
            this.itemSnbt = itemSnbt;
            this.quantity = quantity;
            this.soldQuantity = soldQuantity;
            this.priceEach = priceEach;
            this.currencyGroup = currencyGroup;
            this.startTime = startTime;
            this.endTime = endTime;
            this.status = status;
            this.tabIndex = tabIndex;
            this.slotIndex = slotIndex;
            this.autoRefill = autoRefill;
            // The display name is resolved once, when the object is built, and is not refreshed
            // afterwards.
            this.sellerName = resolvePlayerName(sellerUuid);
        }

        /**
         * Returns only the unsold part. For example, quantity 64 with soldQuantity 10 gives a
         * stack of 54.
         */
        public ItemStack getItemStack() {
            ItemStack stack = snbtToItem(itemSnbt);
            stack.setCount(quantity - soldQuantity);
            return stack;
        }
    }

    public static class BuyOrder {
        public final String id;
        public final UUID buyerUuid;
        public final String itemId; // Registry ID
        public final int quantity;
        public final int filledQuantity;
        public final long priceEach;
        public final String currencyGroup;
        public final java.sql.Timestamp createdAt;
        public final String status;

        public BuyOrder(String id, UUID buyerUuid, String itemId, int quantity, int filledQuantity, long priceEach, String currencyGroup, java.sql.Timestamp createdAt, String status) {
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

    public static class AuctionListing {
        public final String id;
        public final UUID sellerUuid;
        public final boolean anonymous;
        public final String itemSnbt;
        public final int quantity;
        public final long startPrice;
        public final String currencyGroup;
        public final long currentBid;
        public final UUID currentBidderUuid;
        public final java.sql.Timestamp startTime;
        public final java.sql.Timestamp endTime;
        public final String status;
        public final int tabIndex;
        public final int slotIndex;

        public String sellerName = "Player";
        public long buyoutPrice = 0L;

        public AuctionListing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity, long startPrice, String currencyGroup, long currentBid, UUID currentBidderUuid, java.sql.Timestamp startTime, java.sql.Timestamp endTime, String status, int tabIndex, int slotIndex) {
            this.id = id;
            this.sellerUuid = sellerUuid;
            this.anonymous = anonymous;
            this.itemSnbt = itemSnbt;
            this.quantity = quantity;
            this.startPrice = startPrice;
            this.currencyGroup = currencyGroup;
            this.currentBid = currentBid;
            this.currentBidderUuid = currentBidderUuid;
            this.startTime = startTime;
            this.endTime = endTime;
            this.status = status;
            this.tabIndex = tabIndex;
            this.slotIndex = slotIndex;
            this.sellerName = resolvePlayerName(sellerUuid);
        }

        public ItemStack getItemStack() {
            return snbtToItem(itemSnbt);
        }

        public long getSecondsRemaining() {
            long diff = endTime.getTime() - System.currentTimeMillis();
            // Past or current end times clamp to 0. Division truncates, so 1,999 ms left reports 1
            // second.
            return diff <= 0 ? 0 : diff / 1000;
        }
    }

    public static class InboxMessage {
        public final int id;
        public final String messageText;
        public final String itemSnbt; // SNBT string of reward item (or empty)
        public final long currencyAmount;
        public final String currencyGroup;
        public final boolean isClaimed;
        public final java.sql.Timestamp createdAt;

        public long relistPrice = 0L;
        public String relistCurrency = "";
        /**
         * Defaults match the inbox_messages column defaults: relist_duration 24 and
         * relist_is_auction FALSE.
         */
        public int relistDuration = 24;
        public boolean relistIsAuction = false;

        public InboxMessage(int id, String messageText, String itemSnbt, long currencyAmount, String currencyGroup, boolean isClaimed, java.sql.Timestamp createdAt) {
            this.id = id;
            this.messageText = messageText;
            this.itemSnbt = itemSnbt;
            this.currencyAmount = currencyAmount;
            this.currencyGroup = currencyGroup;
            this.isClaimed = isClaimed;
            this.createdAt = createdAt;
        }
    }

    // --- DATABASE SETUP AND LIFECYCLE ---

    public static void init(Path worldPath) {
        try {
            // The driver must be loaded before getSQLiteConnection is called.
            DatabaseManager.ensureDriverLoaded(worldPath);

            // The database lives in a per-world folder, so each world has its own auction data.
            File dbDir = new File(worldPath.toFile(), "rpg_auction_house");
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }

            dbFile = new File(dbDir, "auction_db.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            connection = DatabaseManager.getSQLiteConnection(url);

            // Tables must exist before categories are seeded, and seeding must finish before the
            // category cache is reloaded.
            createTables();
            seedCategories();
            reloadCategoryCache();

            try (Statement walStmt = connection.createStatement()) {
                walStmt.execute("PRAGMA journal_mode=WAL");
                walStmt.execute("PRAGMA synchronous=NORMAL");
                walStmt.execute("PRAGMA busy_timeout=5000");
            }

            System.out.println("[RPG Auction House] SQLite Database initialized successfully.");
        } catch (Exception e) {
            System.err.println("[RPG Auction House] Failed to initialize database:");
            e.printStackTrace();
        }
    }

    public static boolean isReady() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public static void close() {
        // The preference cache is cleared even when the connection is already closed or was never
        // opened.
        announcementsPreferenceCache.clear();
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                System.out.println("[RPG Auction House] SQLite Database connection closed.");
            }
        } catch (SQLException e) {
            System.err.println("[RPG Auction House] Error closing database:");
            e.printStackTrace();
        }
    }

    private static void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Listings Table
            stmt.execute("CREATE TABLE IF NOT EXISTS listings (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "seller_uuid VARCHAR(36), " +
                    "anonymous BOOLEAN, " +
                    "item_snbt TEXT, " +
                    "quantity INT, " +
                    "sold_quantity INT, " +
                    "price_each BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "start_time TIMESTAMP, " +
                    "end_time TIMESTAMP, " +
                    "status VARCHAR(16), " +
                    "tab_index INT, " +
                    "slot_index INT" +
                    ")");

            // Safely add auto_refill column to existing tables without breaking
            try {
                // ALTER TABLE ... ADD COLUMN fails once the column exists. Catching the error lets
                // this run on every start against both old and new files.
                stmt.execute("ALTER TABLE listings ADD COLUMN auto_refill BOOLEAN DEFAULT FALSE");
            } catch (SQLException ignored) {
                // Column already exists, skip
            }

            // Buy Orders Table
            stmt.execute("CREATE TABLE IF NOT EXISTS buy_orders (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "buyer_uuid VARCHAR(36), " +
                    "item_id VARCHAR(256), " +
                    "quantity INT, " +
                    "filled_quantity INT, " +
                    "price_each BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "created_at TIMESTAMP, " +
                    "status VARCHAR(16)" +
                    ")");

            // Server Orders Table
            stmt.execute("CREATE TABLE IF NOT EXISTS server_orders (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "item_id VARCHAR(256), " +
                    "type VARCHAR(4), " +
                    "price BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "created_by_admin VARCHAR(255), " +
                    "status VARCHAR(16) DEFAULT 'ACTIVE'" +
                    ")");

            // Transaction Table
            stmt.execute("CREATE TABLE IF NOT EXISTS transactions (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "listing_id VARCHAR(8), " +
                    "buyer_uuid VARCHAR(36), " +
                    "seller_uuid VARCHAR(36), " +
                    "item_snbt TEXT, " +
                    "price BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "quantity_sold INT, " +
                    "sold_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");

            // Auction listings table
            stmt.execute("CREATE TABLE IF NOT EXISTS auctions (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "seller_uuid VARCHAR(36), " +
                    "anonymous BOOLEAN, " +
                    "item_snbt TEXT, " +
                    "quantity INT, " +
                    "start_price BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "current_bid BIGINT DEFAULT 0, " +
                    "current_bidder_uuid VARCHAR(36), " +
                    "start_time TIMESTAMP, " +
                    "end_time TIMESTAMP, " +
                    "status VARCHAR(16), " +
                    "tab_index INT, " +
                    "slot_index INT" +
                    ")");

            try {
                // Same idempotent column add for buyout_price. Existing rows get 0.
                stmt.execute("ALTER TABLE auctions ADD COLUMN buyout_price BIGINT DEFAULT 0");
            } catch (SQLException ignored) {
                // Column already exists, skip
            }

            // Auction bids log table
            stmt.execute("CREATE TABLE IF NOT EXISTS auction_bids (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "auction_id VARCHAR(8), " +
                    "bidder_uuid VARCHAR(36), " +
                    "bid_amount BIGINT, " +
                    "bid_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");

            // Inbox Messages Table
            stmt.execute("CREATE TABLE IF NOT EXISTS inbox_messages (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "player_uuid VARCHAR(36), " +
                    "message_text VARCHAR(255), " +
                    "item_snbt TEXT, " +
                    "currency_amount BIGINT DEFAULT 0, " +
                    "currency_group VARCHAR(32), " +
                    "is_claimed BOOLEAN DEFAULT FALSE, " +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");

            // Each relist column is added in its own try, so one column that already exists does
            // not stop the others from being added.
            try {
                stmt.execute("ALTER TABLE inbox_messages ADD COLUMN relist_price BIGINT DEFAULT 0");
            } catch (SQLException ignored) {}
            try {
                stmt.execute("ALTER TABLE inbox_messages ADD COLUMN relist_currency VARCHAR(32)");
            } catch (SQLException ignored) {}
            try {
                stmt.execute("ALTER TABLE inbox_messages ADD COLUMN relist_duration INT DEFAULT 24");
            } catch (SQLException ignored) {}
            try {
                stmt.execute("ALTER TABLE inbox_messages ADD COLUMN relist_is_auction BOOLEAN DEFAULT FALSE");
            } catch (SQLException ignored) {}

            // Categories Table
            stmt.execute("CREATE TABLE IF NOT EXISTS categories (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name VARCHAR(64) UNIQUE" +
                    ")");

            // Category assignments table
            stmt.execute("CREATE TABLE IF NOT EXISTS category_assignments (" +
                    "item_id VARCHAR(256) PRIMARY KEY, " +
                    "category_id INT, " +
                    "FOREIGN KEY (category_id) REFERENCES categories(id) ON DELETE CASCADE" +
                    ")");

            // Admin Logs table
            stmt.execute("CREATE TABLE IF NOT EXISTS ah_audit_logs (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "admin_name VARCHAR(255), " +
                    "action VARCHAR(255), " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");

            // Player Preferences table
            stmt.execute("CREATE TABLE IF NOT EXISTS player_preferences (player_uuid VARCHAR(36) PRIMARY KEY, listing_announcements_disabled BOOLEAN DEFAULT FALSE)");

            // Player Name Cache table
            stmt.execute("CREATE TABLE IF NOT EXISTS player_names (player_uuid VARCHAR(36) PRIMARY KEY, player_name VARCHAR(64))");
        }
    }

    // --- LISTINGS / LOCKING UTILITIES ---

    public static String generateUniqueId(String prefix) {
        // Any prefix other than "PS" or "AS", including null, falls back to "PS", so every ID
        // starts with one of those two.
        if (prefix == null || (!prefix.equals("PS") && !prefix.equals("AS"))) {
            prefix = "PS";
        }

        int attempts = 0;

        while (true) {
            // Two prefix characters plus six random ones make eight, which matches the VARCHAR(8)
            // id columns.
            StringBuilder sb = new StringBuilder(8);
            sb.append(prefix);

            for (int i = 0; i < 6; i++) {
                // ID_CHARS has 31 characters, so six draws give 31^6 = 887,503,681 candidates per
                // prefix.
                sb.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
            }

            String candidate = sb.toString();
            attempts++;

            // The counter is checked before the lookup, so at most 50 random candidates are tested
            // against the database. The 51st pass returns the clock-based form without testing it.
            if (attempts > 50) {
                // This is the prefix plus the first six upper-case hex digits of the current epoch
                // milliseconds. It is still eight characters long.
                return prefix + Long.toHexString(System.currentTimeMillis()).toUpperCase().substring(0, 6);
            }

            if (!idExists(candidate)) {
                return candidate;
            }
        }
    }

    /**
     * Checks one ID against all four tables that use eight-character IDs, so an ID is unique
     * across listings, buy orders, server orders and auctions.
     */
    private static boolean idExists(String id) {
        // Returns false when the database is not ready or the query fails, so the caller accepts
        // the candidate in those cases.
        if (!isReady()) return false;
        try {
            String query = "SELECT 1 FROM listings WHERE id = ? " +
                    "UNION SELECT 1 FROM buy_orders WHERE id = ? " +
                    "UNION SELECT 1 FROM server_orders WHERE id = ? " +
                    "UNION SELECT 1 FROM auctions WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, id);
                ps.setString(2, id);
                ps.setString(3, id);
                ps.setString(4, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean createListing(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity, long priceEach, String currencyGroup, int durationHours, int tabIndex, int slotIndex, boolean autoRefill) {
        if (!isReady()) return false;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        // The long literals make the arithmetic long, so large hour counts cannot overflow int.
        // For example, 24 hours adds 24 * 3600 * 1000 = 86,400,000 ms.
        Timestamp endTime = new Timestamp(System.currentTimeMillis() + (durationHours * 3600L * 1000L));

        // New listings always start with sold_quantity 0 and status 'ACTIVE'.
        String query = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill) VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, sellerUuid.toString());
            ps.setBoolean(3, anonymous);
            ps.setString(4, itemToSnbt(stack));
            ps.setInt(5, quantity);
            ps.setLong(6, priceEach);
            ps.setString(7, currencyGroup);
            ps.setTimestamp(8, startTime);
            ps.setTimestamp(9, endTime);
            ps.setInt(10, tabIndex);
            ps.setInt(11, slotIndex);
            ps.setBoolean(12, autoRefill);
            ps.executeUpdate();

            String sellerName = resolvePlayerName(sellerUuid);
            String itemName = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String action = String.format("Listing Created: %s listed %d x %s for %d %s each (ID: %s)", sellerName, quantity, itemName, priceEach, currencyGroup, id);
            // The audit entry is written only after the insert succeeds. An SQLException skips it
            // and returns false.
            logAudit(sellerName, action);

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean createBuyOrder(String id, UUID buyerUuid, String itemId, int quantity, long priceEach, String currencyGroup) {
        if (!isReady()) return false;
        // filled_quantity starts at 0, and created_at is set by the database clock rather than the
        // JVM clock.
        String query = "INSERT INTO buy_orders (id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status) VALUES (?, ?, ?, ?, 0, ?, ?, CURRENT_TIMESTAMP, 'ACTIVE')";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, buyerUuid.toString());
            ps.setString(3, itemId);
            ps.setInt(4, quantity);
            ps.setLong(5, priceEach);
            ps.setString(6, currencyGroup);
            ps.executeUpdate();

            String buyerName = resolvePlayerName(buyerUuid);
            String action = String.format("Buy Order Created: %s requested %d x %s for %d %s each (ID: %s)", buyerName, quantity, itemId, priceEach, currencyGroup, id);
            logAudit(buyerName, action);

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int activeListingsCount(UUID sellerUuid) {
        // Returns 0 when the database is not ready or the query fails, and in the same way as when
        // there are no active listings.
        if (!isReady()) return 0;
        String query = "SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND status = 'ACTIVE'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, sellerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int activeBuyOrdersCount(UUID buyerUuid) {
        // Same as activeListingsCount: any error reads as zero active buy orders.
        if (!isReady()) return 0;
        String query = "SELECT COUNT(*) FROM buy_orders WHERE buyer_uuid = ? AND status = 'ACTIVE'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, buyerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean cancelListing(String id, UUID playerUuid) {
        if (!isReady()) return false;
        // Ownership and status are read from the row first. Only the seller of an 'ACTIVE' listing
        // can cancel it.
        String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    // Returns false for a listing owned by someone else. It also returns false
                    // when no row matches the id.
                    if (!seller.equals(playerUuid)) return false;

                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");

                    // The status changes before any item moves, so the listing no longer counts as
                    // active while its remainder is returned.
                    updateListingStatus(id, "CANCELLED");

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    // The warehouse slot the listing came from is unlocked whether or not anything
                    // is left to return.
                    whApi.unlockSlot(playerUuid, tab, slot);

                    // A fully sold listing returns nothing, and the warehouse slot is left as it
                    // is.
                    if (remaining > 0) {
                        ItemStack stack = snbtToItem(snbt);
                        stack.setCount(remaining);
                        addInboxMessage(playerUuid, "Cancelled listing " + id + ". Returned " + stack.getHoverName().getString() + " x" + remaining + " to inbox.", stack, 0, null);
                        // The returned count is taken out of the warehouse slot as well, so the
                        // remainder is in the inbox and not also left in the slot. An empty slot
                        // is left unchanged.
                        ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(remaining);
                            whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
                        }
                    }

                    String playerName = resolvePlayerName(playerUuid);
                    String action = String.format("Listing Cancelled: %s cancelled listing ID %s", playerName, id);
                    logAudit(playerName, action);

                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean cancelBuyOrder(String id, UUID playerUuid) {
        if (!isReady()) return false;
        String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
                    // Only the original buyer can cancel. Missing, foreign or non-'ACTIVE' orders
                    // return false.
                    if (!buyer.equals(playerUuid)) return false;

                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    int qty = rs.getInt("quantity");
                    int filled = rs.getInt("filled_quantity");
                    int remaining = qty - filled;
                    long price = rs.getLong("price_each");
                    String currency = rs.getString("currency_group");

                    // The order is marked 'CANCELLED' before the refund message is queued.
                    String update = "UPDATE buy_orders SET status = 'CANCELLED' WHERE id = ?";
                    try (PreparedStatement psUp = connection.prepareStatement(update)) {
                        psUp.setString(1, id);
                        psUp.executeUpdate();
                    }

                    // A fully filled order creates no inbox message but still counts as a
                    // successful cancel.
                    if (remaining > 0) {
                        // Only the unfilled part is refunded, computed in long because price is
                        // long. For example, 10 ordered, 4 filled at 250 each gives 6 * 250 =
                        // 1,500.
                        long refund = remaining * price;
                        addInboxMessage(playerUuid, "Cancelled buy order " + id + ". Refunded " + refund + " " + currency + ".", ItemStack.EMPTY, refund, currency);
                    }

                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    // --- SNBT SERIALIZATION ---

    public static String makeSimpleItemSnbt(String itemId) {
        // Builds a minimal item tag from a registry ID with a count of 1 and no other data.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", itemId);
        tag.putByte("Count", (byte) 1);
        return tag.toString();
    }

}
