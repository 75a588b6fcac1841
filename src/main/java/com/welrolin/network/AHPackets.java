/*
 * Carries the auction house's client–server traffic. It defines the packet records and their
 * stream codecs, the server handlers for each client request, and the helpers that push fresh
 * state back to clients. Each handler checks its payload, then passes the work to
 * AHDatabaseManager and the RPGWarehouse API, and reports failures with a translated chat message
 * and/or the primed-creeper sound. After a successful trade or admin change, most handlers call
 * refreshAllOpenAHMenus, which resends every list to each player who has an AuctionHouseMenu open,
 * using the filters keepFilters stored on that menu. The shared encode and decode helpers must
 * write and read fields in exactly the same order, and must agree on the full flag.
 */
package com.welrolin.network;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;
import com.rpgwarehouse.storage.platform.Platform;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

public class AHPackets {

    /**
     * Registers the seven server-to-client payload types with their codecs, then installs one
     * receiver per client request type. Each receiver is a lambda that gets the decoded payload
     * and the sending ServerPlayer. These packets can only be decoded or handled after this has
     * run.
     */
    public static void register() {
        Platform.get().registerS2CPayload(SyncBrowsePayload.TYPE, SyncBrowsePayload.CODEC);
        Platform.get().registerS2CPayload(SyncMyListingsPayload.TYPE, SyncMyListingsPayload.CODEC);
        Platform.get().registerS2CPayload(SyncInboxPayload.TYPE, SyncInboxPayload.CODEC);
        Platform.get().registerS2CPayload(SyncServerOrdersPayload.TYPE, SyncServerOrdersPayload.CODEC);
        Platform.get().registerS2CPayload(UpdateAHWarehousePayload.TYPE, UpdateAHWarehousePayload.CODEC);
        Platform.get().registerS2CPayload(ShowToastPayload.TYPE, ShowToastPayload.CODEC);
        Platform.get().registerS2CPayload(SyncAuctionsPayload.TYPE, SyncAuctionsPayload.CODEC);

        // Client -> Server
        Platform.get().registerServerReceiver(FulfillBuyOrderPayload.TYPE, FulfillBuyOrderPayload.CODEC, (payload, player) -> {
            // A zero or negative quantity is refused with the failure sound before anything
            // reaches the database. fulfillBuyOrder gets the order id, whether it is a server
            // order, the tab and slot, the inventory flag and the quantity. Its boolean result
            // chooses between refreshing every open auction menu and playing the failure sound.
            if (payload.qty() <= 0) {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            if (AHDatabaseManager.fulfillBuyOrder(player, payload.orderId(), payload.isServerOrder(), payload.tab(), payload.slot(), payload.isFromInventory(), payload.qty())) {
                refreshAllOpenAHMenus();
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(CreateListingPayload.TYPE, CreateListingPayload.CODEC, (payload, player) -> {
            // When the database is not ready the request is dropped silently, with no message or
            // sound, so the client sees nothing happen.
            if (!AHDatabaseManager.isReady()) return;
            // Price and duration must both be positive. A duration of zero would also give a zero
            // fee below, so it is stopped here with the failure sound and no message.
            if (payload.price() <= 0 || payload.duration() <= 0) {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            // Stores the seller's current profile name under their UUID. This runs before the
            // slot, cap and fee checks, so the name is saved even when the listing is later
            // refused.
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName());

            IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
            // payload.slot() is a warehouse slot index unless isFromInventory is set. In that case
            // it is a player-inventory index, and targetSlot is replaced by the warehouse slot the
            // item is moved into, so the code after the if block works on a warehouse slot on both
            // paths.
            int targetSlot = payload.slot();
            if (payload.isFromInventory()) {
                // The search covers every slot of the chosen tab, columns times rows from config.
                // With 9 columns and 6 rows it checks slots 0 to 53 and takes the lowest-numbered
                // empty one.
                int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                int firstEmpty = -1;
                for (int s = 0; s < totalWarehouseSlots; s++) {
                    if (whApi.getItemInSlot(player.getUUID(), payload.tab(), s).isEmpty()) {
                        firstEmpty = s;
                        break;
                    }
                }
                // -1 means the loop found no empty slot. The request stops before the inventory is
                // touched.
                if (firstEmpty == -1) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.warehouse_full"));
                    player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }
                // Here payload.slot() is read as a player-inventory index, not a warehouse slot.
                ItemStack invStack = player.getInventory().getItem(payload.slot());
                if (invStack.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.inventory_empty"));
                    player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }
                // A copy goes into the warehouse, so the warehouse does not share the stack object
                // that sat in the inventory. The inventory slot is then cleared, and from here the
                // item exists only in the warehouse slot.
                whApi.setItemInSlot(player.getUUID(), payload.tab(), firstEmpty, invStack.copy());
                player.getInventory().setItem(payload.slot(), ItemStack.EMPTY);
                targetSlot = firstEmpty;
            }

            // The stack is read back from the warehouse, so both paths list exactly what the
            // warehouse holds. A locked slot already has an id attached through lockSlot, as done
            // below for new listings and auctions, so it cannot back a second one.
            ItemStack stack = whApi.getItemInSlot(player.getUUID(), payload.tab(), targetSlot);
            if (stack.isEmpty() || whApi.isSlotLocked(player.getUUID(), payload.tab(), targetSlot)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.slot_empty_locked"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // Fixed-price listings and auctions count against one shared cap. With
            // maxAuctionHouseListings at 10, a player with 7 listings and 3 auctions has 10 and is
            // refused, while 7 plus 2 may list one more.
            int activeListings = AHDatabaseManager.activeListingsCount(player.getUUID());
            int activeAuctions = AHDatabaseManager.activeAuctionsCount(player.getUUID());
            int maxAHListings = ModConfig.get().maxAuctionHouseListings;
            if (activeListings + activeAuctions >= maxAHListings) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.listing_cap"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // The fee is duration times the configured per-hour rate, rounded up to a whole
            // amount. With a rate of 0.25, a 5-period listing costs ceil(1.25) = 2, and 24 periods
            // cost exactly 6.
            long listingFee = (long) Math.ceil(payload.duration() * ModConfig.get().listingFeePerHour);
            // The balance is checked first so the player gets the fee-specific message with the
            // amount and currency. spendCurrency can still return false, and that case gets its
            // own message just below.
            long balance = whApi.countCurrency(player.getUUID(), payload.currency());
            if (balance < listingFee) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_fee", listingFee, payload.currency()));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            // Spend listing fee
            if (!whApi.spendCurrency(player.getUUID(), payload.currency(), listingFee)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.spend_fee_fail"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // Successfully charged, Lock Slot in RPGWarehouse
            String listingId = AHDatabaseManager.generateUniqueId("PS");
            // The slot is locked under the new listing id before the database row is written. If
            // createListing fails, the branch below unlocks it and returns the fee.
            whApi.lockSlot(player.getUUID(), payload.tab(), targetSlot, listingId);

            // Create listing
            boolean finalAnonymous = payload.anonymous() && ModConfig.get().allowAnonymousAuctions;
            // The whole stack in the slot is listed: the quantity passed is stack.getCount(), not
            // a client-chosen amount.
            if (AHDatabaseManager.createListing(listingId, player.getUUID(), finalAnonymous, stack, stack.getCount(), payload.price(), payload.currency(), payload.duration(), payload.tab(), targetSlot, payload.autoRefill())) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.list_success", stack.getHoverName(), payload.price(), payload.currency()));
                player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                // An anonymous request only takes effect when the config allows anonymous
                // auctions. When it does, the chat announcement names a fixed "A seller" instead
                // of the player's display name.
                Component senderComponent = finalAnonymous ? Component.literal("A seller") : player.getDisplayName();
                broadcastListingAnnouncement(player.getServer(), senderComponent, stack, payload.price(), payload.currency(), "sell");
                // matchListing runs after the announcement and before the refresh, so the lists
                // sent to open menus reflect whatever the match step changed in the database.
                AHDatabaseManager.matchListing(listingId);
                refreshAllOpenAHMenus();
            } else {
                // Rollback on error
                whApi.unlockSlot(player.getUUID(), payload.tab(), targetSlot);
                // The slot lock is undone and the exact fee charged above is returned to the same
                // currency. The stack stays in the warehouse slot it now occupies.
                whApi.giveCurrency(player.getUUID(), payload.currency(), listingFee);
                player.sendSystemMessage(Component.translatable("welrolin.msg.db_error_listing"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(CreateBuyOrderPayload.TYPE, CreateBuyOrderPayload.CODEC, (payload, player) -> {
            // Buy orders follow the same ready check as listings, but they have no slot or fee and
            // no anonymous option.
            if (!AHDatabaseManager.isReady()) return;
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName());

            int activeBuy = AHDatabaseManager.activeBuyOrdersCount(player.getUUID());
            // Each player may hold at most 5 active buy orders. This limit is a literal here, not
            // a config value, and it is checked before the quantity and price are validated.
            if (activeBuy >= 5) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.buy_order_cap"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // A zero or negative quantity or price is refused with only the failure sound, and no
            // chat message.
            if (payload.quantity() <= 0 || payload.price() <= 0) {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            long totalCost;
            try {
                // The total is computed in long with overflow detection. For example, 64 items at
                // 10 each cost 640. A product beyond Long.MAX_VALUE throws ArithmeticException,
                // which is turned into the failure sound.
                totalCost = Math.multiplyExact((long) payload.quantity(), payload.price());
            } catch (ArithmeticException e) {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
            long balance = whApi.countCurrency(player.getUUID(), payload.currency());
            if (balance < totalCost) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_buy", totalCost, payload.currency()));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // The full cost of the order is taken when the order is placed, before the database
            // row exists. The else branch further down returns it if createBuyOrder fails.
            if (!whApi.spendCurrency(player.getUUID(), payload.currency(), totalCost)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.spend_buy_fail"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // Create purchase order
            String orderId = AHDatabaseManager.generateUniqueId("PO");
            if (AHDatabaseManager.createBuyOrder(orderId, player.getUUID(), payload.itemId(), payload.quantity(), payload.price(), payload.currency())) {
                // A stack of the requested item is built only for its display name and the
                // announcement. BuiltInRegistries.ITEM is a defaulted registry, so an unknown id
                // resolves to air, which gives an empty stack. broadcastListingAnnouncement then
                // returns without sending anything.
                ItemStack dummy = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(payload.itemId())));
                player.sendSystemMessage(Component.translatable("welrolin.msg.buy_order_success", payload.quantity(), dummy.getHoverName(), payload.price(), payload.currency()));
                player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                // Buy-order announcements always use the player's display name, because this
                // payload carries no anonymous flag.
                broadcastListingAnnouncement(player.getServer(), player.getDisplayName(), dummy, payload.price(), payload.currency(), "buy");
                // Matching runs before the refresh, so any fills it makes show up in the lists
                // sent to open menus.
                AHDatabaseManager.matchBuyOrder(orderId);
                refreshAllOpenAHMenus();
            } else {
                // Returns the whole totalCost that was spent above, because the order row was
                // never created.
                whApi.giveCurrency(player.getUUID(), payload.currency(), totalCost);
                player.sendSystemMessage(Component.translatable("welrolin.msg.db_error_buy"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(CancelListingPayload.TYPE, CancelListingPayload.CODEC, (payload, player) -> {
            // Passes the listing id and the caller's UUID to cancelListing. Its boolean result
            // alone decides between a global refresh and the failure sound.
            if (AHDatabaseManager.cancelListing(payload.listingId(), player.getUUID())) {
                refreshAllOpenAHMenus();
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(CancelBuyOrderPayload.TYPE, CancelBuyOrderPayload.CODEC, (payload, player) -> {
            // Same pattern as listing cancellation: order id first, then the caller's UUID.
            if (AHDatabaseManager.cancelBuyOrder(payload.orderId(), player.getUUID())) {
                refreshAllOpenAHMenus();
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(ClaimInboxPayload.TYPE, ClaimInboxPayload.CODEC, (payload, player) -> {
            // claimInboxMessage returns a status string, and only "SUCCESS" counts. On success
            // only this player's inbox is resent, not the other lists or other players' menus.
            String result = AHDatabaseManager.claimInboxMessage(payload.messageId(), player);
            if ("SUCCESS".equals(result)) {
                sendInbox(player);
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(ClaimAllInboxPayload.TYPE, ClaimAllInboxPayload.CODEC, (payload, player) -> {
            // Claims each unclaimed message one at a time with the same call the single-claim
            // handler uses, and resends the inbox once at the end.
            List<AHDatabaseManager.InboxMessage> messages = AHDatabaseManager.getInboxMessages(player.getUUID());
            boolean anySuccess = false;
            for (AHDatabaseManager.InboxMessage msg : messages) {
                // Messages already marked claimed are skipped, so they do not produce failing
                // claim attempts.
                if (!msg.isClaimed) {
                    String result = AHDatabaseManager.claimInboxMessage(msg.id, player);
                    if ("SUCCESS".equals(result)) {
                        anySuccess = true;
                    }
                }
            }
            // One success is enough to count the whole action as done. For example, with 3
            // unclaimed messages of which 2 succeed, the inbox is resent and the third failure
            // plays no sound. An empty inbox, or one where every claim fails, plays the failure
            // sound.
            if (anySuccess) {
                sendInbox(player);
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(ClearClaimedInboxPayload.TYPE, ClearClaimedInboxPayload.CODEC, (payload, player) -> {
            int deleted = AHDatabaseManager.clearClaimedInboxMessages(player.getUUID());
            // The confirmation with the deleted count, and its click sound, appear only when at
            // least one message was removed.
            if (deleted > 0) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.cleared_claimed", deleted));
                player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            // The inbox is resent even when nothing was deleted, so the client's list always
            // matches the database after this request.
            sendInbox(player);
        });

        Platform.get().registerServerReceiver(RelistInboxPayload.TYPE, RelistInboxPayload.CODEC, (payload, player) -> {
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName());
            // relistFromInbox returns a status string. "SUCCESS" refreshes every open menu, which
            // includes this player's inbox when their auction menu is open.
            String result = AHDatabaseManager.relistFromInbox(payload.messageId(), player);
            if ("SUCCESS".equals(result)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.relist_success"));
                player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                refreshAllOpenAHMenus();
            } else {
                // Three failure codes are mapped to chat messages. Any other non-success string
                // gets only the failure sound. On every failure the inbox is resent so the
                // client's view of that message stays current.
                if ("WAREHOUSE_FULL".equals(result)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.warehouse_full"));
                } else if ("LISTING_CAP".equals(result)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.listing_cap"));
                } else if ("INSUFFICIENT_FEE".equals(result)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.relist_no_funds"));
                }
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                sendInbox(player);
            }
        });

        Platform.get().registerServerReceiver(CreateAuctionPayload.TYPE, CreateAuctionPayload.CODEC, (payload, player) -> {
            if (!AHDatabaseManager.isReady()) return;
            // The start price and duration must be positive. A buyout price of zero passes, and
            // only a negative one is refused.
            if (payload.startPrice() <= 0 || payload.buyoutPrice() < 0 || payload.duration() <= 0) {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName());

            IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
            // Moves an inventory item into the first empty warehouse slot of the tab in the same
            // way as the listing handler, and shares its refusals for a full tab or an empty
            // inventory slot.
            int targetSlot = payload.slot();
            if (payload.isFromInventory()) {
                int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                int firstEmpty = -1;
                for (int s = 0; s < totalWarehouseSlots; s++) {
                    if (whApi.getItemInSlot(player.getUUID(), payload.tab(), s).isEmpty()) {
                        firstEmpty = s;
                        break;
                    }
                }
                if (firstEmpty == -1) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.warehouse_full"));
                    player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }
                ItemStack invStack = player.getInventory().getItem(payload.slot());
                if (invStack.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.inventory_empty"));
                    player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }
                whApi.setItemInSlot(player.getUUID(), payload.tab(), firstEmpty, invStack.copy());
                player.getInventory().setItem(payload.slot(), ItemStack.EMPTY);
                targetSlot = firstEmpty;
            }

            // Both paths end on a warehouse slot, which must hold a stack and must not be locked.
            ItemStack stack = whApi.getItemInSlot(player.getUUID(), payload.tab(), targetSlot);
            if (stack.isEmpty() || whApi.isSlotLocked(player.getUUID(), payload.tab(), targetSlot)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.slot_empty_locked"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // Auctions use the same combined cap as fixed-price listings, so a new auction counts
            // against listings too.
            int activeListings = AHDatabaseManager.activeListingsCount(player.getUUID());
            int activeAuctions = AHDatabaseManager.activeAuctionsCount(player.getUUID());
            int maxAHListings = ModConfig.get().maxAuctionHouseListings;
            if (activeListings + activeAuctions >= maxAHListings) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.listing_cap"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // The fee uses the same rounded-up formula as fixed-price listings.
            long listingFee = (long) Math.ceil(payload.duration() * ModConfig.get().listingFeePerHour);
            long balance = whApi.countCurrency(player.getUUID(), payload.currency());
            if (balance < listingFee) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_fee", listingFee, payload.currency()));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            if (!whApi.spendCurrency(player.getUUID(), payload.currency(), listingFee)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.spend_fee_fail"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            // Create auction
            String auctionId = AHDatabaseManager.generateUniqueId("PA");
            // The slot is locked under the auction id before the database row is written, so the
            // failure branch below can unlock it.
            whApi.lockSlot(player.getUUID(), payload.tab(), targetSlot, auctionId);

            boolean finalAnonymous = payload.anonymous() && ModConfig.get().allowAnonymousAuctions;
            // Unlike listings, auctions carry a buyout price and no auto-refill flag. The whole
            // stack count is auctioned.
            boolean success = AHDatabaseManager.createAuction(auctionId, player.getUUID(), finalAnonymous, stack, stack.getCount(),
                    payload.startPrice(), payload.buyoutPrice(), payload.currency(), payload.duration(), payload.tab(), targetSlot);

            if (success) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.auction_started", stack.getHoverName(), payload.startPrice(), payload.currency()));
                player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                Component senderComponent = finalAnonymous ? Component.literal("A seller") : player.getDisplayName();
                // The announcement gives the start price. There is no match step here, unlike
                // listings and buy orders.
                broadcastListingAnnouncement(player.getServer(), senderComponent, stack, payload.startPrice(), payload.currency(), "auction");
                refreshAllOpenAHMenus();
            } else {
                // Rollback mirrors the listing handler: the slot is unlocked and the fee refunded.
                whApi.unlockSlot(player.getUUID(), payload.tab(), targetSlot);
                whApi.giveCurrency(player.getUUID(), payload.currency(), listingFee);
                player.sendSystemMessage(Component.translatable("welrolin.msg.db_error_auction"));
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(PlaceBidPayload.TYPE, PlaceBidPayload.CODEC, (payload, player) -> {
            // Non-positive bids are refused before the database is called.
            if (payload.bidAmount() <= 0) {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName());
            String bidResult = AHDatabaseManager.placeBid(player, payload.auctionId(), payload.bidAmount());
            // Three strings count as success. Plain "SUCCESS" sends no chat message,
            // "SUCCESS_EXTENDED" reports the configured anti-snipe extension in seconds, and
            // "BUYOUT_SUCCESS" reports the auction id. Every other result gets only the failure
            // sound.
            if ("SUCCESS".equals(bidResult) || "SUCCESS_EXTENDED".equals(bidResult) || "BUYOUT_SUCCESS".equals(bidResult)) {
                if ("SUCCESS_EXTENDED".equals(bidResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.bid_extended", ModConfig.get().antiSnipeExtendSeconds));
                } else if ("BUYOUT_SUCCESS".equals(bidResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.buyout_success", payload.auctionId()));
                }
                refreshAllOpenAHMenus();
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(BuyoutAuctionPayload.TYPE, BuyoutAuctionPayload.CODEC, (payload, player) -> {
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getGameProfile().getName());
            // buyoutAuction returns a status string. Only "BUYOUT_SUCCESS" refreshes the open
            // menus.
            String buyoutResult = AHDatabaseManager.buyoutAuction(player, payload.auctionId());
            if ("BUYOUT_SUCCESS".equals(buyoutResult)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.buyout_success", payload.auctionId()));
                refreshAllOpenAHMenus();
            } else {
                // Insufficient funds and bidding on one's own auction get their own messages.
                // Other failure codes get only the sound.
                if ("INSUFFICIENT_FUNDS".equals(buyoutResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_buyout"));
                } else if ("CANNOT_BID_ON_OWN".equals(buyoutResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.cannot_bid_own"));
                }
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        Platform.get().registerServerReceiver(CancelAuctionPayload.TYPE, CancelAuctionPayload.CODEC, (payload, player) -> {
            // cancelAuction takes the player's UUID first and the auction id second, the reverse
            // of cancelListing and cancelBuyOrder.
            if (AHDatabaseManager.cancelAuction(player.getUUID(), payload.auctionId())) {
                refreshAllOpenAHMenus();
            } else {
                player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });

        // Browse/Filter Requests
        Platform.get().registerServerReceiver(RequestBrowsePayload.TYPE, RequestBrowsePayload.CODEC, (payload, player) -> {
            // The filters are stored on the open menu before the list is sent, so later refreshes
            // rebuild this list the same way. Browse and auction requests write the same four menu
            // fields, so whichever came last sets the filters for both lists in
            // refreshAllOpenAHMenus.
            keepFilters(player, payload.search(), payload.category(), payload.sortBy(), payload.ascending());
            sendBrowse(player, payload.search(), payload.category(), payload.sortBy(), payload.ascending());
        });

        Platform.get().registerServerReceiver(RequestMyListingsPayload.TYPE, RequestMyListingsPayload.CODEC, (payload, player) -> {
            // Sends the player's listings, buy orders, auctions and bids, straight from the
            // database.
            sendMyListings(player);
        });

        Platform.get().registerServerReceiver(RequestInboxPayload.TYPE, RequestInboxPayload.CODEC, (payload, player) -> {
            // Sends the current inbox with no side effects.
            sendInbox(player);
        });

        Platform.get().registerServerReceiver(RequestAuctionsPayload.TYPE, RequestAuctionsPayload.CODEC, (payload, player) -> {
            // Stores the auction filters in the same menu fields that browse requests use.
            keepFilters(player, payload.search(), payload.category(), payload.sortBy(), payload.ascending());
            sendAuctions(player, payload.search(), payload.category(), payload.sortBy(), payload.ascending());
        });

        Platform.get().registerServerReceiver(AdminCreateServerOrderPayload.TYPE, AdminCreateServerOrderPayload.CODEC, (payload, player) -> {
            // Requires permission level 2. Players below it are ignored with no message or sound.
            if (player.hasPermissions(2)) {
                // The flag is stored as the string "BUY" or "SELL". The same word appears in the
                // audit line and the chat confirmation.
                String type = payload.isBuyOrder() ? "BUY" : "SELL";
                String adminName = player.getGameProfile().getName();
                if (AHDatabaseManager.addServerOrder(payload.itemId(), type, payload.price(), payload.currency(), adminName)) {
                    // The audit entry is written only after addServerOrder reports success, and it
                    // records the admin's profile name.
                    AHDatabaseManager.logAudit(adminName, "Created Server " + type + " Order for " + payload.itemId() + " at " + payload.price() + " " + payload.currency());
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_server_order_created", type, payload.itemId(), payload.price(), payload.currency()));
                    player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    refreshAllOpenAHMenus();
                } else {
                    player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        });

        Platform.get().registerServerReceiver(AdminRemoveServerOrderPayload.TYPE, AdminRemoveServerOrderPayload.CODEC, (payload, player) -> {
            // This one payload type carries three kinds of request. Text starting with "ACTION|"
            // goes to handleAdminAction, text with a colon after its first character removes a
            // server order, and anything else is treated as a listing or order id.
            if (player.hasPermissions(2)) {
                String raw = payload.orderId();
                if (raw.startsWith("ACTION|")) {
                    handleAdminAction(player, raw);
                    return;
                }
                String adminName = player.getGameProfile().getName();
                // Raw server order format is "itemId:type"
                int lastColon = raw.lastIndexOf(':');
                // The split happens at the last colon, so a namespaced item id stays whole. For
                // example, "minecraft:diamond:BUY" gives item id "minecraft:diamond" and type
                // "BUY". An id with no colon, such as a listing id, gives -1 and takes the else
                // branch.
                if (lastColon > 0) {
                    String itemId = raw.substring(0, lastColon);
                    String type = raw.substring(lastColon + 1);
                    // A false result from removeServerOrder sends no message and no sound.
                    if (AHDatabaseManager.removeServerOrder(itemId, type)) {
                        AHDatabaseManager.logAudit(adminName, "Removed Server " + type + " Order for " + itemId);
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_server_order_removed", itemId));
                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                        refreshAllOpenAHMenus();
                    }
                } else {
                    // Otherwise treat it as an order/listing ID
                    if (AHDatabaseManager.forceCancelListingAdmin(raw)) {
                        // Raw ids are force-cancelled through the same call that handleAdminAction
                        // uses for MOD_CANCEL, but this branch sends no chat confirmation.
                        AHDatabaseManager.logAudit(adminName, "Removed Server Order ID " + raw);
                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                        refreshAllOpenAHMenus();
                    }
                }
            }
        });

        Platform.get().registerServerReceiver(AdminRequestServerOrdersPayload.TYPE, AdminRequestServerOrdersPayload.CODEC, (payload, player) -> {
            // This receiver has no permission check of its own. sendServerOrders adds the audit
            // log lines only for level-2 players.
            sendServerOrders(player);
        });
    }

    /**
     * Handles admin actions packed as "ACTION|type|target|extra|number". For example,
     * "ACTION|MOD_PRICE|PS1|x|500" sets the price of PS1 to 500. Each case checks its own inputs,
     * and success drives the sound and refresh at the end.
     */
    private static void handleAdminAction(ServerPlayer player, String rawAction) {
        // A limit of 5 keeps trailing empty fields and leaves any further pipes inside the last
        // field. For example, "ACTION|CATEGORY_CREATE|Tools||" gives five parts, the last two
        // empty.
        String[] parts = rawAction.split("\\|", 5);
        // Text with fewer than five fields is dropped with no message or sound.
        if (parts.length < 5) return;
        String actionType = parts[1];
        String targetId = parts[2];
        String extraStr = parts[3];
        // numericVal stays 0 when the last field is empty or not a whole number. Only MOD_PRICE
        // and UTIL_MAINTENANCE read it.
        long numericVal = 0;
        try {
            numericVal = Long.parseLong(parts[4]);
        } catch (NumberFormatException ignored) {}

        String adminName = player.getGameProfile().getName();
        boolean success = false;

        // An action type that matches no case leaves success false, which plays the failure sound
        // below.
        switch (actionType) {
            case "MOD_CANCEL":
                success = AHDatabaseManager.forceCancelListingAdmin(targetId);
                if (success) {
                    AHDatabaseManager.logAudit(adminName, "Force-cancelled order/listing " + targetId);
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_mod_cancelled", targetId));
                }
                break;
            case "MOD_COMPLETE":
                success = AHDatabaseManager.forceCompleteListingAdmin(targetId);
                if (success) {
                    AHDatabaseManager.logAudit(adminName, "Force-completed order/listing " + targetId);
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_mod_completed", targetId));
                }
                break;
            case "MOD_PRICE":
                // A price of 0 also results when parsing failed, so this check refuses unparsable
                // prices as well as non-positive ones.
                if (numericVal > 0) {
                    success = AHDatabaseManager.changeListingPriceAdmin(targetId, numericVal);
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Changed price of " + targetId + " to " + numericVal);
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_mod_price_changed", targetId, numericVal));
                    }
                }
                break;
            case "CATEGORY_CREATE":
                // Category names are trimmed before use, so a name of only whitespace is refused
                // and surrounding spaces are never stored.
                if (!targetId.trim().isEmpty()) {
                    success = AHDatabaseManager.createCategory(targetId.trim());
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Created custom category '" + targetId.trim() + "'");
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_category_created", targetId.trim()));
                    }
                }
                break;
            case "CATEGORY_DELETE":
                if (!targetId.trim().isEmpty()) {
                    success = AHDatabaseManager.deleteCategory(targetId.trim());
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Deleted custom category '" + targetId.trim() + "'");
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_category_deleted", targetId.trim()));
                    }
                }
                break;
            case "CATEGORY_ASSIGN":
                // Assigning needs both the target, passed first as the item, and the extra field,
                // passed second as the category name, to be non-blank after trimming.
                if (!targetId.trim().isEmpty() && !extraStr.trim().isEmpty()) {
                    success = AHDatabaseManager.assignCategory(targetId.trim(), extraStr.trim());
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Assigned item " + targetId.trim() + " to category '" + extraStr.trim() + "'");
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_category_assigned", targetId.trim(), extraStr.trim()));
                    }
                }
                break;
            case "UTIL_BACKUP":
                // The backup label is the current time in the server JVM's default time zone,
                // formatted as year-month-day_hour-minute-second with no spaces or colons.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                success = AHDatabaseManager.backupCompleteDatabase(timestamp);
                if (success) {
                    AHDatabaseManager.logAudit(adminName, "Created complete AH database backup (" + timestamp + ")");
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_backup_success", timestamp));
                }
                break;
            case "UTIL_FORCE_EXPIRE":
                // Both expiry checks run unconditionally. Their results are not examined, so this
                // case always counts as a success.
                AHDatabaseManager.checkExpiredListings();
                AHDatabaseManager.checkExpiredAuctions();
                AHDatabaseManager.logAudit(adminName, "Triggered manual expired listings & auctions check");
                player.sendSystemMessage(Component.translatable("welrolin.msg.admin_expire_checked"));
                success = true;
                break;
            case "UTIL_MAINTENANCE":
                // With no running server the case leaves success false and plays the failure sound
                // to the admin.
                MinecraftServer server = RPGWarehouseMod.currentServer;
                if (server != null) {
                    // Without a positive number the warning says 5 minutes. The value is narrowed
                    // to int for the message.
                    int mins = numericVal > 0 ? (int) numericVal : 5;
                    Component broadcast = Component.translatable("welrolin.msg.admin_maintenance_broadcast", mins);
                    // Every online player gets the warning and a lower-pitched chime (0.8),
                    // including the admin who sent it.
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        p.sendSystemMessage(broadcast);
                        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 0.8F);
                    }
                    AHDatabaseManager.logAudit(adminName, "Broadcasted " + mins + "m maintenance warning");
                    success = true;
                }
                break;
        }

        // On success every open auction menu is refreshed, even after actions that change nothing
        // visible, such as a backup or a maintenance warning.
        if (success) {
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
            refreshAllOpenAHMenus();
        } else {
            player.playNotifySound(SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Keeps the player's last search, category and sort on the open menu, so refreshes after a
     * trade send the lists the way the screen asked for them.
     */
    private static void keepFilters(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        // The pattern match stores filters only when the player's open container is an
        // AuctionHouseMenu. Otherwise nothing is kept.
        if (player.containerMenu instanceof AuctionHouseMenu menu) {
            menu.searchText = search;
            menu.category = category;
            menu.sortBy = sortBy;
            menu.sortAscending = ascending;
        }
    }

    /**
     * Resends all auction-house state to each online player who has an AuctionHouseMenu open. Each
     * player's browse and auction lists are queried again with the filters stored on their menu,
     * so the database work grows with the number of such players.
     */
    public static void refreshAllOpenAHMenus() {
        MinecraftServer server = RPGWarehouseMod.currentServer;
        // Before a server is running, or after it is gone, there is no player list to walk, so the
        // call does nothing.
        if (server == null) return;
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            // Players without the menu open get nothing. They receive fresh data when they next
            // send a request.
            if (onlinePlayer.containerMenu instanceof AuctionHouseMenu menu) {
                sendUpdateAHWarehouse(onlinePlayer, menu);
                sendMyListings(onlinePlayer);
                sendInbox(onlinePlayer);
                sendBrowse(onlinePlayer, menu.searchText, menu.category, menu.sortBy, menu.sortAscending);
                sendAuctions(onlinePlayer, menu.searchText, menu.category, menu.sortBy, menu.sortAscending);
                sendServerOrders(onlinePlayer);
                // Average prices come from the warehouse mod's own packet helper rather than from
                // this class.
                ModPackets.sendAveragePrices(onlinePlayer);
            }
        }
    }

    /**
     * Runs four database queries and sends them together in one payload. The listings go with full
     * set to false, so the buy-order and server-order flags are not sent for them.
     */
    public static void sendMyListings(ServerPlayer player) {
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getPlayerActiveListings(player.getUUID());
        List<AHDatabaseManager.BuyOrder> buyOrders = AHDatabaseManager.getPlayerActiveBuyOrders(player.getUUID());
        List<AHDatabaseManager.AuctionListing> playerAuctions = AHDatabaseManager.getPlayerAuctions(player.getUUID());
        List<AHDatabaseManager.AuctionListing> playerBids = AHDatabaseManager.getPlayerActiveBids(player.getUUID());
        Platform.get().sendToPlayer(player, new SyncMyListingsPayload(listings, buyOrders, playerAuctions, playerBids));
    }

    public static void sendInbox(ServerPlayer player) {
        // Sends every message returned for the player, claimed or not. The client gets the claimed
        // flag in each entry.
        List<AHDatabaseManager.InboxMessage> messages = AHDatabaseManager.getInboxMessages(player.getUUID());
        Platform.get().sendToPlayer(player, new SyncInboxPayload(messages));
    }

    public static void sendServerOrders(ServerPlayer player) {
        // The orders are copied into a new list, so the log lines below are appended to this copy
        // rather than to the list getServerOrdersList returned.
        List<String> orders = new ArrayList<>(AHDatabaseManager.getServerOrdersList());
        if (player.hasPermissions(2)) {
            // Only level-2 players get audit entries, each prefixed with "LOG|" to set them apart
            // from order strings in the same list.
            List<String> logs = AHDatabaseManager.getAuditLogs(1, 50);
            for (String log : logs) {
                orders.add("LOG|" + log);
            }
        }
        Platform.get().sendToPlayer(player, new SyncServerOrdersPayload(orders));
    }

    /**
     * Synchronizes the warehouse contents and tab settings to an open AuctionHouseMenu instance.
     */
    public static void sendUpdateAHWarehouse(ServerPlayer player, AuctionHouseMenu menu) {
        // Locked slots are looked up by the menu's targetUuid, not by the viewing player's UUID.
        // The result maps slot keys to the ids they are locked under.
        Map<String, String> lockedMap = DatabaseManager.getLockedSlots(menu.targetUuid);
        List<ItemStack> items = new ArrayList<>();
        // Every container slot is sent, empty ones included, so list positions match slot indices
        // on the client.
        for (int i = 0; i < menu.warehouseContainer.getContainerSize(); i++) {
            items.add(menu.warehouseContainer.getItem(i));
        }
        List<String> categories = AHDatabaseManager.getCategories();
        // The tab state sent comes from the menu object, so the client sees the tab the menu
        // currently shows.
        Platform.get().sendToPlayer(player, new UpdateAHWarehousePayload(
                menu.activeTab, menu.unlockedTabs, menu.tabNames, lockedMap, items, categories
        ));
    }

    public static void sendBrowse(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        // Listings are filtered and sorted by the database call with the given arguments. This
        // helper only wraps the result in a packet.
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getActiveListings(search, category, sortBy, ascending);
        Platform.get().sendToPlayer(player, new SyncBrowsePayload(listings));
    }

    public static void sendAuctions(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        // Same as sendBrowse but for auctions, using the same filter arguments.
        List<AHDatabaseManager.AuctionListing> auctions = AHDatabaseManager.getActiveAuctions(search, category, sortBy, ascending);
        Platform.get().sendToPlayer(player, new SyncAuctionsPayload(auctions));
    }

    public static void sendToast(ServerPlayer player, Component title, Component description, ItemStack icon) {
        // Wraps the title, description and icon in a toast packet for one player.
        Platform.get().sendToPlayer(player, new ShowToastPayload(title, description, icon));
    }

    public static String resolvePlayerName(MinecraftServer server, UUID uuid) {
        // Name lookup goes entirely through the database's stored names.
        return AHDatabaseManager.resolvePlayerName(uuid);
    }

    public static void broadcastListingAnnouncement(MinecraftServer server, Component senderName, ItemStack stack, long amount, String currency, String type) {
        // Nothing is sent without a server or for an empty stack. This is how buy orders for
        // unknown item ids end up with no announcement.
        if (server == null || stack.isEmpty()) return;
        // The hover name is copied before styling, so the aqua colour and hover event do not
        // change the item's own name component. Hovering shows the full stack.
        MutableComponent itemHover = stack.getHoverName().copy().withStyle(style -> 
                style.withColor(ChatFormatting.AQUA)
                     .withHoverEvent(new HoverEvent(
                             HoverEvent.Action.SHOW_ITEM, 
                             new HoverEvent.ItemStackInfo(stack)
                     ))
        );
        MutableComponent message;
        // The type string picks the sentence: "sell" and "buy" show the unit price, and "auction"
        // shows the starting bid.
        if ("sell".equals(type)) {
            message = Component.literal("[AH] ").append(senderName).append(" is selling ").append(itemHover).append(" for " + amount + " " + currency + "!");
        } else if ("buy".equals(type)) {
            message = Component.literal("[AH] ").append(senderName).append(" is buying ").append(itemHover).append(" for " + amount + " " + currency + "!");
        } else if ("auction".equals(type)) {
            message = Component.literal("[AH] ").append(senderName).append(" has started an auction for ").append(itemHover).append(" (starting at " + amount + " " + currency + ")!");
        } else {
            // Any other type string sends nothing.
            return;
        }
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            // Players who turned announcements off are skipped one by one. Everyone else gets the
            // same message object.
            if (!AHDatabaseManager.isListingAnnouncementsDisabled(onlinePlayer.getUUID())) {
                onlinePlayer.sendSystemMessage(message);
            }
        }
    }

    // --- CODEC Encoders / Decoders ---

    public static void encodeListing(RegistryFriendlyByteBuf buf, AHDatabaseManager.Listing l, boolean full) {
        // Writes a listing in a fixed order that decodeListing mirrors exactly. Null strings are
        // written as empty strings, so the reader never sees null text.
        buf.writeUtf(l.id != null ? l.id : "");
        // A null seller UUID is replaced by a freshly generated random one, so the 16-byte field
        // is always present for the reader.
        buf.writeUUID(l.sellerUuid != null ? l.sellerUuid : UUID.randomUUID());
        buf.writeBoolean(l.anonymous);
        buf.writeUtf(l.itemSnbt != null ? l.itemSnbt : "");
        buf.writeInt(l.quantity);
        buf.writeInt(l.soldQuantity);
        buf.writeLong(l.priceEach);
        buf.writeUtf(l.currencyGroup != null ? l.currencyGroup : "");
        // A null time is written as 0, which decodes as the epoch rather than null.
        buf.writeLong(l.startTime != null ? l.startTime.getTime() : 0L);
        buf.writeLong(l.endTime != null ? l.endTime.getTime() : 0L);
        buf.writeUtf(l.status != null ? l.status : "");
        buf.writeInt(l.tabIndex);
        buf.writeInt(l.slotIndex);
        buf.writeBoolean(l.autoRefill);
        // The two order flags are present only when full is true, and they come between autoRefill
        // and the seller name. Both ends must pass the same full value, or every later field is
        // misread.
        if (full) {
            buf.writeBoolean(l.isBuyOrder);
            buf.writeBoolean(l.isServerOrder);
        }
        // The seller name is always the last field, whatever the full flag says.
        buf.writeUtf(l.sellerName != null ? l.sellerName : "");
    }

    public static AHDatabaseManager.Listing decodeListing(RegistryFriendlyByteBuf buf, boolean full) {
        // Reads the fields in the order encodeListing wrote them. Nothing is checked, so a
        // mismatch with the writer shows up as wrong values or a read past the end.
        String id = buf.readUtf();
        UUID sellerUuid = buf.readUUID();
        boolean anonymous = buf.readBoolean();
        String itemSnbt = buf.readUtf();
        int quantity = buf.readInt();
        int soldQuantity = buf.readInt();
        long priceEach = buf.readLong();
        String currencyGroup = buf.readUtf();
        // Both timestamps are always built. A 0 written for a null time comes back as the epoch.
        Timestamp startTime = new Timestamp(buf.readLong());
        Timestamp endTime = new Timestamp(buf.readLong());
        String status = buf.readUtf();
        int tabIndex = buf.readInt();
        int slotIndex = buf.readInt();
        boolean autoRefill = buf.readBoolean();

        // The constructor does not take the order flags or the seller name, so those are read
        // afterwards, still in wire order.
        AHDatabaseManager.Listing l = new AHDatabaseManager.Listing(id, sellerUuid, anonymous, itemSnbt, quantity, soldQuantity,
                priceEach, currencyGroup, startTime, endTime, status, tabIndex, slotIndex, autoRefill);

        if (full) {
            l.isBuyOrder = buf.readBoolean();
            l.isServerOrder = buf.readBoolean();
        }
        l.sellerName = buf.readUtf();
        return l;
    }

    public static void encodeBuyOrder(RegistryFriendlyByteBuf buf, AHDatabaseManager.BuyOrder o) {
        // Writes a buy order in the field order that decodeBuyOrder reads. Nulls are replaced the
        // same way as in encodeListing.
        buf.writeUtf(o.id != null ? o.id : "");
        buf.writeUUID(o.buyerUuid != null ? o.buyerUuid : UUID.randomUUID());
        buf.writeUtf(o.itemId != null ? o.itemId : "");
        buf.writeInt(o.quantity);
        buf.writeInt(o.filledQuantity);
        buf.writeLong(o.priceEach);
        buf.writeUtf(o.currencyGroup != null ? o.currencyGroup : "");
        // The creation time falls back to 0 when it is null.
        buf.writeLong(o.createdAt != null ? o.createdAt.getTime() : 0L);
        buf.writeUtf(o.status != null ? o.status : "");
    }

    public static AHDatabaseManager.BuyOrder decodeBuyOrder(RegistryFriendlyByteBuf buf) {
        // The constructor arguments read the buffer directly. Java evaluates arguments left to
        // right, so their order must stay in step with encodeBuyOrder's writes.
        return new AHDatabaseManager.BuyOrder(
                buf.readUtf(),
                buf.readUUID(),
                buf.readUtf(),
                buf.readInt(),
                buf.readInt(),
                buf.readLong(),
                buf.readUtf(),
                new Timestamp(buf.readLong()),
                buf.readUtf()
        );
    }

    public static void encodeAuctionListing(RegistryFriendlyByteBuf buf, AHDatabaseManager.AuctionListing a) {
        // Writes an auction in the same style as a listing, with the prices and current bid after
        // the item data.
        buf.writeUtf(a.id != null ? a.id : "");
        buf.writeUUID(a.sellerUuid != null ? a.sellerUuid : UUID.randomUUID());
        buf.writeBoolean(a.anonymous);
        buf.writeUtf(a.itemSnbt != null ? a.itemSnbt : "");
        buf.writeInt(a.quantity);
        buf.writeLong(a.startPrice);
        buf.writeLong(a.buyoutPrice);
        buf.writeUtf(a.currencyGroup != null ? a.currencyGroup : "");
        buf.writeLong(a.currentBid);
        // A boolean says whether a bidder follows, so an auction with no bids writes only that
        // flag and no UUID.
        buf.writeBoolean(a.currentBidderUuid != null);
        if (a.currentBidderUuid != null) {
            buf.writeUUID(a.currentBidderUuid);
        }
        // Times and status follow the optional bidder, and the seller name comes last.
        buf.writeLong(a.startTime != null ? a.startTime.getTime() : 0L);
        buf.writeLong(a.endTime != null ? a.endTime.getTime() : 0L);
        buf.writeUtf(a.status != null ? a.status : "");
        buf.writeInt(a.tabIndex);
        buf.writeInt(a.slotIndex);
        buf.writeUtf(a.sellerName != null ? a.sellerName : "");
    }

    public static AHDatabaseManager.AuctionListing decodeAuctionListing(RegistryFriendlyByteBuf buf) {
        // Reads in the writer's order. The buyout price is read in its wire position but applied
        // only after construction.
        String id = buf.readUtf();
        UUID seller = buf.readUUID();
        boolean anonymous = buf.readBoolean();
        String itemSnbt = buf.readUtf();
        int qty = buf.readInt();
        long startPrice = buf.readLong();
        long buyoutPrice = buf.readLong();
        String currency = buf.readUtf();
        long currentBid = buf.readLong();
        // The bidder stays null unless the presence flag was true. This is the only field that
        // decodes back to null.
        UUID bidder = null;
        if (buf.readBoolean()) {
            bidder = buf.readUUID();
        }
        Timestamp startTime = new Timestamp(buf.readLong());
        Timestamp endTime = new Timestamp(buf.readLong());
        String status = buf.readUtf();
        int tab = buf.readInt();
        int slot = buf.readInt();

        // The constructor does not take the buyout price or seller name, so both are set on the
        // object afterwards.
        AHDatabaseManager.AuctionListing a = new AHDatabaseManager.AuctionListing(id, seller, anonymous, itemSnbt, qty, startPrice, currency, currentBid, bidder, startTime, endTime, status, tab, slot);
        a.buyoutPrice = buyoutPrice;
        a.sellerName = buf.readUtf();
        return a;
    }

    public static void encodeInboxMessage(RegistryFriendlyByteBuf buf, AHDatabaseManager.InboxMessage m) {
        // Writes the base message fields first, then the four relist settings, the same order
        // decodeInboxMessage reads.
        buf.writeInt(m.id);
        buf.writeUtf(m.messageText != null ? m.messageText : "");
        buf.writeUtf(m.itemSnbt != null ? m.itemSnbt : "");
        buf.writeLong(m.currencyAmount);
        buf.writeUtf(m.currencyGroup != null ? m.currencyGroup : "");
        buf.writeBoolean(m.isClaimed);
        // A null creation time goes over as 0.
        buf.writeLong(m.createdAt != null ? m.createdAt.getTime() : 0L);
        buf.writeLong(m.relistPrice);
        buf.writeUtf(m.relistCurrency != null ? m.relistCurrency : "");
        buf.writeInt(m.relistDuration);
        buf.writeBoolean(m.relistIsAuction);
    }

    public static AHDatabaseManager.InboxMessage decodeInboxMessage(RegistryFriendlyByteBuf buf) {
        // The constructor's arguments are read left to right, in the writer's order, for the seven
        // base fields.
        AHDatabaseManager.InboxMessage m = new AHDatabaseManager.InboxMessage(
                buf.readInt(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readLong(),
                buf.readUtf(),
                buf.readBoolean(),
                new Timestamp(buf.readLong())
        );
        // The relist settings are not constructor arguments, so they are read after it, in the
        // order they were written.
        m.relistPrice = buf.readLong();
        m.relistCurrency = buf.readUtf();
        m.relistDuration = buf.readInt();
        m.relistIsAuction = buf.readBoolean();
        return m;
    }

    // --- Payloads ---

    public record FulfillBuyOrderPayload(String orderId, boolean isServerOrder, int tab, int slot, boolean isFromInventory, int qty) implements CustomPacketPayload {
        /**
         * The namespace and path together identify the packet type on the wire. Client and server
         * must register the same pair.
         */
        public static final CustomPacketPayload.Type<FulfillBuyOrderPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "fulfill_buy_order"));
        /**
         * StreamCodec.composite writes and reads the fields in the order listed here and rebuilds
         * the record through its constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FulfillBuyOrderPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FulfillBuyOrderPayload::orderId,
                ByteBufCodecs.BOOL, FulfillBuyOrderPayload::isServerOrder,
                ByteBufCodecs.INT, FulfillBuyOrderPayload::tab,
                ByteBufCodecs.INT, FulfillBuyOrderPayload::slot,
                ByteBufCodecs.BOOL, FulfillBuyOrderPayload::isFromInventory,
                ByteBufCodecs.INT, FulfillBuyOrderPayload::qty,
                FulfillBuyOrderPayload::new);

        /**
         * Links each instance back to the shared TYPE, so the platform can pick the matching
         * codec.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CreateListingPayload(int tab, int slot, long price, String currency, int duration, boolean anonymous, boolean isFromInventory, boolean autoRefill) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CreateListingPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "create_listing"));
        /**
         * A hand-written codec, used because eight fields are more than the composite helpers here
         * combine. encode must write in the same order as the decode constructor call reads.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateListingPayload> CODEC = new StreamCodec<>() {
            @Override
            public CreateListingPayload decode(RegistryFriendlyByteBuf buf) {
                // The reads are constructor arguments evaluated left to right: tab, slot, price,
                // currency, duration, then the three flags, matching encode below.
                return new CreateListingPayload(buf.readInt(), buf.readInt(), buf.readLong(), buf.readUtf(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, CreateListingPayload msg) {
                buf.writeInt(msg.tab());
                buf.writeInt(msg.slot());
                buf.writeLong(msg.price());
                buf.writeUtf(msg.currency());
                buf.writeInt(msg.duration());
                buf.writeBoolean(msg.anonymous());
                buf.writeBoolean(msg.isFromInventory());
                buf.writeBoolean(msg.autoRefill());
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CreateBuyOrderPayload(String itemId, int quantity, long price, String currency) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CreateBuyOrderPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "create_buy_order"));
        /**
         * The price uses VAR_LONG, so small prices take fewer bytes than a fixed long. The
         * quantity is a fixed four-byte int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateBuyOrderPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CreateBuyOrderPayload::itemId,
                ByteBufCodecs.INT, CreateBuyOrderPayload::quantity,
                ByteBufCodecs.VAR_LONG, CreateBuyOrderPayload::price,
                ByteBufCodecs.STRING_UTF8, CreateBuyOrderPayload::currency,
                CreateBuyOrderPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CancelListingPayload(String listingId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CancelListingPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "cancel_listing"));
        /**
         * A single id string, read by the cancel-listing handler.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelListingPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CancelListingPayload::listingId,
                CancelListingPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CancelBuyOrderPayload(String orderId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CancelBuyOrderPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "cancel_buy_order"));
        /**
         * Carries only the buy-order id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelBuyOrderPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CancelBuyOrderPayload::orderId,
                CancelBuyOrderPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClaimInboxPayload(int messageId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClaimInboxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "claim_inbox"));
        /**
         * The message id is a plain int, the same type encodeInboxMessage writes for ids.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimInboxPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, ClaimInboxPayload::messageId,
                ClaimInboxPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClaimAllInboxPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClaimAllInboxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "claim_all_inbox"));
        /**
         * The unit codec writes no bytes and always decodes to the one instance created here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAllInboxPayload> CODEC = StreamCodec.unit(new ClaimAllInboxPayload());
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClearClaimedInboxPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClearClaimedInboxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "clear_claimed_inbox"));
        /**
         * Carries no data, like the claim-all payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearClaimedInboxPayload> CODEC = StreamCodec.unit(new ClearClaimedInboxPayload());
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RelistInboxPayload(int messageId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RelistInboxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "relist_inbox"));
        /**
         * Uses the same int message id as a single claim.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RelistInboxPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, RelistInboxPayload::messageId,
                RelistInboxPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CreateAuctionPayload(int tab, int slot, long startPrice, long buyoutPrice, String currency, int duration, boolean anonymous, boolean isFromInventory) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CreateAuctionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "create_auction"));
        /**
         * Hand-written for the same reason as CreateListingPayload. The buyout price follows the
         * start price and comes before the currency on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateAuctionPayload> CODEC = new StreamCodec<>() {
            @Override
            public CreateAuctionPayload decode(RegistryFriendlyByteBuf buf) {
                // The arguments are read left to right in the same order as encode's writes below.
                return new CreateAuctionPayload(buf.readInt(), buf.readInt(), buf.readLong(), buf.readLong(), buf.readUtf(), buf.readInt(), buf.readBoolean(), buf.readBoolean());
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, CreateAuctionPayload msg) {
                buf.writeInt(msg.tab());
                buf.writeInt(msg.slot());
                buf.writeLong(msg.startPrice());
                buf.writeLong(msg.buyoutPrice());
                buf.writeUtf(msg.currency());
                buf.writeInt(msg.duration());
                buf.writeBoolean(msg.anonymous());
                buf.writeBoolean(msg.isFromInventory());
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record PlaceBidPayload(String auctionId, long bidAmount) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PlaceBidPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "place_bid"));
        /**
         * Bid amounts use VAR_LONG, like buy-order prices.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlaceBidPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PlaceBidPayload::auctionId,
                ByteBufCodecs.VAR_LONG, PlaceBidPayload::bidAmount,
                PlaceBidPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record BuyoutAuctionPayload(String auctionId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BuyoutAuctionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "buyout_auction"));
        /**
         * Buyout needs only the auction id. The price is settled by the database call.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyoutAuctionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, BuyoutAuctionPayload::auctionId,
                BuyoutAuctionPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CancelAuctionPayload(String auctionId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CancelAuctionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "cancel_auction"));
        /**
         * Cancel carries just the id, and the handler adds the player's UUID.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelAuctionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CancelAuctionPayload::auctionId,
                CancelAuctionPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestBrowsePayload(String search, String category, String sortBy, boolean ascending) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestBrowsePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "request_browse"));
        /**
         * Search, category and sort go as three strings followed by the direction flag, and
         * keepFilters stores them on the menu.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestBrowsePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RequestBrowsePayload::search,
                ByteBufCodecs.STRING_UTF8, RequestBrowsePayload::category,
                ByteBufCodecs.STRING_UTF8, RequestBrowsePayload::sortBy,
                ByteBufCodecs.BOOL, RequestBrowsePayload::ascending,
                RequestBrowsePayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestMyListingsPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestMyListingsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "request_my_listings"));
        /**
         * A no-data request, answered with sendMyListings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestMyListingsPayload> CODEC = StreamCodec.unit(new RequestMyListingsPayload());
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestInboxPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestInboxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "request_inbox"));
        /**
         * A no-data request, answered with sendInbox.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestInboxPayload> CODEC = StreamCodec.unit(new RequestInboxPayload());
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestAuctionsPayload(String search, String category, String sortBy, boolean ascending) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestAuctionsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "request_auctions"));
        /**
         * Same four filter fields as the browse request, in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestAuctionsPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RequestAuctionsPayload::search,
                ByteBufCodecs.STRING_UTF8, RequestAuctionsPayload::category,
                ByteBufCodecs.STRING_UTF8, RequestAuctionsPayload::sortBy,
                ByteBufCodecs.BOOL, RequestAuctionsPayload::ascending,
                RequestAuctionsPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record AdminCreateServerOrderPayload(String itemId, int quantity, long price, String currency, boolean isBuyOrder) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AdminCreateServerOrderPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "admin_create_server_order"));
        /**
         * The quantity travels with the request, but the handler passes only the item, type, price
         * and currency to addServerOrder.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminCreateServerOrderPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, AdminCreateServerOrderPayload::itemId,
                ByteBufCodecs.INT, AdminCreateServerOrderPayload::quantity,
                ByteBufCodecs.VAR_LONG, AdminCreateServerOrderPayload::price,
                ByteBufCodecs.STRING_UTF8, AdminCreateServerOrderPayload::currency,
                ByteBufCodecs.BOOL, AdminCreateServerOrderPayload::isBuyOrder,
                AdminCreateServerOrderPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record AdminRemoveServerOrderPayload(String orderId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AdminRemoveServerOrderPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "admin_remove_server_order"));
        /**
         * One string that the handler reads as an action, an "item:type" key or a raw id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminRemoveServerOrderPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, AdminRemoveServerOrderPayload::orderId,
                AdminRemoveServerOrderPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record AdminRequestServerOrdersPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AdminRequestServerOrdersPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "admin_request_server_orders"));
        /**
         * No data. Whether the reply includes audit logs depends on the sender's permission level.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminRequestServerOrdersPayload> CODEC = StreamCodec.unit(new AdminRequestServerOrdersPayload());
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncBrowsePayload(List<AHDatabaseManager.Listing> listings) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncBrowsePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "sync_browse"));
        /**
         * The list length goes first as a fixed four-byte int, then each listing with full set to
         * true, so browse entries include the buy-order and server-order flags.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncBrowsePayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncBrowsePayload decode(RegistryFriendlyByteBuf buf) {
                // The length read here must be the count encode wrote. The loop then decodes
                // exactly that many listings.
                int size = buf.readInt();
                List<AHDatabaseManager.Listing> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(AHPackets.decodeListing(buf, true));
                }
                return new SyncBrowsePayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncBrowsePayload msg) {
                // The flag passed here must stay true to match decode's decodeListing(buf, true).
                buf.writeInt(msg.listings.size());
                for (AHDatabaseManager.Listing l : msg.listings) {
                    AHPackets.encodeListing(buf, l, true);
                }
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncMyListingsPayload(List<AHDatabaseManager.Listing> listings, List<AHDatabaseManager.BuyOrder> buyOrders, List<AHDatabaseManager.AuctionListing> playerAuctions, List<AHDatabaseManager.AuctionListing> playerBids) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncMyListingsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "sync_my_listings"));
        /**
         * Four sections go in a fixed order: listings, buy orders, auctions and bids. Each has its
         * own int length prefix, and the listings use full set to false.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncMyListingsPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncMyListingsPayload decode(RegistryFriendlyByteBuf buf) {
                int listingsSize = buf.readInt();
                List<AHDatabaseManager.Listing> listings = new ArrayList<>();
                for (int i = 0; i < listingsSize; i++) {
                    // false matches encode's encodeListing(buf, l, false). Changing one side alone
                    // shifts every later field.
                    listings.add(AHPackets.decodeListing(buf, false));
                }
                int buyOrdersSize = buf.readInt();
                List<AHDatabaseManager.BuyOrder> buyOrders = new ArrayList<>();
                for (int i = 0; i < buyOrdersSize; i++) {
                    buyOrders.add(AHPackets.decodeBuyOrder(buf));
                }
                int auctionsSize = buf.readInt();
                List<AHDatabaseManager.AuctionListing> auctions = new ArrayList<>();
                for (int i = 0; i < auctionsSize; i++) {
                    // Auctions and bids share the auction-listing format and are told apart only
                    // by their section position.
                    auctions.add(AHPackets.decodeAuctionListing(buf));
                }
                int bidsSize = buf.readInt();
                List<AHDatabaseManager.AuctionListing> bids = new ArrayList<>();
                for (int i = 0; i < bidsSize; i++) {
                    bids.add(AHPackets.decodeAuctionListing(buf));
                }
                return new SyncMyListingsPayload(listings, buyOrders, auctions, bids);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncMyListingsPayload msg) {
                // The section order here must match the reads in decode above.
                buf.writeInt(msg.listings.size());
                for (AHDatabaseManager.Listing l : msg.listings) {
                    AHPackets.encodeListing(buf, l, false);
                }
                buf.writeInt(msg.buyOrders.size());
                for (AHDatabaseManager.BuyOrder o : msg.buyOrders) {
                    AHPackets.encodeBuyOrder(buf, o);
                }
                buf.writeInt(msg.playerAuctions.size());
                for (AHDatabaseManager.AuctionListing a : msg.playerAuctions) {
                    AHPackets.encodeAuctionListing(buf, a);
                }
                buf.writeInt(msg.playerBids.size());
                for (AHDatabaseManager.AuctionListing b : msg.playerBids) {
                    AHPackets.encodeAuctionListing(buf, b);
                }
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncInboxPayload(List<AHDatabaseManager.InboxMessage> messages) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncInboxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "sync_inbox"));
        /**
         * A count followed by that many inbox messages.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncInboxPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncInboxPayload decode(RegistryFriendlyByteBuf buf) {
                int size = buf.readInt();
                List<AHDatabaseManager.InboxMessage> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(AHPackets.decodeInboxMessage(buf));
                }
                return new SyncInboxPayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncInboxPayload msg) {
                // The size is written first so decode knows how many messages to read.
                buf.writeInt(msg.messages.size());
                for (AHDatabaseManager.InboxMessage m : msg.messages) {
                    AHPackets.encodeInboxMessage(buf, m);
                }
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncServerOrdersPayload(List<String> orders) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncServerOrdersPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "sync_server_orders"));
        /**
         * Server orders and, for admins, "LOG|" audit lines travel as one flat list of strings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncServerOrdersPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncServerOrdersPayload decode(RegistryFriendlyByteBuf buf) {
                int size = buf.readInt();
                List<String> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(buf.readUtf());
                }
                return new SyncServerOrdersPayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncServerOrdersPayload msg) {
                // Each string is written with writeUtf after a four-byte count.
                buf.writeInt(msg.orders.size());
                for (String o : msg.orders) {
                    buf.writeUtf(o);
                }
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record UpdateAHWarehousePayload(int activeTab, int unlockedTabs, String[] tabNames, Map<String, String> lockedSlots, List<ItemStack> items, List<String> categories) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UpdateAHWarehousePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "update_ah_warehouse"));
        /**
         * The wire order is: active tab, unlocked tab count, exactly 64 tab names, the locked-slot
         * map, the item list, then the categories.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAHWarehousePayload> CODEC = new StreamCodec<>() {
            @Override
            public UpdateAHWarehousePayload decode(RegistryFriendlyByteBuf buf) {
                int activeTab = buf.readInt();
                int unlockedTabs = buf.readInt();
                // The decoder always reads 64 names, matching the encoder's fixed loop, whatever
                // the unlocked count is.
                String[] names = new String[64];
                for (int i = 0; i < 64; i++) {
                    names[i] = buf.readUtf();
                }
                int lockedSize = buf.readInt();
                Map<String, String> locked = new HashMap<>();
                for (int i = 0; i < lockedSize; i++) {
                    // Each locked slot is a key string followed by its id string. Map entries are
                    // read in pairs in the order encode wrote them.
                    locked.put(buf.readUtf(), buf.readUtf());
                }
                int size = buf.readInt();
                List<ItemStack> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // The optional item codec accepts empty stacks, so empty warehouse slots keep
                    // their positions in the list.
                    list.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                }
                List<String> cats = new ArrayList<>();
                // Categories are read only while bytes remain, so a buffer that ends after the
                // item list still decodes, with an empty category list. encode always writes the
                // count, even zero.
                if (buf.isReadable()) {
                    int catSize = buf.readInt();
                    for (int i = 0; i < catSize; i++) {
                        cats.add(buf.readUtf());
                    }
                }
                return new UpdateAHWarehousePayload(activeTab, unlockedTabs, names, locked, list, cats);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, UpdateAHWarehousePayload msg) {
                buf.writeInt(msg.activeTab);
                buf.writeInt(msg.unlockedTabs);
                // The tab-name array must have at least 64 entries, or this loop throws. Null
                // names are written as empty strings.
                for (int i = 0; i < 64; i++) {
                    buf.writeUtf(msg.tabNames[i] != null ? msg.tabNames[i] : "");
                }
                // The locked-slot count comes first, then each key and value pair in the map's
                // iteration order.
                buf.writeInt(msg.lockedSlots.size());
                for (Map.Entry<String, String> entry : msg.lockedSlots.entrySet()) {
                    buf.writeUtf(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }
                // Items are written one by one with the optional codec, to match decode.
                buf.writeInt(msg.items.size());
                for (ItemStack s : msg.items) {
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
                }
                // Categories are always written last, so decode's isReadable check finds them.
                buf.writeInt(msg.categories.size());
                for (String c : msg.categories) {
                    buf.writeUtf(c);
                }
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ShowToastPayload(Component title, Component description, ItemStack icon) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ShowToastPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "show_toast"));
        /**
         * Both texts use the component stream codec and the icon uses the optional item codec, so
         * a toast may have an empty icon.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShowToastPayload> CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_STREAM_CODEC, ShowToastPayload::title,
                ComponentSerialization.TRUSTED_STREAM_CODEC, ShowToastPayload::description,
                ItemStack.OPTIONAL_STREAM_CODEC, ShowToastPayload::icon,
                ShowToastPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncAuctionsPayload(List<AHDatabaseManager.AuctionListing> auctions) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncAuctionsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("welrolin", "sync_auctions"));
        /**
         * A count followed by that many auctions in the shared auction-listing format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncAuctionsPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncAuctionsPayload decode(RegistryFriendlyByteBuf buf) {
                // Reads the count first, then decodes exactly that many auctions.
                int size = buf.readInt();
                List<AHDatabaseManager.AuctionListing> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(AHPackets.decodeAuctionListing(buf));
                }
                return new SyncAuctionsPayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncAuctionsPayload msg) {
                // Writes the size first, as decode expects.
                buf.writeInt(msg.auctions.size());
                for (AHDatabaseManager.AuctionListing a : msg.auctions) {
                    AHPackets.encodeAuctionListing(buf, a);
                }
            }
        };
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
