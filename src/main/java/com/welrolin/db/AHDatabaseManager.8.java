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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class AHDatabaseManager {
    private static Connection connection;

    public static final Map<String, String> itemCategoryCache = new ConcurrentHashMap<>();

    /**
     * Settles every ACTIVE auction whose end time is at or before now. Each one is marked SOLD or
     * EXPIRED, items and coins go through inbox messages, and the seller's warehouse slot is
     * reduced and unlocked.
     */
    public static void checkExpiredAuctions() {
        if (!isReady()) {
            return;
        }

        String query = "SELECT id, seller_uuid, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, tab_index, slot_index FROM auctions WHERE status = 'ACTIVE' AND end_time <= ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            // Compared against the server's current time when the call runs, not against a stored
            // clock.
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
                        // Rounds the listed span to whole hours, at least 1. A 90-minute auction
                        // gives 1.5, which rounds to 2; a 20-minute one rounds to 0 and is raised
                        // to 1. If either timestamp is null, the duration falls back to 24.
                        durationHours = Math.max(1, (int) Math.round((endTime.getTime() - startTime.getTime()) / 3600000.0));
                    }
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    ItemStack itemStack = snbtToItem(snbt);
                    // The count stored in the SNBT is overridden, so the quantity column decides
                    // how many items move.
                    itemStack.setCount(qty);

                    // Determine winner
                    UUID winnerUuid = determineAuctionWinner(id);
                    long winningBid = rs.getLong("current_bid");

                    // A sale needs both a resolved winner and a positive bid. Anything else takes
                    // the expiry path and returns the item.
                    if (winnerUuid != null && winningBid > 0) {
                        // Sold!
                        String update = "UPDATE auctions SET status = 'SOLD', current_bidder_uuid = ? WHERE id = ?";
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
                        // The slot is unlocked even when it is already empty. Refill scans skip
                        // locked slots, so a slot left locked would stay out of reach.
                        DatabaseManager.unlockSlot(sellerUuid, tab, slot);
                        // Integer division truncates, so a bid of 1000 over 3 items records 333
                        // each. A quantity of 0 would throw ArithmeticException here.
                        long priceEach = winningBid / qty;
                        recordTransaction(id, winnerUuid, sellerUuid, itemStack, priceEach, currency, qty);

                        if (WelroLinMod.currentServer != null) {
                            ServerPlayer seller = WelroLinMod.currentServer.getPlayerList().getPlayer(sellerUuid);
                            if (seller != null) {
                                AHPackets.sendToast(seller,
                                        Component.translatable("welrolin.toast.auction_sold_title"),
                                        Component.translatable("welrolin.toast.auction_sold_desc", id, winningBid, currency), itemStack);
                                seller.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                            } else {
                                DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, winningBid, currency);
                            }

                            ServerPlayer winner = WelroLinMod.currentServer.getPlayerList().getPlayer(winnerUuid);
                            if (winner != null) {
                                AHPackets.sendToast(winner,
                                        Component.translatable("welrolin.toast.auction_won_title"),
                                        Component.translatable("welrolin.toast.auction_won_desc", itemStack.getHoverName(), qty), itemStack);
                                winner.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                            }
                        } else {
                            // With no server reference the seller's sale is always recorded as
                            // offline, and the winner gets no toast. The inbox entries above still
                            // go out.
                            DatabaseManager.recordOfflineSale(sellerUuid, "Auction House", itemStack.getHoverName().getString(), qty, winningBid, currency);
                        }
                    } else {
                        // Expired without bids
                        String update = "UPDATE auctions SET status = 'EXPIRED' WHERE id = ?";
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

                    // Runs for both outcomes, because the seller's warehouse slot changed in
                    // either case.
                    whApi.syncOpenMenusForPlayer(sellerUuid);
                }
            }
        } catch (SQLException e) {
            // An exception stops the loop. Rows already marked SOLD or EXPIRED keep that status,
            // and later rows wait for the next call.
            e.printStackTrace();
        }

        // This runs even after a failure, so open menus reflect whatever was committed.
        AHPackets.refreshAllOpenAHMenus();
    }

    public static int activeAuctionsCount(UUID sellerUuid) {
        // Returns 0 both when the database is not ready and on error, so callers cannot tell these
        // apart from a seller with no auctions.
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

    /**
     * Moves matching items from the seller's other unlocked warehouse slots into the listing's
     * slot, up to the sold quantity. It then lowers sold_quantity by the amount moved.
     */
    public static void tryRefillListing(String listingId) {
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
                        rs.getInt("quantity");
                        int soldQty = rs.getInt("sold_quantity");
                        int tab = rs.getInt("tab_index");
                        int slot = rs.getInt("slot_index");

                        if (soldQty <= 0) return; // Nothing to refill

                        ItemStack matchItem = snbtToItem(snbt);
                        if (matchItem.isEmpty()) return;

                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        int neededToRefill = soldQty;

                        // Scan inventory of the seller in other warehouse slots
                        int maxTabs = DatabaseManager.getUnlockedTabs(sellerUuid);
                        int maxSlots = ModConfig.get().columns * ModConfig.get().rows;

                        for (int t = 0; t < maxTabs && neededToRefill > 0; t++) {
                            for (int s = 0; s < maxSlots && neededToRefill > 0; s++) {
                                // Without this skip the target slot would count as its own source.
                                if (t == tab && s == slot) continue; // skip target slot
                                if (whApi.isSlotLocked(sellerUuid, t, s)) continue;

                                ItemStack sourceItem = whApi.getItemInSlot(sellerUuid, t, s);
                                if (!sourceItem.isEmpty() && ItemStack.isSameItemSameComponents(sourceItem, matchItem)) {
                                    // Takes only what is still needed. If 10 are needed and the
                                    // slot holds 4, it takes 4 and 6 remain.
                                    int take = Math.min(sourceItem.getCount(), neededToRefill);
                                    sourceItem.shrink(take);
                                    // A drained slot is written as EMPTY rather than as a
                                    // zero-count stack.
                                    DatabaseManager.setItemInSlot(sellerUuid, t, s, sourceItem.isEmpty() ? ItemStack.EMPTY : sourceItem);

                                    // Add to target slot
                                    ItemStack targetItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                                    if (targetItem.isEmpty()) {
                                        // An empty target is rebuilt from the listing's item with
                                        // only the amount taken.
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

                        int finalRefilled = soldQty - neededToRefill;
                        // Nothing is written and no sync happens when no matching items were
                        // found.
                        if (finalRefilled > 0) {
                            // This equals the amount still unrefilled. For example, if 10 were
                            // sold and 6 were pulled from other slots, 4 stay recorded as sold.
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

    private static final Map<UUID, Boolean> announcementsPreferenceCache = new ConcurrentHashMap<>();

    /**
     * Only clears the announcement preference. Names and categories stay cached.
     */
    public static void clearCache(UUID uuid) {
        announcementsPreferenceCache.remove(uuid);
    }

    public static boolean isListingAnnouncementsDisabled(UUID playerUuid) {
        if (!isReady()) return false;
        // A cached false is returned as readily as true. Only a missing entry triggers a query.
        Boolean cached = announcementsPreferenceCache.get(playerUuid);
        if (cached != null) return cached;

        String query = "SELECT listing_announcements_disabled FROM player_preferences WHERE player_uuid = ?";
        try {
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A player without a preferences row counts as not disabled, and that default
                    // is cached.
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
        // On a query error false is returned but not cached, so the next call queries again.
        return false;
    }

    public static void setListingAnnouncementsDisabled(UUID playerUuid, boolean disabled) {
        if (!isReady()) return;
        // REPLACE deletes and reinserts the whole row, so any other column in player_preferences
        // is reset to its default.
        String query = "REPLACE INTO player_preferences (player_uuid, listing_announcements_disabled) VALUES (?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setBoolean(2, disabled);
            ps.executeUpdate();
            // The cache is updated only after the write succeeds.
            announcementsPreferenceCache.put(playerUuid, disabled);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void broadcastOutbidAnnouncement(net.minecraft.server.MinecraftServer server, String bidderName, String prevBidderName, ItemStack stack, long margin, long totalAmount, String currency) {
        // With no server nothing is built or sent.
        if (server == null) return;

        net.minecraft.network.chat.MutableComponent itemHover = stack.getHoverName().copy()
                .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.AQUA)
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_ITEM, new net.minecraft.network.chat.HoverEvent.ItemStackInfo(stack))));

        net.minecraft.network.chat.MutableComponent message = net.minecraft.network.chat.Component.literal("[AH] ")
                .append(bidderName)
                .append(" has outbid ")
                .append(prevBidderName)
                .append(" for ")
                .append(itemHover)
                .append(" by " + margin + " " + currency + ", for a total of " + totalAmount + " " + currency + "!");

        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            // Each online player is looked up once, then served from the preference cache.
            if (!isListingAnnouncementsDisabled(online.getUUID())) {
                online.sendSystemMessage(message);
            }
        }
    }

    public static void reloadCategoryCache() {
        // The map is cleared before the readiness check, so stale assignments are dropped even
        // when the database cannot be read.
        itemCategoryCache.clear();
        if (!isReady()) return;

        String query = "SELECT ca.item_id, c.name FROM category_assignments ca JOIN categories c ON ca.category_id = c.id";
        try (java.sql.Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // If an item id has several assignments, the last row read wins.
                itemCategoryCache.put(rs.getString("item_id"), rs.getString("name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void seedCategories() {
        String[] defaultCats = {"Blocks", "Tools", "Armor", "Weapons", "Resources", "Uncategorized"};
        for (String cat : defaultCats) {
            // Each name runs in its own statement, so one failure does not stop the rest.
            // Conflicting rows are skipped instead of raising an error.
            try (java.sql.PreparedStatement ps = connection.prepareStatement("INSERT OR IGNORE INTO categories (name) VALUES (?)")) {
                ps.setString(1, cat);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getItemCategory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "Uncategorized";
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Database assignments take precedence over the type checks below.
        String cached = itemCategoryCache.get(itemId);
        if (cached != null) return cached;

        net.minecraft.world.item.Item item = stack.getItem();
        // The order matters: weapons, armor and tools are checked before the broad BlockItem test.
        // Results from these checks are not cached.
        if (item instanceof net.minecraft.world.item.SwordItem || item instanceof net.minecraft.world.item.TridentItem || item instanceof net.minecraft.world.item.ProjectileWeaponItem) {
            return "Weapons";
        } else if (item instanceof net.minecraft.world.item.ArmorItem || item instanceof net.minecraft.world.item.ElytraItem) {
            return "Armor";
        } else if (item instanceof net.minecraft.world.item.DiggerItem || item instanceof net.minecraft.world.item.ShearsItem || item instanceof net.minecraft.world.item.FishingRodItem) {
            return "Tools";
        } else if (item instanceof net.minecraft.world.item.BlockItem) {
            return "Blocks";
        }

        String path = itemId.toLowerCase();
        // Substring match on the full namespaced id, so "minecraft:diamond" counts as Resources.
        if (path.contains("ingot") || path.contains("gem") || path.contains("dust") || path.contains("coal") || path.contains("diamond") || path.contains("emerald") || path.contains("scrap") || path.contains("shard") || path.contains("crystal") || path.contains("nugget")) {
            return "Resources";
        }

        return "Uncategorized";
    }

    private static final Map<UUID, String> resolvedNameCache = new ConcurrentHashMap<>();

    public static void savePlayerName(UUID uuid, String name) {
        // Null or empty names are ignored. The memory cache is filled even when the database is
        // not ready.
        if (uuid == null || name == null || name.isEmpty()) return;
        resolvedNameCache.put(uuid, name);
        if (!isReady()) return;
        // An upsert keyed on player_uuid, so a renamed player overwrites the stored name instead
        // of adding a row.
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
        if (uuid == null) return "Server/NPC";
        // The all-zero UUID and UUIDs starting with this prefix always resolve to "Server" without
        // any lookup.
        if (uuid.equals(new UUID(0L, 0L)) || uuid.toString().startsWith("00000000-0000-0000-0000-000000rpgah")) return "Server";

        // Lookup order is the memory cache, then the online player, then the server profile cache,
        // then the stored name, and finally "Player".
        String cached = resolvedNameCache.get(uuid);
        if (cached != null) return cached;

        net.minecraft.server.MinecraftServer server = WelroLinMod.currentServer;
        if (server != null) {
            ServerPlayer online = server.getPlayerList().getPlayer(uuid);
            if (online != null) {
                String name = online.getGameProfile().getName();
                savePlayerName(uuid, name);
                return name;
            }

            try {
                java.util.Optional<com.mojang.authlib.GameProfile> profile = server.getProfileCache().get(uuid);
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

    private static final Object LOG_LOCK = new Object();

    /**
     * Appends one line per call to logs/rpg_auction_house_audit.log, relative to the working
     * directory. On an I/O error it only prints to stderr.
     */
    private static void writeLogToFile(String adminName, String actionDescription) {
        java.io.File logsDir = new java.io.File("logs");
        if (!logsDir.exists()) logsDir.mkdirs();
        java.io.File logFile = new java.io.File(logsDir, "rpg_auction_house_audit.log");
        // Serializes writers within this JVM so lines from concurrent calls do not interleave.
        synchronized (LOG_LOCK) {
            try (java.io.FileWriter fw = new java.io.FileWriter(logFile, true);
                 java.io.BufferedWriter bw = new java.io.BufferedWriter(fw);
                 java.io.PrintWriter out = new java.io.PrintWriter(bw)) {
                // Local server time, with no zone in the line.
                String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                out.println("[" + timestamp + "] [AUDIT] [" + adminName + "]: " + actionDescription);
            } catch (java.io.IOException e) {
                System.err.println("[RPG Auction House] Failed to write audit log to file: " + e.getMessage());
            }
        }
    }
}
