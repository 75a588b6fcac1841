/*
 * Keeps the auction house in one SQLite database under the world folder: fixed-price listings,
 * player buy orders, admin server orders, auctions and their bids, per-player inbox messages, item
 * categories, an audit log, player preferences and a name cache. All members are static and share
 * one connection opened by init. Until that connection exists, isReady is false and most methods
 * return an empty list, zero, false or an error code without querying. Listed and auctioned items
 * stay in a locked slot of the seller's warehouse, reached through the warehouse mod's API, and
 * are taken from that slot as they sell; returned items, payouts, refunds and won lots go into
 * inbox_messages for the player to claim. matchListing and matchBuyOrder pair a listing or buy
 * order with opposite orders, checkExpiredListings and checkExpiredAuctions settle whatever has
 * passed its end time, and items move in and out of the tables as SNBT text through itemToSnbt and
 * snbtToItem.
 */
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
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import com.welrolin.WelroLinMod;
import com.welrolin.network.AHPackets;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import java.nio.file.Files;
import net.minecraft.nbt.TagParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.FileWriter;
import com.google.gson.Gson;
import java.util.HashMap;
import net.minecraft.core.RegistryAccess;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import com.google.gson.GsonBuilder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.BlockItem;
import java.util.Optional;
import com.mojang.authlib.GameProfile;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * There is one database per server process because every member is static. Callers reach the data
 * only through these methods, which read the shared connection field and return plain status
 * values instead of throwing.
 */
public class AHDatabaseManager {

    /**
     * Assigned by init and closed by close. isReady tests it at the top of most methods, so a null
     * or closed connection makes those calls return their empty result.
     */
    private static Connection connection;
    /**
     * The database file itself. It is kept so backupCompleteDatabase can copy it, and stays null
     * until init has got far enough to name the file.
     */
    private static File dbFile;

    /**
     * One shared generator draws the random characters of every new listing, order and auction ID.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * 31 characters: the letters A to Z without I, L and O, and the digits 2 to 9. Six of them
     * after a two-letter prefix give 31^6 = 887,503,681 possible suffixes per prefix.
     */
    private static final char[] ID_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toCharArray();
    // Per-player listing announcement preference cache, cleared on close
    private static final Map<UUID, Boolean> announcementsPreferenceCache = new ConcurrentHashMap<>();

    // --- SLIM DATA MODELS (SQLite DATABASE LAYER ONLY) ---

    public static class Listing {
        /**
         * One row of the listings table. getActiveListings also builds these objects from
         * buy_orders and server_orders rows so that all three can be shown and sorted in one list;
         * in that case id is the order's ID.
         */
        public final String id;
        public final UUID sellerUuid;
        public final boolean anonymous;
        public final String itemSnbt;
        public final int quantity;
        /**
         * Units already sold. quantity minus this is what is still on offer. For buy orders shown
         * through this class it carries filled_quantity instead.
         */
        public final int soldQuantity;
        /**
         * Price per unit in currencyGroup, not for the whole stack.
         */
        public final long priceEach;
        public final String currencyGroup;
        public final Timestamp startTime;
        public final Timestamp endTime;
        /**
         * Holds one of the strings this class writes for listings: ACTIVE, SOLD, EXPIRED or
         * CANCELLED. Most queries select only ACTIVE rows.
         */
        public final String status;
        /**
         * Warehouse tab and slot that hold the listed items while the listing is active. Sales
         * shrink that slot, and ending the listing unlocks it.
         */
        public final int tabIndex;
        public final int slotIndex;
        /**
         * Set after construction by getActiveListings: true for rows built from buy_orders and
         * from BUY server orders, false for real listings.
         */
        public boolean isBuyOrder = false;
        /**
         * True only for rows built from server_orders. Those rows use the nil UUID as seller, a
         * quantity of 9999 and nothing sold.
         */
        public boolean isServerOrder = false;
        /**
         * When true, tryRefillListing moves matching items from the seller's other warehouse slots
         * into the listing slot after sales and lowers soldQuantity by the amount moved.
         */
        public final boolean autoRefill;

        public String sellerName = "Player"; // Resolved from the seller UUID for display

        public Listing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity, int soldQuantity, long priceEach, String currencyGroup, Timestamp startTime, Timestamp endTime, String status, int tabIndex, int slotIndex, boolean autoRefill) {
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
            // The field starts as Player and is replaced here. resolvePlayerName may query the
            // database, so building many listings costs one lookup per uncached seller. Callers
            // may overwrite the result with Anonymous or Server.
            this.sellerName = resolvePlayerName(sellerUuid);
        }

        public ItemStack getItemStack() {
            ItemStack stack = snbtToItem(itemSnbt);
            // The count saved in the SNBT is replaced by the unsold remainder. For example, 64
            // listed with 20 sold gives a stack of 44.
            stack.setCount(quantity - soldQuantity);
            return stack;
        }
    }

    /**
     * One row of the buy_orders table as read by getPlayerActiveBuyOrders. The item is named only
     * by registry ID, so matching and fulfilling compare that ID and ignore components on the
     * offered stack.
     */
    public static class BuyOrder {
        public final String id;
        public final UUID buyerUuid;
        public final String itemId; // Registry ID
        public final int quantity;
        /**
         * Units delivered so far. quantity minus this is the open part, which cancellation refunds
         * at priceEach.
         */
        public final int filledQuantity;
        public final long priceEach;
        public final String currencyGroup;
        public final Timestamp createdAt;
        /**
         * ACTIVE, FILLED or CANCELLED, as written by the methods in this class.
         */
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

    /**
     * One row of the auctions table. Unlike a Listing, the whole quantity is sold as one lot to a
     * single winner, and the stored SNBT carries its own count.
     */
    public static class AuctionListing {
        public final String id;
        public final UUID sellerUuid;
        public final boolean anonymous;
        public final String itemSnbt;
        public final int quantity;
        public final long startPrice;
        public final String currencyGroup;
        /**
         * Total of the standing bid for the whole lot, or 0 with no bid. placeBid takes this
         * amount from the leader when they bid and gives it back when they are outbid.
         */
        public final long currentBid;
        /**
         * Null while nobody has bid. placeBid then uses startPrice as the minimum instead of
         * currentBid plus the increment.
         */
        public final UUID currentBidderUuid;
        public final Timestamp startTime;
        public final Timestamp endTime;
        public final String status;
        public final int tabIndex;
        public final int slotIndex;

        public String sellerName = "Player";
        /**
         * Filled in after construction from the buyout_price column. 0 means the auction has no
         * buyout.
         */
        public long buyoutPrice = 0L;

        public AuctionListing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity, long startPrice, String currencyGroup, long currentBid, UUID currentBidderUuid, Timestamp startTime, Timestamp endTime, String status, int tabIndex, int slotIndex) {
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
            // Resolved on construction like Listing.sellerName. The list methods overwrite it with
            // Anonymous for anonymous auctions.
            this.sellerName = resolvePlayerName(sellerUuid);
        }

        public ItemStack getItemStack() {
            // Returns the count saved in the SNBT, not quantity, unlike Listing.getItemStack.
            return snbtToItem(itemSnbt);
        }

        public long getSecondsRemaining() {
            // The difference in milliseconds is divided down to seconds. For example, an end
            // 90,500 ms away gives 90. An end already past gives 0 rather than a negative value.
            long diff = endTime.getTime() - System.currentTimeMillis();
            return diff <= 0 ? 0 : diff / 1000;
        }
    }

    // Inbox Message model
    public static class InboxMessage {
        /**
         * Row ID in inbox_messages. claimInboxMessage and relistFromInbox address the message by
         * it, together with the player's UUID.
         */
        public final int id;
        public final String messageText;
        // null if no item
        public final String itemSnbt; // SNBT string of reward item (or empty)
        /**
         * Paid into the warehouse on claim when it is above 0 and currencyGroup is not null.
         */
        public final long currencyAmount;
        public final String currencyGroup;
        /**
         * Once true, claim and relist both answer ALREADY_CLAIMED. clearClaimedInboxMessages
         * deletes only claimed rows.
         */
        public final boolean isClaimed;
        public final Timestamp createdAt;

        /**
         * The relist fields are set after construction from the relist_ columns, and their
         * defaults match the column defaults, including 24 hours. A price of 0 makes
         * relistFromInbox treat the message as not relistable.
         */
        public long relistPrice = 0L;
        public String relistCurrency = "";
        public int relistDuration = 24;
        public boolean relistIsAuction = false;

        public InboxMessage(int id, String messageText, String itemSnbt, long currencyAmount, String currencyGroup, boolean isClaimed, Timestamp createdAt) {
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
        // Opens the database at rpg_auction_house/auction_db.db under the world folder. It then
        // creates or extends the tables, seeds the default categories and loads the category
        // cache, in that order because each step needs the one before. Any exception is printed
        // and swallowed. If it happens before the connection is assigned, isReady stays false and
        // most of the class does nothing.
        try {
            DatabaseManager.ensureDriverLoaded(worldPath);

            File dbDir = new File(worldPath.toFile(), "rpg_auction_house");
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }

            // The file name is fixed, so every start on the same world opens the same database.
            dbFile = new File(dbDir, "auction_db.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            connection = DatabaseManager.getSQLiteConnection(url);

            // Schema first, then seeding, then the cache, because the cache reads the tables the
            // first two steps fill.
            createTables();
            seedCategories();
            reloadCategoryCache();

            // Set once the schema is in place. WAL lets reads go on while a write is in progress,
            // NORMAL syncs less often than FULL, and busy_timeout makes a locked database wait up
            // to 5000 ms before a statement fails.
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
        // A driver error while checking the connection counts as not ready, so callers get their
        // empty result instead of an exception.
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public static void close() {
        // The preference cache is cleared even when there is no connection or closing fails. The
        // player name cache and the category cache are left as they are.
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
        // Each CREATE uses IF NOT EXISTS, so this runs on every start against both new and old
        // files. Columns added later come through ALTER TABLE, whose error for an existing column
        // is caught and ignored.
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
                // This runs for new files too, because the CREATE above has no auto_refill column.
                // Existing rows get FALSE, so older listings do not refill.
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
                // Same pattern for buyout_price. Old auctions get 0, which placeBid and
                // buyoutAuction read as no buyout.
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

            // Four relist columns let an expired listing or auction be put up again from the inbox
            // with its old price, currency, duration and kind. Rows from before the columns
            // existed get price 0 and so are not relistable.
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
        // Only PS and AS are accepted as prefixes; anything else, null included, becomes PS. An ID
        // is the prefix plus six characters from ID_CHARS, eight in all, matching the VARCHAR(8)
        // id columns.
        if (prefix == null || (!prefix.equals("PS") && !prefix.equals("AS"))) {
            prefix = "PS";
        }

        int attempts = 0;

        // Keeps drawing until a candidate is free in all four ID-bearing tables, so a listing ID
        // cannot also be a buy order, server order or auction ID. That lets
        // forceCancelListingAdmin and changeListingPriceAdmin search the tables one after another
        // by ID alone.
        while (true) {
            StringBuilder sb = new StringBuilder(8);
            sb.append(prefix);

            for (int i = 0; i < 6; i++) {
                sb.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
            }

            String candidate = sb.toString();
            attempts++;

            // The check comes after counting, so 50 random candidates are looked up before this
            // path is reached. The 51st pass returns the prefix plus the first six upper-case hex
            // digits of the current time in milliseconds, with no lookup.
            if (attempts > 50) {
                return prefix + Long.toHexString(System.currentTimeMillis()).toUpperCase().substring(0, 6);
            }

            // When the database is not ready or the lookup fails, idExists reports false, so the
            // candidate is accepted.
            if (!idExists(candidate)) {
                return candidate;
            }
        }
    }

    private static boolean idExists(String id) {
        if (!isReady()) return false;
        try {
            // One UNION query covers the four tables; any returned row means the ID is taken. The
            // same value is bound four times, once per branch.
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
        // Writes a new ACTIVE listing with nothing sold, then adds an audit line under the
        // seller's real name, even for anonymous listings. Putting the items into the warehouse
        // slot and locking it is up to the caller; relistFromInbox does both before calling.
        // Returns false when not ready or when the insert fails, and then no audit line is
        // written.
        if (!isReady()) return false;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        // 3600L makes the product long, so long durations do not overflow int. For example, 24
        // hours gives 86,400,000 ms after the start time.
        Timestamp endTime = new Timestamp(System.currentTimeMillis() + (durationHours * 3600L * 1000L));

        String query = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill) VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, sellerUuid.toString());
            ps.setBoolean(3, anonymous);
            // Stored as SNBT. With no running server, itemToSnbt returns the empty string and the
            // listing would read back as an empty stack.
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
            // The audit line names the item by registry ID rather than display name, so it stays
            // the same whatever the item is renamed to.
            String itemName = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String action = String.format("Listing Created: %s listed %d x %s for %d %s each (ID: %s)", sellerName, quantity, itemName, priceEach, currencyGroup, id);
            logAudit(sellerName, action);

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean createBuyOrder(String id, UUID buyerUuid, String itemId, int quantity, long priceEach, String currencyGroup) {
        // Inserts an ACTIVE order with nothing filled, and SQLite supplies created_at. No currency
        // is taken here, yet the cancel and reprice paths treat the open part as already paid,
        // refunding quantity left times priceEach.
        if (!isReady()) return false;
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
        // Counts only ACTIVE listings. relistFromInbox adds this to activeAuctionsCount to check
        // the shared listing cap. Returns 0 when not ready or on error.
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
        // Counts a buyer's ACTIVE orders, with the same 0 fallback when not ready or on error.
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
        // Lets only the seller cancel, and only while the listing is ACTIVE. Returns false for
        // another player, any other status, an unknown ID or a database error.
        if (!isReady()) return false;
        String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    if (!seller.equals(playerUuid)) return false;

                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");

                    // The status is written first. updateListingStatus rethrows on failure, so the
                    // slot is not unlocked and nothing is returned unless the listing really left
                    // ACTIVE.
                    updateListingStatus(id, "CANCELLED");

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    // Unlocking lets the player use the slot again once the returned units have
                    // been taken out of it below.
                    whApi.unlockSlot(playerUuid, tab, slot);

                    // Only unsold units come back. For example, 64 listed with 20 sold puts 44 in
                    // the inbox and shrinks the slot by 44, so the units are not kept both in the
                    // warehouse and in the inbox.
                    if (remaining > 0) {
                        ItemStack stack = snbtToItem(snbt);
                        stack.setCount(remaining);
                        addInboxMessage(playerUuid, "Cancelled listing " + id + ". Returned " + stack.getHoverName().getString() + " x" + remaining + " to inbox.", stack, 0, null);
                        ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
                        // The slot is read from the warehouse at this point rather than rebuilt
                        // from SNBT, and the shrink is skipped when the slot is already empty.
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(remaining);
                            whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
                        }
                    }

                    // The audit entry is written only on success, under the resolved name of the
                    // player who cancelled.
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
        // Lets only the buyer cancel, and only while the order is ACTIVE. The open part is
        // refunded to the inbox at the order's price: 10 ordered with 4 filled at 25 each gives 6
        // × 25 = 150. No audit line is written here.
        if (!isReady()) return false;
        String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
                    if (!buyer.equals(playerUuid)) return false;

                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    int qty = rs.getInt("quantity");
                    int filled = rs.getInt("filled_quantity");
                    int remaining = qty - filled;
                    long price = rs.getLong("price_each");
                    String currency = rs.getString("currency_group");

                    String update = "UPDATE buy_orders SET status = 'CANCELLED' WHERE id = ?";
                    try (PreparedStatement psUp = connection.prepareStatement(update)) {
                        psUp.setString(1, id);
                        psUp.executeUpdate();
                    }

                    if (remaining > 0) {
                        // remaining is an int and price a long, so the product is computed in
                        // long.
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
        // Builds a one-item tag from a bare registry ID. Orders that store only an item ID can
        // then be parsed by snbtToItem and shown and categorised like listings.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", itemId);
        tag.putByte("Count", (byte) 1);
        return tag.toString();
    }


    // Query active listings, buy orders and server orders, filtered by category and sorted
    public static List<Listing> getActiveListings(String search, String category, String sortBy, boolean ascending) {
        // Merges three sources into one browse list: ACTIVE player listings, ACTIVE buy orders
        // and, unless the config hides them, ACTIVE server orders. Each row becomes a Listing, is
        // filtered by category, and the whole list is sorted in memory at the end. A failing query
        // is printed and its rows are left out, while the other sources are still returned.
        List<Listing> list = new ArrayList<>();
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
                // Anonymous listings show Anonymous here. sellerUuid is still set on the object.
                l.sellerName = l.anonymous ? "Anonymous" : resolvePlayerName(l.sellerUuid);
                
                // Structured category matching
                if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                    // The category comes from getItemCategory on the parsed stack and is compared
                    // ignoring case. A null or empty category, or All in any case, turns filtering
                    // off.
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
                // buy_orders hold only an item ID, so a one-item tag is built from it to show and
                // categorise the order.
                String snbt = makeSimpleItemSnbt(itemId);
                // Buy orders have no end time, so the end is set 24 hours (86,400,000 ms) after
                // created_at for the time sort. filled_quantity goes into the sold field, so
                // getItemStack shows the open amount.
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
                // Marks the row as an order to sell into rather than a listing to buy from.
                l.isBuyOrder = true;
                // Buy orders are never anonymous, so the buyer's name is always shown.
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

        // restrictServerOrdersFromBrowse hides server orders from this list only; matchListing,
        // matchBuyOrder and fulfillBuyOrder still use them.
        if (!ModConfig.get().restrictServerOrdersFromBrowse) {
            String serverSql = "SELECT id, item_id, type, price, currency_group FROM server_orders WHERE status = 'ACTIVE'";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(serverSql)) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    // The type is compared ignoring case. BUY server orders show as buy orders,
                    // and every other type as an offer to sell.
                    boolean isBuy = type.equalsIgnoreCase("BUY");
                    String itemId = rs.getString("item_id");
                    String snbt = makeSimpleItemSnbt(itemId);
                    // Server orders have no owner or stock. They get the nil UUID, which
                    // resolvePlayerName maps to Server, 9999 units with nothing sold, and a window
                    // from now to 365 days ahead (31,536,000,000 ms, computed in long).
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
                    // Set to Server directly so the nil UUID never reaches a name lookup for
                    // display.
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
        // Returns the seller's own ACTIVE listings, newest first as ordered by SQLite. Unlike
        // getActiveListings there is no category filter and no buy or server orders.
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
                    // The player's own anonymous listings also show Anonymous as seller name.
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
        // Returns one buyer's ACTIVE orders, newest first. The list is empty when not ready or on
        // error.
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

    // Add inbox message
    public static void addInboxMessage(UUID playerUuid, String messageText, ItemStack item,
                                         long currencyAmount, String currencyGroup) {
        // A plain message with no relist data. relistPrice 0 makes relistFromInbox answer
        // NOT_RELISTABLE for it.
        addInboxMessage(playerUuid, messageText, item, currencyAmount, currencyGroup, 0, null, 24, false);
    }

    /**
     * Payouts, refunds, returned items and won lots are delivered through here. item must not be
     * null; callers pass ItemStack.EMPTY for currency-only messages. Errors are printed and not
     * returned, so callers carry on as if the message was written.
     */
    public static void addInboxMessage(UUID playerUuid, String messageText, ItemStack item, 
                                        long currencyAmount, String currencyGroup, 
                                        long relistPrice, String relistCurrency, int relistDuration, boolean relistIsAuction) {
        if (!isReady()) return;
        String query = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, " +
                "currency_group, is_claimed, relist_price, relist_currency, relist_duration, relist_is_auction) VALUES (?, ?, ?, ?, ?, FALSE, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, messageText);
            // An empty stack is stored as SQL NULL rather than the empty string. claimInboxMessage
            // and relistFromInbox treat both as no item.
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
        // Returns all messages of one player, claimed ones included, newest first. The relist
        // fields are copied in after construction.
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
                    // May be null for messages written through the short overload.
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
        // Deletes only claimed messages and returns how many were removed. It returns 0 when not
        // ready or on error.
        if (!isReady()) return 0;
        String query = "DELETE FROM inbox_messages WHERE player_uuid = ? AND is_claimed = TRUE";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            return ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Relist item from inbox
    public static String relistFromInbox(int messageId, ServerPlayer player) {
        // Turns an unclaimed inbox item back into a listing or auction with the settings saved on
        // the message. Checks run before anything changes, in this order: message found, not
        // claimed, relistable, under the listing cap, fee affordable, free slot. Each failure
        // returns its own code. Only after that is the fee spent and the item placed.
        if (!isReady()) return "DATABASE_ERROR";
        // player_uuid in the WHERE clause keeps players away from other players' messages: a
        // foreign ID reads as MESSAGE_NOT_FOUND.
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
        // Relistable means an item, a positive price and a currency. Messages from the short
        // addInboxMessage overload have price 0, so only expiry messages qualify.
        if (itemSnbt == null || itemSnbt.isEmpty() || relistPrice <= 0 || relistCurrency == null || relistCurrency.isEmpty()) return "NOT_RELISTABLE";

        ItemStack stack = snbtToItem(itemSnbt);
        // An SNBT that no longer parses, for example an item that no longer exists, also counts as
        // not relistable.
        if (stack.isEmpty()) return "NOT_RELISTABLE";

        int activeListings = activeListingsCount(player.getUUID());
        int activeAuctions = activeAuctionsCount(player.getUUID());
        // Listings and auctions share one cap. With a cap of 10, a seller with 7 listings and 3
        // auctions is refused.
        if (activeListings + activeAuctions >= ModConfig.get().maxAuctionHouseListings) return "LISTING_CAP";

        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        // Duration is at least one hour. Fee example: 24 hours at 0.5 per hour is ceil(12.0) = 12,
        // and 5 hours at 0.25 is ceil(1.25) = 2.
        int duration = Math.max(1, relistDuration);
        long listingFee = (long) Math.ceil(duration * ModConfig.get().listingFeePerHour);
        // The fee is charged in the currency the item will be listed in.
        long playerBalance = whApi.countCurrency(player.getUUID(), relistCurrency);
        if (playerBalance < listingFee) return "INSUFFICIENT_FEE";

        int unlockedTabs = DatabaseManager.getUnlockedTabs(player.getUUID());
        int totalSlots = ModConfig.get().columns * ModConfig.get().rows;
        int foundTab = -1, foundSlot = -1;
        // Scans tabs in order and takes the first slot that is both empty and unlocked; the outer
        // loop stops once a tab has given one. With 9 columns and 6 rows, each tab has 54 slots.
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

        // Spending the fee is the first change made. A balance that passed the check above can
        // still fail to spend, and that is reported as SPEND_FAILED.
        if (!whApi.spendCurrency(player.getUUID(), relistCurrency, listingFee)) return "SPEND_FAILED";

        // A copy goes into the slot, so the stack object passed on to createListing or
        // createAuction is not the one held by the warehouse.
        whApi.setItemInSlot(player.getUUID(), foundTab, foundSlot, stack.copy());
        String newId = generateUniqueId("PS");
        boolean created;
        if (relistIsAuction) {
            // Auction slots are locked with an AUCTION: prefix before the ID, listing slots with
            // the bare ID. Auction IDs drawn here use the PS prefix as well.
            whApi.lockSlot(player.getUUID(), foundTab, foundSlot, "AUCTION:" + newId);
            created = createAuction(newId, player.getUUID(), false, stack, stack.getCount(), relistPrice, 0, relistCurrency, duration, foundTab, foundSlot);
        } else {
            whApi.lockSlot(player.getUUID(), foundTab, foundSlot, newId);
            created = createListing(newId, player.getUUID(), false, stack, stack.getCount(), relistPrice, relistCurrency, duration, foundTab, foundSlot, false);
        }

        // On failure the steps are undone in reverse order: unlock the slot, empty it, give the
        // fee back.
        if (!created) {
            whApi.unlockSlot(player.getUUID(), foundTab, foundSlot);
            whApi.setItemInSlot(player.getUUID(), foundTab, foundSlot, ItemStack.EMPTY);
            whApi.giveCurrency(player.getUUID(), relistCurrency, listingFee);
            return "DATABASE_ERROR";
        }

        // Mark original message as claimed
        String update = "UPDATE inbox_messages SET is_claimed = TRUE WHERE id = ?";
        // The message is marked claimed only after the listing or auction exists, so a database
        // failure above leaves it claimable.
        try (PreparedStatement ps = connection.prepareStatement(update)) {
            ps.setInt(1, messageId);
            ps.executeUpdate();
        } catch (SQLException e) { e.printStackTrace(); }

        // Only fixed-price listings are matched against buy orders right away; auctions wait for
        // bids.
        if (!relistIsAuction) {
            matchListing(newId);
        }
        // Refreshes the player's open warehouse menus so the newly locked slot shows at once.
        whApi.syncOpenMenusForPlayer(player.getUUID());
        return "SUCCESS";
    }

    // Claim inbox message (deposit items and currency into warehouse)
    public static String claimInboxMessage(int messageId, ServerPlayer player) {
        // Pays out one message into the player's warehouse: the item first, then currency, then
        // the claimed flag. A full warehouse stops the claim before any currency moves, so the
        // message stays unclaimed and can be claimed again later.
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
                // player_uuid in the query means another player's message ID reads as not found.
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
                // depositItemToWarehouse reports no room with -1, and any other result counts as
                // deposited.
                int res = whApi.depositItemToWarehouse(player, stack);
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


    // ---- Processing Loops ----

    public static void checkExpiredListings() {
        // Ends every ACTIVE listing whose end time has passed. Each is marked EXPIRED, its slot is
        // unlocked, and the unsold units move from the slot into an inbox message that keeps the
        // old price, currency and duration for relistFromInbox. Afterwards all open auction house
        // menus are refreshed.
        if (!isReady()) return;
        String query = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND end_time <= ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            // The current time is bound as the cutoff, so listings ending exactly now are
            // included.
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
                    // Original duration in whole hours, rounded and at least 1: a start at 10:00
                    // and an end at 22:00 give 12. Missing timestamps fall back to 24.
                    int durationHours = (startTime != null && endTime != null) ? Math.max(1, (int) Math.round((endTime.getTime() - startTime.getTime()) / (1000.0 * 60.0 * 60.0))) : 24;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    // The status is written before the slot is touched. If it throws, the catch
                    // below ends the whole pass, and the remaining rows are picked up on the next
                    // call.
                    updateListingStatus(id, "EXPIRED");

                    // Unlock warehouse slot
                    DatabaseManager.unlockSlot(sellerUuid, tab, slot);

                    // Example: 64 listed with 20 sold puts 44 in the inbox with relist data and
                    // shrinks the slot by 44, so the units are not left in both places.
                    if (remaining > 0) {
                        ItemStack returnStack = snbtToItem(snbt);
                        returnStack.setCount(remaining);
                        addInboxMessage(sellerUuid, "Your listing " + id + " (" + returnStack.getHoverName().getString() + " x" + remaining + ") expired. Claim it here.", returnStack, 0L, null, priceEach, currencyGroup, durationHours, false);
                        
                        // Subtract returned items from warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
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
                        // A listing that sold out before expiring still gets a note, with no item
                        // and no currency.
                        addInboxMessage(sellerUuid, "Your listing " + id + " expired and was fully sold.", ItemStack.EMPTY, 0L, null);
                    }
                    // Each seller's open warehouse menus are refreshed after their row, so the
                    // shrunk and unlocked slot shows at once.
                    whApi.syncOpenMenusForPlayer(sellerUuid);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Refresh clients with open AH menus
        AHPackets.refreshAllOpenAHMenus();
    }

    private static void updateListingStatus(String id, String status) throws SQLException {
        String query = "UPDATE listings SET status = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, status);
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Failures are printed and passed on, so the caller returns nothing for a listing
            // whose status did not change.
            e.printStackTrace();
            throw e;
        }
    }

    // Matches a listing against server buy orders, then against player buy orders.
    public static void matchListing(String listingId) {
        // Sells an ACTIVE listing's unsold units into standing demand. The highest-priced server
        // BUY order at or above the listing price, if one exists, takes everything left at its own
        // price and ends the listing. Otherwise, player buy orders for the same item and currency
        // at or above the price are filled highest price first, then oldest first, each at the
        // midpoint of the two prices.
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
            // Nothing is matched when every unit is already sold.
            if (remainingSell <= 0) return;

            // Check server buy orders first (they take the whole remaining amount)
            String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'BUY' AND price >= ? AND status = 'ACTIVE' ORDER BY price DESC";
            try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
                // The item is matched by registry ID only, so components such as enchantments or
                // names on the listed stack are not compared.
                psServer.setString(1, BuiltInRegistries.ITEM.getKey(sellStack.getItem()).toString());
                psServer.setLong(2, priceEach);
                try (ResultSet rsServer = psServer.executeQuery()) {
                    if (rsServer.next()) {
                        long serverPrice = rsServer.getLong("price");
                        String serverId = rsServer.getString("id");
                        // Example: 10 left, listed at 5, server buying at 8: the payout is 10 × 8
                        // = 80, at the server's price rather than the listing's.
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
                        // Sold units leave the locked slot. The shrink is skipped when the slot is
                        // already empty.
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(matchQty);
                            DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                        }
                        whApi.unlockSlot(sellerUuid, tabIndex, slotIndex);

                        // A null buyer records the server as the other party.
                        recordTransaction(listingId, null, sellerUuid, sellStack, serverPrice, currencyGroup, matchQty);
                        // The full quantity is passed as sold, because the server order takes
                        // everything that was left. The listing ends first, so an auto-refill
                        // doesn't bring it back into the slot just unlocked.
                        updateListingStatus(listingId, "SOLD");
                        updateListingProgress(listingId, totalQty);
                        // Open menus get the shrunk slot, so closing one doesn't write it back.
                        whApi.syncOpenMenusForPlayer(sellerUuid);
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
                    // Stops when the listing is used up or the orders run out. Each order takes
                    // the smaller of what is left to sell and what it still wants.
                    while (rsBuy.next() && remainingSell > 0) {
                        String buyOrderId = rsBuy.getString("id");
                        UUID buyerUuid = UUID.fromString(rsBuy.getString("buyer_uuid"));
                        int buyQty = rsBuy.getInt("quantity");
                        int filledQty = rsBuy.getInt("filled_quantity");
                        long buyPriceEach = rsBuy.getLong("price_each");

                        int remainingBuy = buyQty - filledQty;
                        int matchQty = Math.min(remainingSell, remainingBuy);

                        // Midpoint price, rounded down by integer division: a seller at 10 and a
                        // buyer at 15 give 12. The seller gets 12 per unit, and the buyer, who had
                        // paid 15, gets 3 per unit back; for 4 units that is 48 and 12.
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
                                // An offline seller gets a sale record through the warehouse mod
                                // instead of a toast, and the same record is made when no server
                                // is running.
                                DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", sellStack.getHoverName().getString(), matchQty, sellerPayout, currencyGroup);
                            }
                            ServerPlayer buyerPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(buyerUuid);
                            if (buyerPlayer != null) {
                                AHPackets.sendToast(buyerPlayer, Component.literal("§aPurchased Item"), Component.translatable("welrolin.toast.purchased_item_desc", sellStack.getHoverName(), matchQty), deliveryStack);
                            }
                        } else {
                            DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", sellStack.getHoverName().getString(), matchQty, sellerPayout, currencyGroup);
                        }

                        // filledQty plus matchQty becomes the order's new fill; reaching its
                        // quantity marks it FILLED.
                        updateBuyOrderProgress(buyOrderId, filledQty + matchQty, buyQty);
                        recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice, currencyGroup, matchQty);

                        // These local counts drive the loop and the final progress write in the
                        // finally block.
                        remainingSell -= matchQty;
                        soldQty += matchQty;
                    }
                }
            } finally {
                // Update listing progress
                // (also when a failure stops the loop after some matches)
                updateListingProgress(listingId, soldQty);
            }
            // Runs only when the player-order path ended without an exception.
            RPGWarehouseMod.getAPI().syncOpenMenusForPlayer(sellerUuid);

        } catch (SQLException e) {
            // On failure, inbox messages and warehouse changes already made for earlier matches
            // stay in place, and so does the listing progress written for them.
            e.printStackTrace();
        }
    }

    // Matches a buy order against server sell orders, then against player listings.
    public static void matchBuyOrder(String buyOrderId) {
        // Fills an ACTIVE buy order from supply, the counterpart of matchListing. The cheapest
        // server SELL order at or below the order's price fills everything left at once.
        // Otherwise, ACTIVE listings in the same currency at or below the price are taken cheapest
        // first, then oldest first, each at the midpoint price.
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
            // Nothing is matched when the order is already fully filled.
            if (remainingBuy <= 0) return;

            // Step A: Check server SELL orders first
            // Query: active server sell orders for this item_id where price <= buyOrder.priceEach
            String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'SELL' AND price <= ? AND status = 'ACTIVE' ORDER BY price ASC";
            try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
                psServer.setString(1, itemId);
                psServer.setLong(2, priceEach);
                try (ResultSet rsServer = psServer.executeQuery()) {
                    if (rsServer.next()) {
                        long serverPrice = rsServer.getLong("price");
                        String serverId = rsServer.getString("id");
                        int matchQty = remainingBuy; // process full amount
                        // The buyer had put up priceEach per unit, so the gap to the server price
                        // comes back: 6 left at 20 each against a server price of 15 refunds 6 × 5
                        // = 30.
                        long refund = matchQty * (priceEach - serverPrice);

                        // Credit buyer with items
                        ItemStack item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)).getDefaultInstance();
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

                        // No listing and no seller are recorded for a server sale.
                        recordTransaction(null, buyerUuid, null, item, serverPrice, currencyGroup, matchQty);
                        // Passing the order's quantity for both arguments sets the full fill and
                        // the FILLED status.
                        updateBuyOrderProgress(buyOrderId, totalQty, totalQty);
                        return;
                    }
                }
            }

            // Step B: Fall back to Auction House Players
            // Query: active listings in the same currency_group where price_each <= buyOrder.priceEach.
            // Listings only store the item as SNBT, so the item id is compared after parsing each row.
            String querySellAll = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, price_each, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND currency_group = ? AND price_each <= ? ORDER BY price_each ASC, start_time ASC";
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

                        // Listings of other items in the same currency and price range are skipped
                        // only at this point, after their SNBT has been parsed.
                        if (!registryId.equals(itemId)) continue;

                        int sellQty = rsSell.getInt("quantity");
                        int soldQty = rsSell.getInt("sold_quantity");
                        long sellPriceEach = rsSell.getLong("price_each");
                        int tabIndex = rsSell.getInt("tab_index");
                        int slotIndex = rsSell.getInt("slot_index");

                        int remainingSell = sellQty - soldQty;
                        // Example: the order wants 5 and a listing has 3 left, so 3 are matched
                        // and 2 stay open for the next listing.
                        int matchQty = Math.min(remainingBuy, remainingSell);

                        // Determine transaction price (average of sell and buy price)
                        long transactionPrice = (sellPriceEach + priceEach) / 2L;
                        long sellerPayout = matchQty * transactionPrice;
                        long buyerRefund = matchQty * (priceEach - transactionPrice);

                        // Subtract items from warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        // Sold units leave the seller's locked slot, and the seller's open menus
                        // are refreshed right after.
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(matchQty);
                            DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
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

                        // Writes the listing's new sold count. That may also refill the listing
                        // from other slots, or mark it SOLD and unlock its slot.
                        updateListingProgress(listingId, soldQty + matchQty);
                        recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice, currencyGroup, matchQty);

                        // The buy order's own fill and status are written once, in the finally
                        // block, from filledQty.
                        remainingBuy -= matchQty;
                        filledQty += matchQty;
                    }
                }
            } finally {
                // This runs even if no listing matched, in which case it rewrites the unchanged filled
                // amount. It also runs when a failure stops the loop after some matches.
                updateBuyOrderProgress(buyOrderId, filledQty, totalQty);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes a listing's sold count, then lets tryRefillListing restore stock from other slots,
     * then reads the row back to set its status: SOLD once sold reaches quantity, otherwise
     * ACTIVE. Reading back matters because a refill lowers sold_quantity.
     */
    private static void updateListingProgress(String listingId, int soldQty) {
        try {
            String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
                ps.setInt(1, soldQty);
                ps.setString(2, listingId);
                ps.executeUpdate();
            }

            // tryRefillListing selects only ACTIVE rows, so a listing already marked SOLD is not
            // refilled here.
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
                        sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                        tabIndex = rs.getInt("tab_index");
                        slotIndex = rs.getInt("slot_index");
                    }
                }
            }

            // Example: 64 listed and 64 sold with no refill gives SOLD and unlocks the slot. If
            // auto-refill pulled 30 units in, sold drops to 34 and the listing stays ACTIVE.
            String status = (finalSold >= total) ? "SOLD" : "ACTIVE";
            String updateStatusQuery = "UPDATE listings SET status = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(updateStatusQuery)) {
                ps.setString(1, status);
                ps.setString(2, listingId);
                ps.executeUpdate();
            }

            if (status.equals("SOLD")) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                whApi.unlockSlot(sellerUuid, tabIndex, slotIndex);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void updateBuyOrderProgress(String buyOrderId, int filledQty, int totalQty) {
        // Sets the fill and the status together: FILLED when the fill reaches the total, otherwise
        // ACTIVE. Errors are only printed.
        String query = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, filledQty);
            ps.setString(2, (filledQty >= totalQty) ? "FILLED" : "ACTIVE");
            ps.setString(3, buyOrderId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void recordTransaction(String listingId, UUID buyerUuid, UUID sellerUuid, ItemStack stack,
            long price, String currencyGroup, int qty) {
        // Appends a sale to the transactions table, which getAveragePrices reads. price is per
        // unit and qty the number of units, so the audit line shows price × qty as the total.
        // listingId, buyer and seller may each be null.
        String query = "INSERT INTO transactions (listing_id, buyer_uuid, seller_uuid, item_snbt, price, currency_group, quantity_sold) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, listingId);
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
            String itemName = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String logMsg = "Trade: " + buyerName + " bought " + qty + " x " + itemName + " from " + sellerName
                    + " for " + (price * qty) + " " + currencyGroup + " (Listing ID: "
                    + (listingId == null ? "N/A" : listingId) + ")";
            // Logged under AHSystem rather than under either party.
            logAudit("AHSystem", logMsg);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // === SERVER ORDERS ===

    public static boolean addServerOrder(String itemId, String type, long price, String currencyGroup,
            String adminName) {
        // Server orders get AS-prefixed IDs and take the column's ACTIVE default. type is stored
        // upper-cased, which the BUY and SELL filters in the matchers and in fulfillBuyOrder
        // compare against.
        if (!isReady())
            return false;
        String id = generateUniqueId("AS");
        String query = "INSERT INTO server_orders (id, item_id, type, price, currency_group, created_by_admin) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, itemId);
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
        // Deactivates every row for the item and type instead of deleting them. type is
        // upper-cased to match addServerOrder. Returns true when at least one row changed.
        if (!isReady())
            return false;
        String query = "UPDATE server_orders SET status = 'INACTIVE' WHERE item_id = ? AND type = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, itemId);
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
        // Empty stacks are stored as the empty string before save is reached, and snbtToItem maps
        // that back to ItemStack.EMPTY.
        if (stack.isEmpty())
            return "";
        // Without a running server there is no registry access to encode components, so the stack
        // is stored as empty.
        if (RPGWarehouseMod.currentServer == null) {
            return "";
        }
        RegistryAccess.Frozen registries = RPGWarehouseMod.currentServer
                .registryAccess();
        // The tag's text form is what the item_snbt columns hold and what snbtToItem parses back.
        return stack.save(registries).toString();
    }

    /**
     * Copies the whole database file into RPG Auction House Backups in the working directory,
     * named after serverTime. Files.copy without options refuses an existing target, so a repeated
     * serverTime returns false.
     */
    public static boolean backupCompleteDatabase(String serverTime) {
        try {
            File backupFolder = new File("RPG Auction House Backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            File backupFile = new File(backupFolder, "Player-AH-Backup-complete-" + serverTime + ".db");
            if (dbFile == null || !dbFile.exists())
                return false;
            // The database runs in WAL mode: recent commits are written back into the main file
            // first, so the copy holds them.
            try (Statement checkpoint = connection.createStatement()) {
                checkpoint.execute("PRAGMA wal_checkpoint(FULL)");
            }
            Files.copy(dbFile.toPath(), backupFile.toPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reverse of itemToSnbt. Null or empty text, no running server and any parse error all give
     * ItemStack.EMPTY, so callers test isEmpty instead of catching exceptions. Parse errors are
     * also printed.
     */
    public static ItemStack snbtToItem(String snbt) {
        if (snbt == null || snbt.isEmpty())
            return ItemStack.EMPTY;
        if (RPGWarehouseMod.currentServer == null) {
            return ItemStack.EMPTY;
        }
        try {
            CompoundTag tag = TagParser.parseTag(snbt);
            RegistryAccess.Frozen registries = RPGWarehouseMod.currentServer
                    .registryAccess();
            // An empty Optional from parse, for a tag that decodes to no item, also becomes EMPTY.
            return ItemStack.parse(registries, tag).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            System.err.println("[RPG Auction House] Failed to parse item SNBT: " + e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Each audit line is written to the log file first, so it is kept even when the database is
     * not ready. The database copy is what getAuditLogs and getPlayerAuditLogs page through.
     */
    public static void logAudit(String adminName, String action) {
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

    public static List<String> getAuditLogs(int page, int pageSize) {
        List<String> logs = new ArrayList<>();
        if (!isReady())
            return logs;

        // Pages are numbered from 1: page 3 with size 10 gives offset 20, so rows 21 to 30, newest
        // first.
        int offset = (page - 1) * pageSize;
        String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, pageSize);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    Timestamp ts = rs.getTimestamp("timestamp");
                    // Every entry is shown with the Admin label, whether it was written by an
                    // admin, a player or AHSystem.
                    String formatted = String.format("[%s] Admin %s: %s", sdf.format(new Date(ts.getTime())),
                            admin, action);
                    logs.add(formatted);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    public static List<String> getPlayerAuditLogs(String playerName, int page, int pageSize) {
        List<String> logs = new ArrayList<>();
        if (!isReady())
            return logs;

        // Matches rows whose action text contains the name, ignoring case, or whose logging name
        // equals it, ignoring case. Paging works as in getAuditLogs.
        int offset = (page - 1) * pageSize;
        String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs WHERE LOWER(action) LIKE ? OR LOWER(admin_name) = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, "%" + playerName.toLowerCase() + "%");
            ps.setString(2, playerName.toLowerCase());
            ps.setInt(3, pageSize);
            ps.setInt(4, offset);
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    Timestamp ts = rs.getTimestamp("timestamp");
                    String formatted = String.format("[%s] Admin %s: %s", sdf.format(new Date(ts.getTime())),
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
        // The UNIQUE name column makes a duplicate insert fail, which returns false without
        // printing. The cache is not reloaded because it holds assignments, and a new category has
        // none.
        String query = "INSERT INTO categories (name) VALUES (?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public static boolean deleteCategory(String name) {
        if (!isReady())
            return false;
        // The cache is reloaded only when a row was removed. The reload joins on categories, so
        // assignments to the deleted name no longer appear in it.
        String query = "DELETE FROM categories WHERE name = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            int affected = ps.executeUpdate();
            boolean res = affected > 0;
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
        // Resolves the category by name, creating it if needed, then sets the item's one category;
        // the upsert on item_id replaces any earlier assignment.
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
            // A second lookup follows the create because createCategory returns no ID. If both
            // lookups fail, -1 remains and the assignment is refused.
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

            String merge = "INSERT INTO category_assignments (item_id, category_id) VALUES (?, ?) ON CONFLICT(item_id) DO UPDATE SET category_id = excluded.category_id";
            try (PreparedStatement ps = connection.prepareStatement(merge)) {
                ps.setString(1, itemId);
                ps.setInt(2, categoryId);
                ps.executeUpdate();
            }
            // Reloaded so getItemCategory sees the new assignment at once.
            reloadCategoryCache();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static List<String> getCategories() {
        List<String> list = new ArrayList<>();
        if (!isReady())
            return list;
        // Names in alphabetical order, for menus and command suggestions.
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

    public static List<String> getServerOrdersList() {
        List<String> list = new ArrayList<>();
        if (!isReady())
            return list;
        // One formatted line per ACTIVE server order.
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

    public static List<String> getActiveServerOrderItems() {
        List<String> list = new ArrayList<>();
        if (!isReady())
            return list;
        // DISTINCT leaves one entry per item even when it has both a BUY and a SELL order.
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

    public static boolean fulfillBuyOrder(ServerPlayer player, String orderId,
            boolean isServerOrder, int tabIndex, int slotIndex, boolean isFromInventory, int requestedQty) {
        // Sells a player's stack straight into a server BUY order or a player buy order. The stack
        // comes from an inventory slot or from an unlocked warehouse slot, and the order must be
        // ACTIVE and ask for the same registry ID. The seller is paid quantity × price through the
        // inbox; for player orders the buyer also gets the items in their inbox and the order's
        // fill advances.
        if (!isReady())
            return false;
        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        ItemStack stack;

        if (isFromInventory) {
            // For inventory sales slotIndex is the player's inventory index and tabIndex is not
            // used.
            stack = player.getInventory().getItem(slotIndex);
        } else {
            stack = whApi.getItemInSlot(player.getUUID(), tabIndex, slotIndex);
        }

        if (stack.isEmpty())
            return false;
        // Locked warehouse slots hold active listings or auctions and cannot be sold from.
        if (!isFromInventory && whApi.isSlotLocked(player.getUUID(), tabIndex, slotIndex))
            return false; // Cannot sell locked slot!

        // Only the registry ID is compared, so components on the stack do not matter.
        String registryId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        long priceEach = 0;
        String currencyGroup = "";
        UUID buyerUuid = null;
        int qtyToFulfill = 0;

        if (isServerOrder) {
            String query = "SELECT item_id, price, currency_group FROM server_orders WHERE id = ? AND type = 'BUY' AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, orderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        player.sendSystemMessage(Component.translatable("welrolin.msg.server_order_inactive"));
                        return false;
                    }
                    String orderItemId = rs.getString("item_id");
                    if (!orderItemId.equals(registryId)) {
                        player.sendSystemMessage(Component.translatable("welrolin.msg.item_mismatch_server"));
                        return false;
                    }
                    priceEach = rs.getLong("price");
                    currencyGroup = rs.getString("currency_group");
                    // Server orders have no quantity limit, so the amount is the smaller of the
                    // stack and the request.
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
                        player.sendSystemMessage(Component.translatable("welrolin.msg.buy_order_inactive"));
                        return false;
                    }
                    String orderItemId = rs.getString("item_id");
                    if (!orderItemId.equals(registryId)) {
                        player.sendSystemMessage(Component.translatable("welrolin.msg.item_mismatch_buy"));
                        return false;
                    }
                    buyerUuid = UUID.fromString(rs.getString("buyer_uuid"));
                    priceEach = rs.getLong("price_each");
                    currencyGroup = rs.getString("currency_group");
                    int quantity = rs.getInt("quantity");
                    int filledQuantity = rs.getInt("filled_quantity");
                    int remaining = quantity - filledQuantity;
                    // Player orders are also capped by their open amount: a stack of 64, 10 open
                    // and a request of 32 give 10.
                    qtyToFulfill = Math.min(Math.min(stack.getCount(), remaining), requestedQty);
                    if (qtyToFulfill <= 0) {
                        player.sendSystemMessage(Component.translatable("welrolin.msg.buy_order_filled_invalid"));
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Computed in long because priceEach is long.
        long sellerPayout = qtyToFulfill * priceEach;

        // 1. Remove item from slot (Deduct quantity)
        if (isFromInventory) {
            // The slot gets a shrunk copy, so the original stack keeps its count for the messages
            // and the transaction record below.
            ItemStack copy = stack.copy();
            copy.shrink(qtyToFulfill);
            player.getInventory().setItem(slotIndex, copy.isEmpty() ? ItemStack.EMPTY : copy);
            // Pushes the changed inventory slot to the player's open menu.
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
        if (isServerOrder) {
            // A server buy records the seller and no buyer or listing.
            recordTransaction(null, null, player.getUUID(), stack, priceEach, currencyGroup, qtyToFulfill);

            // Success messages & feedback (Server Buy)
            player.sendSystemMessage(Component.translatable("welrolin.msg.sold_server_success", qtyToFulfill, stack.getHoverName()));
            AHPackets.sendToast(player,
                    Component.translatable("welrolin.toast.listing_sold_title"),
                    Component.translatable("welrolin.toast.listing_sold_server_desc", stack.getHoverName(), qtyToFulfill),
                    stack);
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            // The buyer receives a copy with exactly the sold count.
            ItemStack deliveryStack = stack.copy();
            deliveryStack.setCount(qtyToFulfill);
            addInboxMessage(buyerUuid,
                    "Buy order " + orderId + " filled: Received " + stack.getHoverName().getString() + " x"
                            + qtyToFulfill + ".",
                    deliveryStack, 0, null);

            try {
                // The order is read again just before the update, and the new fill is added to
                // what is stored now, so a fill written between the two reads is kept.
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
                // Example: 20 ordered, 15 filled and 5 delivered gives 20, which reaches the
                // total, so the order becomes FILLED.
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

            recordTransaction(null, buyerUuid, player.getUUID(), stack, priceEach, currencyGroup, qtyToFulfill);

            // Success messages & feedback (Player Buy)
            player.sendSystemMessage(Component.translatable("welrolin.msg.sold_player_success", qtyToFulfill, stack.getHoverName()));
            AHPackets.sendToast(player,
                    Component.translatable("welrolin.toast.listing_sold_title"),
                    Component.translatable("welrolin.toast.listing_sold_player_desc", stack.getHoverName(), qtyToFulfill),
                    stack);
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 1.0f, 1.0f);

            // Alert Buyer if online
            if (WelroLinMod.currentServer != null) {
                ServerPlayer buyerPlayer = WelroLinMod.currentServer
                        .getPlayerList().getPlayer(buyerUuid);
                if (buyerPlayer != null) {
                    AHPackets.sendToast(buyerPlayer,
                            Component.translatable("welrolin.toast.purchased_item_title"),
                            Component.translatable("welrolin.toast.purchased_item_desc", stack.getHoverName(), qtyToFulfill),
                            deliveryStack);
                    buyerPlayer.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(),
                            SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            }
        }

        return true;
    }

    
    
    public static boolean forceCancelListingAdmin(String id) {
        // Admin cancel by ID, with no owner check. Tables are tried in order: listings, auctions,
        // buy orders, server orders. The first table with a row for the ID decides: a non-ACTIVE
        // row returns false without looking further, while a database error moves on to the next
        // table.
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

                    // As in cancelListing, the status is written first. An error here skips the
                    // slot changes and falls through to the auction lookup.
                    updateListingStatus(id, "CANCELLED");

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(seller, tab, slot);

                    if (remaining > 0) {
                        // item_snbt is read only in this branch, from the result set that is still
                        // open.
                        String itemSnbt = rs.getString("item_snbt");
                        ItemStack returnStack = snbtToItem(itemSnbt);
                        returnStack.setCount(remaining);
                        addInboxMessage(seller, "Admin cancelled listing " + id + ". Returned " + returnStack.getHoverName().getString() + " x" + remaining + " to inbox.", returnStack, 0, null);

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

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(seller, tab, slot);

                    // Return items to seller
                    ItemStack returnStack = snbtToItem(itemSnbt);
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
                        // The open part is refunded at the order's price, as in cancelBuyOrder.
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

    public static boolean forceCompleteListingAdmin(String id) {
        // Admin completion by ID. It tries listings, auctions and buy orders in that order, with
        // the same first-row-decides rule as forceCancelListingAdmin. A listing with units left is
        // sold out to the server at its own price, an auction ends at its best price, and a buy
        // order is filled with newly created items.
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

                    // A listing with nothing left returns true without any change.
                    if (remaining > 0) {
                        // Passes the full quantity as progress, so every unit counts as sold. The
                        // listing ends first, so an auto-refill doesn't bring it back.
                        updateListingStatus(id, "SOLD");
                        updateListingProgress(id, qty);
                        
                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(remaining);
                            whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                        }
                        whApi.unlockSlot(seller, tab, slot);

                        // Example: 30 left at 4 each pays 120 into the seller's inbox.
                        long payout = remaining * priceEach;
                        ItemStack stack = snbtToItem(itemSnbt);
                        addInboxMessage(seller, "Admin force-completed listing " + id + ". Sold remaining " + stack.getHoverName().getString() + " x" + remaining + " to Server for " + payout + " " + currencyGroup + ".", ItemStack.EMPTY, payout, currencyGroup);
                        // Recorded with no buyer, as a sale to the server.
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

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                    if (!currentWHItem.isEmpty()) {
                        currentWHItem.shrink(qty);
                        whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                    }
                    whApi.unlockSlot(seller, tab, slot);

                    ItemStack stack = snbtToItem(itemSnbt);
                    stack.setCount(qty);
                    
                    // The highest bidder, if any, receives the items; the seller is paid the final price either way
                    long finalPrice = currentBid > 0 ? currentBid : (buyoutPrice > 0 ? buyoutPrice : startPrice);
                    UUID buyerUuid = (bidderStr != null && !bidderStr.isEmpty()) ? UUID.fromString(bidderStr) : null;

                    if (buyerUuid != null) {
                        addInboxMessage(buyerUuid, "Auction " + id + " completed! You won " + stack.getHoverName().getString() + " x" + qty + ".", stack.copy(), 0, null);
                    }
                    addInboxMessage(seller, "Admin force-completed auction " + id + ". Sold " + stack.getHoverName().getString() + " x" + qty + " for " + finalPrice + " " + currency + ".", ItemStack.EMPTY, finalPrice, currency);
                    // Per-unit price for the record, at least 1: 50 for 3 units records 16.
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
                    // Written before delivery: passing the quantity for both arguments sets the
                    // full fill and FILLED.
                    updateBuyOrderProgress(id, qty, qty); // Mark complete

                    if (remaining > 0) {
                        // tryParse gives null for malformed IDs. Together with the air check, this
                        // skips delivery and the record for IDs that name no item, while the order
                        // still ends FILLED.
                        ResourceLocation rl = ResourceLocation.tryParse(itemId);
                        Item item = (rl != null ? BuiltInRegistries.ITEM.get(rl) : Items.AIR);
                        if (item != null && item != Items.AIR) {
                            // Delivered items are default stacks of the ID, with the open amount
                            // as count.
                            ItemStack delivery = new ItemStack(item, remaining);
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

    public static boolean changeListingPriceAdmin(String id, long newPriceEach) {
        // Reprices whatever the ID names. It tries listings, auctions, player buy orders, server
        // orders by ID and finally server orders by an item:type key; the first update that
        // changes a row returns true. Only ACTIVE rows are touched.
        if (!isReady()) return false;

        try {
            // 1. Update Listings
            try (PreparedStatement ps = connection.prepareStatement("UPDATE listings SET price_each = ? WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, newPriceEach);
                ps.setString(2, id);
                if (ps.executeUpdate() > 0) return true;
            }

            // 2. Update Auctions
            // A standing bid keeps its amount, since that is what the bidder paid and gets back.
            try (PreparedStatement ps = connection.prepareStatement("UPDATE auctions SET start_price = ? WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, newPriceEach);
                ps.setString(2, id);
                if (ps.executeUpdate() > 0) return true;
            }

            // 3. Update Player Buy Orders
            // The buyer paid the old price for what is still open, so the difference is settled
            // with them: refunded to the inbox, or taken from the warehouse (no change if short).
            try (PreparedStatement ps = connection.prepareStatement("SELECT buyer_uuid, quantity, filled_quantity, price_each, currency_group FROM buy_orders WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
                        String currency = rs.getString("currency_group");
                        // Example: 10 open, old price 5, new 8 gives a difference of 30, spent
                        // from the buyer's warehouse; a failed spend returns false before the
                        // price changes. A new price of 3 gives -20, refunded as 20 to the inbox.
                        long difference = (rs.getInt("quantity") - rs.getInt("filled_quantity")) * (newPriceEach - rs.getLong("price_each"));
                        if (difference > 0 && !RPGWarehouseMod.getAPI().spendCurrency(buyer, currency, difference)) return false;
                        if (difference < 0) addInboxMessage(buyer, "Buy order " + id + " was repriced by an Admin. Refunded " + -difference + " " + currency + ".", ItemStack.EMPTY, -difference, currency);
                    }
                }
            }
            // Also runs when no buy order row was found above; it then changes nothing and the
            // search goes on.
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
            // The key is split at the last colon so namespaced IDs stay whole:
            // minecraft:diamond:buy gives item minecraft:diamond and type BUY. Requiring lastColon
            // > 0 skips keys with no colon or one only at the start.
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

    public static UUID getListingSellerAdmin(String id) {
        // Returns the seller of a listing in any status, or null when not found, not ready or on
        // error. Auctions are not searched.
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

    public static boolean backupPlayerAH(UUID playerUuid, String playerName, String serverTime) {
        // Writes one player's listings, buy orders and inbox messages, in every status, to a
        // pretty-printed JSON file in RPG Auction House Backups. The file name joins player name,
        // UUID and serverTime, and importPlayerAH reads the same layout back.
        try {
            File backupFolder = new File("RPG Auction House Backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }

            File backupFile = new File(backupFolder, playerName + "-" + playerUuid.toString() + "-Player-AH-Backup-" + serverTime + ".json");
            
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
                        // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form that
                        // Timestamp.valueOf parses back on import.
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
            String inboxSql = "SELECT message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at FROM inbox_messages WHERE player_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(inboxSql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("message_text", rs.getString("message_text"));
                        // A null SNBT stays null in the file because serializeNulls is set below,
                        // and the import checks for JSON null.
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

            try (FileWriter writer = new FileWriter(backupFile)) {
                // serializeNulls keeps null fields in the file, so import finds every key it reads
                // with get.
                Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
                gson.toJson(backupJson, writer);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static String importPlayerAH(UUID expectedUuid, File backupFile, boolean force) {
        // Replaces the data of expectedUuid with a backup: it deletes that player's listings, buy
        // orders and inbox messages, then inserts the file's rows, all in one transaction. Rows
        // are always written under expectedUuid. force skips the check that the file's uuid
        // matches, so one player's backup can be loaded onto another. Returns SUCCESS,
        // UUID_MISMATCH or an error text.
        if (!backupFile.exists())
            return "File does not exist.";
        try {
            // Read with the platform's default charset.
            String content = new String(Files.readAllBytes(backupFile.toPath()));
            JsonObject obj = new Gson().fromJson(content, JsonObject.class);
            if (obj == null || !obj.has("uuid"))
                return "Invalid backup JSON structure.";

            UUID fileUuid = UUID.fromString(obj.get("uuid").getAsString());
            if (!force && !fileUuid.equals(expectedUuid)) {
                return "UUID_MISMATCH";
            }

            // Turning autocommit off makes the deletes and inserts one unit; the finally below
            // turns it back on for the rest of the class.
            connection.setAutoCommit(false);
            try {
                // Wipe current data for this player
                try (PreparedStatement ps = connection
                        .prepareStatement("DELETE FROM listings WHERE seller_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection
                        .prepareStatement("DELETE FROM buy_orders WHERE buyer_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection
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
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject itemObj = arr.get(i).getAsJsonObject();
                            // Listing IDs are kept from the file, so an ID now used by another row
                            // breaks the PRIMARY KEY, throws and rolls the whole import back.
                            ps.setString(1, itemObj.get("id").getAsString());
                            ps.setString(2, expectedUuid.toString());
                            ps.setBoolean(3, itemObj.get("anonymous").getAsBoolean());
                            ps.setString(4, itemObj.get("item_snbt").isJsonNull() ? null
                                    : itemObj.get("item_snbt").getAsString());
                            ps.setInt(5, itemObj.get("quantity").getAsInt());
                            ps.setInt(6, itemObj.get("sold_quantity").getAsInt());
                            ps.setLong(7, itemObj.get("price_each").getAsLong());
                            ps.setString(8, itemObj.get("currency_group").getAsString());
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
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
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
                    // Inbox rows get new AUTOINCREMENT IDs, and the relist columns take their
                    // defaults.
                    String insert = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at) "
                            +
                            "VALUES (?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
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
                // Any failure, including a missing or malformed field, undoes the deletes as well,
                // then rethrows to the outer handler, which turns it into the error text.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
            return "SUCCESS";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error reading/applying backup: " + e.getMessage();
        }
    }

    public static Map<String, Map<String, Double>> getAveragePrices() {
        // Average unit price per item ID and currency, from completed sales plus the standing bids
        // of active auctions. Totals are weighted by quantity: transactions add price × qty
        // because their price is per unit, and auctions add the whole bid because it covers the
        // lot.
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
                // The item ID comes from the parsed stack, so rows whose SNBT no longer parses are
                // skipped.
                ItemStack stack = snbtToItem(snbt);
                if (stack.isEmpty())
                    continue;

                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                long price = rs.getLong("price");
                String currency = rs.getString("currency_group");
                int qty = rs.getInt("quantity_sold");

                // Rows with no units are skipped; they would add cost without quantity.
                if (qty <= 0)
                    continue;

                statsMap.computeIfAbsent(itemId, k -> new HashMap<>())
                        .computeIfAbsent(currency, k -> new PriceStats());
                PriceStats stats = statsMap.get(itemId).get(currency);
                // Example: 10 sold at 5 and 2 sold at 8 add 50 + 16 over 12 units, an average of
                // 5.5.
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
                // Continuing the example, an auction of 3 with a bid of 30 adds 30 and 3: 96 / 15
                // = 6.4.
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
                // Guards the division, although the skips above keep every total positive.
                if (stats.totalQty > 0) {
                    innerMap.put(innerEntry.getKey(), stats.totalCost / stats.totalQty);
                }
            }
            map.put(itemId, innerMap);
        }
        return map;
    }

    public static boolean createAuction(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity,
            long startPrice, String currencyGroup, int durationHours, int tabIndex, int slotIndex) {
        // Short form with no buyout price.
        return createAuction(id, sellerUuid, anonymous, stack, quantity, startPrice, 0L, currencyGroup, durationHours,
                tabIndex, slotIndex);
    }

    public static boolean createAuction(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity,
            long startPrice, long buyoutPrice, String currencyGroup, int durationHours, int tabIndex, int slotIndex) {
        if (!isReady())
            return false;
        // The buyout is stored as 0 when the config disallows buyouts, and a negative buyout
        // becomes 0; placeBid and buyoutAuction read 0 as no buyout.
        long effectiveBuyout = ModConfig.get().allowAuctionBuyout
                ? Math.max(0L, buyoutPrice)
                : 0L;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        // Same end-time arithmetic as createListing, in long.
        Timestamp endTime = new Timestamp(System.currentTimeMillis() + (durationHours * 3600L * 1000L));

        // Starts with no bid: current_bid 0 and a NULL bidder, which placeBid reads as use the
        // start price.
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

    public static List<AuctionListing> getActiveAuctions(String search, String category, String sortBy,
            boolean ascending) {
        List<AuctionListing> list = new ArrayList<>();
        // Returns ACTIVE auctions with the same category filter and in-memory sorting as
        // getActiveListings.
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

        if (sortBy != null && !sortBy.isEmpty()) {
            if (sortBy.equalsIgnoreCase("price")) {
                list.sort((a, b) -> {
                    // The price sort uses the standing bid when there is one, else the start
                    // price: a start of 40 with a bid of 90 sorts as 90.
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

    public static List<AuctionListing> getPlayerAuctions(UUID sellerUuid) {
        List<AuctionListing> list = new ArrayList<>();
        // Returns a seller's ACTIVE auctions, newest first.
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

    public static List<AuctionListing> getPlayerActiveBids(UUID bidderUuid) {
        List<AuctionListing> list = new ArrayList<>();
        // Returns ACTIVE auctions the player has bid on at any time, whether or not they still
        // lead, soonest ending first. DISTINCT folds several bids on one auction into one row.
        if (!isReady())
            return list;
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

    /*
     * Static auction operations over one shared connection. Results are reported as status strings
     * rather than exceptions.
     */
    // ==========================================
    // AUCTION & BIDDING METHODS
    // ==========================================

    public static String buyoutAuction(ServerPlayer buyer, String auctionId) {
        // Ends an ACTIVE, unexpired auction at its buyout price for the calling player. Every
        // check returns its code before anything changes. Then funds are taken, another leader is
        // refunded, the auction is marked SOLD, items and payment go to inboxes, and the seller's
        // slot is emptied and unlocked.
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
                if (endTime.getTime() <= System.currentTimeMillis()) return "AUCTION_EXPIRED";

                UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                // A seller cannot buy their own lot.
                if (sellerUuid.equals(buyerUuid)) return "CANNOT_BID_ON_OWN";

                long buyoutPrice = rs.getLong("buyout_price");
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
                    // A buyer who already leads has their bid counted: a buyout of 500 with their
                    // standing bid of 300 costs 200 more. The max with 0 covers a bid above the
                    // buyout.
                    costToPay = Math.max(0, buyoutPrice - currentBid);
                }

                // The balance is checked first to return INSUFFICIENT_FUNDS, and spendCurrency can
                // still fail afterwards.
                if (costToPay > 0) {
                    // Verify and deduct funds
                    long balance = whApi.countCurrency(buyerUuid, currencyGroup);
                    if (balance < costToPay) return "INSUFFICIENT_FUNDS";
                    if (!whApi.spendCurrency(buyerUuid, currencyGroup, costToPay)) return "SPEND_FAILED";
                }

                // Refund previous highest bidder if there was one and it isn't the buyer
                if (currentBidderUuid != null && !currentBidderUuid.equals(buyerUuid) && currentBid > 0) {
                    // Another leader's held bid goes back to their inbox, with a chat note and a
                    // sound if they are online.
                    addInboxMessage(currentBidderUuid, "Auction " + auctionId + " was bought out! Refunded " + currentBid + " " + currencyGroup + ".", ItemStack.EMPTY, currentBid, currencyGroup);
                    if (WelroLinMod.currentServer != null) {
                        ServerPlayer prevPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(currentBidderUuid);
                        if (prevPlayer != null) {
                            prevPlayer.sendSystemMessage(Component.translatable("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
                            prevPlayer.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 1f, 1f);
                        }
                    }
                }

                // Update auction status to SOLD
                String update = "UPDATE auctions SET status = 'SOLD', current_bid = ?, current_bidder_uuid = ? WHERE id = ?";
                // current_bid becomes the buyout price and the buyer becomes the bidder, so the
                // row shows the final sale.
                try (PreparedStatement psUp = connection.prepareStatement(update)) {
                    psUp.setLong(1, buyoutPrice);
                    psUp.setString(2, buyerUuid.toString());
                    psUp.setString(3, auctionId);
                    psUp.executeUpdate();
                }

                // Send item to buyer's inbox
                ItemStack itemStack = snbtToItem(snbt);
                itemStack.setCount(qty);
                // The seller, in the next step, receives the full buyout, including any part the
                // buyer had already paid as a bid.
                addInboxMessage(buyerUuid, "Bought out auction " + auctionId + "! Received " + itemStack.getHoverName().getString() + " x" + qty + ".", itemStack, 0, null);

                // Send funds to seller's inbox
                addInboxMessage(sellerUuid, "Your auction " + auctionId + " was bought out! Received " + buyoutPrice + " " + currencyGroup + ".", ItemStack.EMPTY, buyoutPrice, currencyGroup);

                // Deduct items from seller's warehouse
                ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                if (!currentWHItem.isEmpty()) {
                    currentWHItem.shrink(qty);
                    DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                }
                DatabaseManager.unlockSlot(sellerUuid, tab, slot);
                whApi.syncOpenMenusForPlayer(sellerUuid);

                // Record transaction for stats
                long priceEach = Math.max(1, buyoutPrice / Math.max(1, qty));
                // Per-unit price for statistics, at least 1: 500 for 3 units records 166.
                recordTransaction(auctionId, buyerUuid, sellerUuid, itemStack, priceEach, currencyGroup, qty);

                // Feedback to buyer
                buyer.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 1f, 1f);
                AHPackets.sendToast(buyer, Component.translatable("welrolin.toast.auction_won_title"),
                    Component.translatable("welrolin.toast.auction_won_desc", itemStack.getHoverName(), qty), itemStack);

                // Feedback to seller if online
                if (WelroLinMod.currentServer != null) {
                    ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                    if (seller != null) {
                        AHPackets.sendToast(seller, Component.translatable("welrolin.toast.auction_sold_title"),
                            Component.translatable("welrolin.toast.auction_sold_desc", auctionId, buyoutPrice, currencyGroup), itemStack);
                        seller.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1f, 1f);
                    } else {
                        DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, buyoutPrice, currencyGroup);
                    }
                } else {
                    DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, buyoutPrice, currencyGroup);
                }

                // Audited under the online buyer's scoreboard name.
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
        // Places a bid on an ACTIVE, unexpired auction, taking the full amount from the bidder and
        // returning the previous leader's. Returns SUCCESS, SUCCESS_EXTENDED when anti-snipe moved
        // the end, or a failure code. A bid at or above an enabled buyout becomes buyoutAuction.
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
                // With buyouts allowed and a buyout set, a bid at or over it is handled as a
                // buyout and returns that method's codes.
                if (buyoutPrice > 0 && ModConfig.get().allowAuctionBuyout && amount >= buyoutPrice) {
                    return buyoutAuction(bidder, auctionId);
                }

                String currencyGroup = rs.getString("currency_group");
                long startPrice = rs.getLong("start_price");
                long currentBid = rs.getLong("current_bid");
                String currentBidderStr = rs.getString("current_bidder_uuid");
                UUID currentBidderUuid = (currentBidderStr == null) ? null : UUID.fromString(currentBidderStr);
                String itemSnbt = rs.getString("item_snbt");

                // The current leader cannot raise their own bid.
                if (currentBidderUuid != null && bidderUuid.equals(currentBidderUuid)) return "ALREADY_HIGHEST_BIDDER";

                int increment = ModConfig.get().minBidIncrement;
                // The first bid must reach the start price, later ones the standing bid plus
                // minBidIncrement: 100 with an increment of 5 needs 105.
                long minRequired = (currentBidderUuid == null) ? startPrice : (currentBid + increment);
                if (amount < minRequired) return "BID_TOO_LOW";
                // The whole bid is taken now, not just the raise, and the previous leader gets
                // their whole bid back below, so each auction holds only the current leader's
                // money.
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                long balance = whApi.countCurrency(bidderUuid, currencyGroup);
                if (balance < amount) return "INSUFFICIENT_FUNDS";

                // Deduct currency
                if (!whApi.spendCurrency(bidderUuid, currencyGroup, amount)) {
                    return "SPEND_FAILED";
                }

                // Refund and notify previous highest bidder
                if (currentBidderUuid != null && currentBid > 0) {
                    // The refund goes through the inbox, so it reaches offline players too.
                    addInboxMessage(currentBidderUuid, "You were outbid on auction " + auctionId + ". Refunded " + currentBid + " " + currencyGroup + ".", ItemStack.EMPTY, currentBid, currencyGroup);
                    if (WelroLinMod.currentServer != null) {
                        ServerPlayer prevPlayer = WelroLinMod.currentServer.getPlayerList().getPlayer(currentBidderUuid);
                        if (prevPlayer != null) {
                            prevPlayer.sendSystemMessage(Component.translatable("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
                            prevPlayer.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 1f, 1f);
                        }
                    }
                }

                // Anti-snipe extension check
                Timestamp newEndTime = endTime;
                boolean extended = false;
                // Anti-snipe: a bid with more than 0 and at most windowSeconds left pushes the end
                // out by extendSeconds. With a 60 s window, a 120 s extension and 30 s left, the
                // end moves 120 s later, leaving 150 s.
                if (ModConfig.get().antiSnipeEnabled) {
                    long windowMs = ModConfig.get().antiSnipeWindowSeconds * 1000L;
                    long extendMs = ModConfig.get().antiSnipeExtendSeconds * 1000L;
                    long remainingMs = endTime.getTime() - System.currentTimeMillis();
                    if (remainingMs > 0 && remainingMs <= windowMs) {
                        newEndTime = new Timestamp(endTime.getTime() + extendMs);
                        extended = true;
                    }
                }

                // One UPDATE stores the new leader, the amount and the end time, extended or not.
                String updateQuery = "UPDATE auctions SET current_bid = ?, current_bidder_uuid = ?, end_time = ? WHERE id = ?";
                try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
                    psUp.setLong(1, amount);
                    psUp.setString(2, bidderUuid.toString());
                    psUp.setTimestamp(3, newEndTime);
                    psUp.setString(4, auctionId);
                    psUp.executeUpdate();
                }

                // Each bid is also logged in auction_bids, which cancelAuction counts,
                // getPlayerActiveBids joins and determineAuctionWinner ranks.
                String insertBid = "INSERT INTO auction_bids (auction_id, bidder_uuid, bid_amount) VALUES (?, ?, ?)";
                try (PreparedStatement psBid = connection.prepareStatement(insertBid)) {
                    psBid.setString(1, auctionId);
                    psBid.setString(2, bidderUuid.toString());
                    psBid.setLong(3, amount);
                    psBid.executeUpdate();
                }

                bidder.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1f, 1f);

                // Broadcast global announcement of new bid
                if (currentBidderUuid != null && currentBid > 0 && WelroLinMod.currentServer != null) {
                    // Only an outbid is announced, not a first bid. The margin is the raise, so
                    // 120 over 100 announces 20. Failures here are printed and leave the saved bid
                    // as it is.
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

                return extended ? "SUCCESS_EXTENDED" : "SUCCESS";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }
    }

    private static UUID determineAuctionWinner(String auctionId) {
        // Picks the winner from auction_bids: the highest bid amount; among players who bid
        // exactly that, the one with the most bids on the auction; then the one who reached that
        // amount first. Returns null with no positive bid or on error.
        try {
            // Find Max Bid
            long maxBid = 0;
            String queryMax = "SELECT MAX(bid_amount) FROM auction_bids WHERE auction_id = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryMax)) {
                ps.setString(1, auctionId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) maxBid = rs.getLong(1);
                }
            }

            // MAX over no rows returns SQL NULL, which getLong reads as 0, so an auction without
            // bids gives null.
            if (maxBid <= 0) return null; // no bids

            // Get list of bidders who bid this max amount
            List<UUID> topBidders = new ArrayList<>();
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

    public static boolean cancelAuction(UUID playerUuid, String auctionId) {
        // The seller cancels an ACTIVE auction only if no bid was ever logged for it, so there is
        // no held bid to settle. The whole lot goes back to the inbox and leaves the slot.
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
                                // Any bid at all blocks cancelling, even one that was later outbid
                                // and refunded.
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

    /**
     * Registry ID to category name, from admin assignments. reloadCategoryCache fills it and
     * getItemCategory reads it first, so assignments win over the type-based guess.
     */
    public static final Map<String, String> itemCategoryCache = new ConcurrentHashMap<>();

    public static void checkExpiredAuctions() {
        // Settles every ACTIVE auction past its end time. With a winner from
        // determineAuctionWinner and a positive standing bid, the lot goes to the winner's inbox
        // and the bid to the seller's. Otherwise the auction is EXPIRED and the lot returns to the
        // seller with relist data for another auction. In both cases the lot is taken out of the
        // seller's slot and the slot is unlocked.
        if (!isReady()) {
            return;
        }

        String query = "SELECT id, seller_uuid, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, tab_index, slot_index FROM auctions WHERE status = 'ACTIVE' AND end_time <= ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            try (ResultSet rs = ps.executeQuery()) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                while (rs.next()) {
                    String id = rs.getString("id");
                    UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                    String snbt = rs.getString("item_snbt");
                    int qty = rs.getInt("quantity");
                    long startPrice = rs.getLong("start_price");
                    String currency = rs.getString("currency_group");
                    Timestamp startTime = rs.getTimestamp("start_time");
                    Timestamp endTime = rs.getTimestamp("end_time");
                    int durationHours = 24;
                    if (startTime != null && endTime != null) {
                        // Duration in whole hours, rounded and at least 1: a 48-hour auction
                        // relists as 48.
                        durationHours = Math.max(1, (int) Math.round((endTime.getTime() - startTime.getTime()) / 3600000.0));
                    }
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    ItemStack itemStack = snbtToItem(snbt);
                    itemStack.setCount(qty);

                    // Determine winner
                    UUID winnerUuid = determineAuctionWinner(id);
                    // The seller is paid the stored current_bid, which placeBid took from the
                    // leading bidder.
                    long winningBid = rs.getLong("current_bid");

                    if (winnerUuid != null && winningBid > 0) {
                        // Sold!
                        String update = "UPDATE auctions SET status = 'SOLD', current_bidder_uuid = ? WHERE id = ?";
                        // The winner is written as current_bidder_uuid, so the row names who got
                        // the lot.
                        try (PreparedStatement psUp = connection.prepareStatement(update)) {
                            psUp.setString(1, winnerUuid.toString());
                            psUp.setString(2, id);
                            psUp.executeUpdate();
                        }

                        // Give item to winner inbox
                        addInboxMessage(winnerUuid, "Won auction " + id + "! Received " + itemStack.getHoverName().getString() + " x" + qty + ".", itemStack, 0, null);

                        // Give coins to seller inbox
                        addInboxMessage(sellerUuid, "Your auction " + id + " sold! Received " + winningBid + " " + currency + ".", ItemStack.EMPTY, winningBid, currency);

                        // Clean up seller's item quantity in warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(qty);
                            DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                        }
                        DatabaseManager.unlockSlot(sellerUuid, tab, slot);
                        // Per-unit price for statistics: 100 for 3 units records 33.
                        long priceEach = winningBid / qty;
                        recordTransaction(id, winnerUuid, sellerUuid, itemStack, priceEach, currency, qty);

                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (seller != null) {
                                AHPackets.sendToast(seller,
                                        Component.translatable("welrolin.toast.auction_sold_title"),
                                        Component.translatable("welrolin.toast.auction_sold_desc", id, winningBid, currency), itemStack);
                                seller.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);
                            } else {
                                DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, winningBid, currency);
                            }

                            ServerPlayer winner = WelroLinMod.currentServer.getPlayerList().getPlayer(winnerUuid);
                            if (winner != null) {
                                AHPackets.sendToast(winner,
                                        Component.translatable("welrolin.toast.auction_won_title"),
                                        Component.translatable("welrolin.toast.auction_won_desc", itemStack.getHoverName(), qty), itemStack);
                                winner.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 1.0f, 1.0f);
                            }
                        } else {
                            DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, winningBid, currency);
                        }
                    } else {
                        // Expired without bids
                        String update = "UPDATE auctions SET status = 'EXPIRED' WHERE id = ?";
                        // Marked EXPIRED here. The inbox message below carries startPrice,
                        // currency, duration and the auction flag, so relistFromInbox can auction
                        // the lot again.
                        try (PreparedStatement psUp = connection.prepareStatement(update)) {
                            psUp.setString(1, id);
                            psUp.executeUpdate();
                        }

                        // Return item to seller inbox with the auction's relist details
                        addInboxMessage(sellerUuid, "Your auction " + id + " expired with no bids. Returned " + itemStack.getHoverName().getString() + " x" + qty + ".", itemStack, 0, null, startPrice, currency, durationHours, true);

                        // Clean up seller's item quantity in warehouse
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                        if (!currentWHItem.isEmpty()) {
                            currentWHItem.shrink(qty);
                            DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                        }
                        DatabaseManager.unlockSlot(sellerUuid, tab, slot);

                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (seller != null) {
                                AHPackets.sendToast(seller,
                                        Component.translatable("welrolin.toast.auction_expired_title"),
                                        Component.translatable("welrolin.toast.auction_expired_desc", id), itemStack);
                            }
                        }
                    }

                    // Each seller's open warehouse menus are refreshed after their auction is
                    // settled.
                    whApi.syncOpenMenusForPlayer(sellerUuid);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs after the pass, even after a database error, so open auction house menus drop the
        // ended rows.
        AHPackets.refreshAllOpenAHMenus();
    }

    public static int activeAuctionsCount(UUID sellerUuid) {
        // Counts only ACTIVE auctions, with a 0 fallback like activeListingsCount.
        if (!isReady()) return 0;
        String query = "SELECT COUNT(*) FROM auctions WHERE seller_uuid = ? AND status = 'ACTIVE'";
        try {
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, sellerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void tryRefillListing(String listingId) {
        // Restores an auto-refill listing's stock after sales. It moves matching items from the
        // seller's other unlocked warehouse slots into the listing slot and lowers sold_quantity
        // by what was moved. Items must match in item and components. Only ACTIVE listings are
        // refilled, which is why callers end a listing before writing its final progress.
        if (!isReady()) return;
        try {
            String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, auto_refill FROM listings WHERE id = ? AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, listingId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        boolean autoRefill = rs.getBoolean("auto_refill");
                        if (!autoRefill) return;

                        UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                        String snbt = rs.getString("item_snbt");
                        int soldQty = rs.getInt("sold_quantity");
                        int tab = rs.getInt("tab_index");
                        int slot = rs.getInt("slot_index");

                        // Nothing has been sold, so there is nothing to replace.
                        if (soldQty <= 0) return; // Nothing to refill

                        ItemStack matchItem = snbtToItem(snbt);
                        if (matchItem.isEmpty()) return;

                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        // Aims for exactly the units sold, so a full refill brings the slot back
                        // to the listed quantity.
                        int neededToRefill = soldQty;

                        // Scan inventory of the seller in other warehouse slots
                        int maxTabs = DatabaseManager.getUnlockedTabs(sellerUuid);
                        int maxSlots = ModConfig.get().columns * ModConfig.get().rows;

                        // Slots are scanned tab by tab and slot by slot, skipping the listing's
                        // own slot and locked slots. Example: 20 sold and other slots holding 12
                        // and 30 give takes of 12 then 8, and sold_quantity becomes 0; with only
                        // the 12, it becomes 8.
                        for (int t = 0; t < maxTabs && neededToRefill > 0; t++) {
                            for (int s = 0; s < maxSlots && neededToRefill > 0; s++) {
                                if (t == tab && s == slot) continue; // skip target slot
                                if (whApi.isSlotLocked(sellerUuid, t, s)) continue;

                                ItemStack sourceItem = whApi.getItemInSlot(sellerUuid, t, s);
                                if (!sourceItem.isEmpty() && ItemStack.isSameItemSameComponents(sourceItem, matchItem)) {
                                    int take = Math.min(sourceItem.getCount(), neededToRefill);
                                    sourceItem.shrink(take);
                                    DatabaseManager.setItemInSlot(sellerUuid, t, s, sourceItem.isEmpty() ? ItemStack.EMPTY : sourceItem);

                                    // Add to target slot
                                    ItemStack targetItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                                    // An emptied listing slot is rebuilt from the listing's SNBT
                                    // with the count taken.
                                    if (targetItem.isEmpty()) {
                                        targetItem = matchItem.copy();
                                        targetItem.setCount(take);
                                    } else {
                                        targetItem.grow(take);
                                    }
                                    DatabaseManager.setItemInSlot(sellerUuid, tab, slot, targetItem);
                                    neededToRefill -= take;
                                }
                            }
                        }

                        // sold_quantity is written only when something moved, and the seller's
                        // menus are then refreshed.
                        int finalRefilled = soldQty - neededToRefill;
                        if (finalRefilled > 0) {
                            int updatedSoldQty = soldQty - finalRefilled;
                            String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
                            try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
                                psUp.setInt(1, updatedSoldQty);
                                psUp.setString(2, listingId);
                                psUp.executeUpdate();
                            }
                            whApi.syncOpenMenusForPlayer(sellerUuid);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void clearCache(UUID uuid) {
        // Drops one player's stored preference, so the next lookup reads the database.
        announcementsPreferenceCache.remove(uuid);
    }

    public static boolean isListingAnnouncementsDisabled(UUID playerUuid) {
        // Cached per player after the first read. Players without a row count as enabled, and that
        // false is cached too. Not ready or an error returns false without caching.
        if (!isReady()) return false;
        Boolean cached = announcementsPreferenceCache.get(playerUuid);
        if (cached != null) return cached;

        String query = "SELECT listing_announcements_disabled FROM player_preferences WHERE player_uuid = ?";
        try {
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    boolean disabled = false;
                    if (rs.next()) {
                        disabled = rs.getBoolean("listing_announcements_disabled");
                    }
                    announcementsPreferenceCache.put(playerUuid, disabled);
                    return disabled;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setListingAnnouncementsDisabled(UUID playerUuid, boolean disabled) {
        if (!isReady()) return;
        // REPLACE writes or overwrites the one row per player, and the cache is updated only after
        // the write succeeds.
        String query = "REPLACE INTO player_preferences (player_uuid, listing_announcements_disabled) VALUES (?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setBoolean(2, disabled);
            ps.executeUpdate();
            announcementsPreferenceCache.put(playerUuid, disabled);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void broadcastOutbidAnnouncement(MinecraftServer server, String bidderName, String prevBidderName, ItemStack stack, long margin, long totalAmount, String currency) {
        // Sends an outbid line to every online player who has not turned listing announcements
        // off. The item name is shown in aqua, and hovering it shows the item's tooltip.
        if (server == null) return;

        MutableComponent itemHover = stack.getHoverName().copy()
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ITEM, new HoverEvent.ItemStackInfo(stack))));

        MutableComponent message = Component.literal("[AH] ")
                .append(bidderName)
                .append(" has outbid ")
                .append(prevBidderName)
                .append(" for ")
                .append(itemHover)
                .append(" by " + margin + " " + currency + ", for a total of " + totalAmount + " " + currency + "!");

        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (!isListingAnnouncementsDisabled(online.getUUID())) {
                online.sendSystemMessage(message);
            }
        }
    }

    public static void reloadCategoryCache() {
        // Cleared before the readiness check, so with no database the cache is empty and
        // getItemCategory falls back to its type rules.
        itemCategoryCache.clear();
        if (!isReady()) return;

        // The join keeps only assignments whose category still exists.
        String query = "SELECT ca.item_id, c.name FROM category_assignments ca JOIN categories c ON ca.category_id = c.id";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                itemCategoryCache.put(rs.getString("item_id"), rs.getString("name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void seedCategories() {
        // INSERT OR IGNORE lets this run at every start without duplicates or UNIQUE errors. The
        // six names match what getItemCategory can return.
        String[] defaultCats = {"Blocks", "Tools", "Armor", "Weapons", "Resources", "Uncategorized"};
        for (String cat : defaultCats) {
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR IGNORE INTO categories (name) VALUES (?)")) {
                ps.setString(1, cat);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getItemCategory(ItemStack stack) {
        // Null or empty stacks are Uncategorized.
        if (stack == null || stack.isEmpty()) return "Uncategorized";
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String cached = itemCategoryCache.get(itemId);
        // An admin assignment for the ID wins over the rules below.
        if (cached != null) return cached;

        Item item = stack.getItem();
        // Type checks run in this order and the first match wins, so every BlockItem not assigned
        // by an admin is Blocks.
        if (item instanceof SwordItem || item instanceof TridentItem || item instanceof ProjectileWeaponItem) {
            return "Weapons";
        } else if (item instanceof ArmorItem || item instanceof ElytraItem) {
            return "Armor";
        } else if (item instanceof DiggerItem || item instanceof ShearsItem || item instanceof FishingRodItem) {
            return "Tools";
        } else if (item instanceof BlockItem) {
            return "Blocks";
        }

        // Otherwise the whole ID, namespace included, is searched for resource words:
        // minecraft:iron_ingot contains ingot and is Resources, while minecraft:stick matches none
        // and is Uncategorized.
        String path = itemId.toLowerCase();
        if (path.contains("ingot") || path.contains("gem") || path.contains("dust") || path.contains("coal") || path.contains("diamond") || path.contains("emerald") || path.contains("scrap") || path.contains("shard") || path.contains("crystal") || path.contains("nugget")) {
            return "Resources";
        }

        return "Uncategorized";
    }

    /**
     * UUID to last known name, filled by savePlayerName and by database hits. close does not clear
     * it.
     */
    private static final Map<UUID, String> resolvedNameCache = new ConcurrentHashMap<>();

    public static void savePlayerName(UUID uuid, String name) {
        // Ignores null or empty input. The memory cache is updated even when the database is not
        // ready, and the upsert keeps one row per UUID holding the newest name.
        if (uuid == null || name == null || name.isEmpty()) return;
        resolvedNameCache.put(uuid, name);
        if (!isReady()) return;
        String query = "INSERT INTO player_names (player_uuid, player_name) VALUES (?, ?) ON CONFLICT(player_uuid) DO UPDATE SET player_name = excluded.player_name";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static String resolvePlayerName(UUID uuid) {
        // Looks up a display name in order: fixed labels for null and server UUIDs, the memory
        // cache, the online player, the server's profile cache, the player_names table, and
        // finally Player. Names found online or in the profile cache are saved back through
        // savePlayerName.
        if (uuid == null) return "Server/NPC";
        // The nil UUID used for server orders, and UUIDs that begin with the prefix tested here,
        // read as Server.
        if (uuid.equals(new UUID(0L, 0L)) || uuid.toString().startsWith("00000000-0000-0000-0000-000000a4a4")) return "Server";

        String cached = resolvedNameCache.get(uuid);
        if (cached != null) return cached;

        MinecraftServer server = WelroLinMod.currentServer;
        if (server != null) {
            ServerPlayer online = server.getPlayerList().getPlayer(uuid);
            if (online != null) {
                String name = online.getGameProfile().getName();
                savePlayerName(uuid, name);
                return name;
            }

            try {
                // Failures in the profile cache are ignored, and the lookup goes on to the
                // database.
                Optional<GameProfile> profile = server.getProfileCache().get(uuid);
                if (profile.isPresent()) {
                    String name = profile.get().getName();
                    savePlayerName(uuid, name);
                    return name;
                }
            } catch (Exception ignored) {}
        }

        if (!isReady()) return "Player";
        try {
            try (PreparedStatement ps = connection.prepareStatement("SELECT player_name FROM player_names WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String name = rs.getString("player_name");
                        if (name != null && !name.isEmpty()) {
                            resolvedNameCache.put(uuid, name);
                            return name;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "Player";
    }

    /**
     * Serialises appends to the audit file within this class, so lines written from several
     * threads do not interleave.
     */
    private static final Object LOG_LOCK = new Object();

    private static void writeLogToFile(String adminName, String actionDescription) {
        // The logs folder is relative to the working directory. The file is opened in append mode
        // for each line and closed by try-with-resources. Failures go to stderr and are not
        // rethrown, so logAudit goes on to the database insert.
        File logsDir = new File("logs");
        if (!logsDir.exists()) logsDir.mkdirs();
        File logFile = new File(logsDir, "rpg_auction_house_audit.log");
        synchronized (LOG_LOCK) {
            try (FileWriter fw = new FileWriter(logFile, true);
                 BufferedWriter bw = new BufferedWriter(fw);
                 PrintWriter out = new PrintWriter(bw)) {
                // Local time of the server, which can differ from the SQLite CURRENT_TIMESTAMP
                // stored with the database copy.
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                out.println("[" + timestamp + "] [AUDIT] [" + adminName + "]: " + actionDescription);
            } catch (IOException e) {
                System.err.println("[RPG Auction House] Failed to write audit log to file: " + e.getMessage());
            }
        }
    }
}
