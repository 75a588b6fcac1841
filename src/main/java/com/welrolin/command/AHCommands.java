/*
 * Registers the rpg_auctionhouse command tree with Brigadier and implements each handler it
 * dispatches to; every handler is a static method that returns 1 on success and 0 on failure.
 * Player commands open the auction menu or turn listing announcements on or off. The admin subtree
 * places and removes the auction block, pages audit logs, edits listings, categories and server
 * buy or sell orders, backs up and imports data, and broadcasts a maintenance warning. Handlers
 * read their parsed arguments from the context, hand storage work to AHDatabaseManager and report
 * back through the command source. Most admin handlers write an audit entry only after they
 * succeed.
 */
package com.welrolin.command;

import com.welrolin.block.AuctionHouseBlock;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.platform.Platform;
import com.rpgwarehouse.storage.platform.PlatformHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Keeps no fields, so each handler works only from its command context and static managers. Every
 * handler is private, so the class is reached only through register.
 */
public class AHCommands {

    /**
     * Call this with the server's dispatcher while commands are being registered. It builds a
     * single literal root, so every subcommand shares the rpg_auctionhouse prefix. Numeric
     * arguments are bounded at parse time: page and minutes are at least 1, and every price is at
     * least 1, so handlers never see zero or negative values. Similar branches take arguments in
     * different orders: infinite server orders take itemID, price, currency, while hand orders
     * take currency and then price. For hand orders the currency is suggested from the configured
     * currency group keys, but any string is still accepted.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Three audit forms share adminAudit. A bare audit means page 1 with no target, audit 3
        // shows page 3 of all logs, and audit 3 with a player filters that page by the player.
        // Import and force-import differ only in the boolean passed to adminImportPlayer. Removing
        // a server order passes "BUY" or "SELL" as plain strings, the same strings the add
        // handlers pass to addServerOrder.
        dispatcher.register(Commands.literal("rpg_auctionhouse")
                .then(Commands.literal("open")
                        .executes(AHCommands::openSelfAH)
                )
                .then(Commands.literal("disable-listing-messages")
                        .executes(AHCommands::disableListingMessages)
                )
                .then(Commands.literal("enable-listing-messages")
                        .executes(AHCommands::enableListingMessages)
                )
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(2)) // Level 2 = Ops / Cheats Enabled
                        .then(Commands.literal("create-auction-house")
                                .executes(AHCommands::adminCreateAH)
                        )
                        .then(Commands.literal("remove-auction-house")
                                .executes(AHCommands::adminRemoveAH)
                        )
                        .then(Commands.literal("audit")
                                .executes(context -> adminAudit(context, 1, null))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> adminAudit(context, IntegerArgumentType.getInteger(context, "page"), null))
                                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                                .executes(context -> adminAudit(
                                                        context,
                                                        IntegerArgumentType.getInteger(context, "page"),
                                                        GameProfileArgument.getGameProfiles(context, "target")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("modify-listing")
                                .then(Commands.argument("listingID", StringArgumentType.string())
                                        .then(Commands.literal("cancel")
                                                .executes(AHCommands::adminCancelListing))
                                        .then(Commands.literal("complete")
                                                .executes(AHCommands::adminCompleteListing))
                                        .then(Commands.literal("price")
                                                .then(Commands.argument("newPrice", LongArgumentType.longArg(1))
                                                        .executes(AHCommands::adminChangePrice)))
                                        .then(Commands.literal("view")
                                                .executes(AHCommands::adminViewSeller)))
                        )
                        .then(Commands.literal("category")
                                .then(Commands.literal("create")
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .executes(AHCommands::adminCreateCategory))
                                )
                                .then(Commands.literal("delete")
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .executes(AHCommands::adminDeleteCategory))
                                )
                                .then(Commands.literal("assign")
                                        .then(Commands.argument("itemID", ResourceLocationArgument.id())
                                                .then(Commands.argument("categoryName", StringArgumentType.string())
                                                        .executes(AHCommands::adminAssignCategory)))
                                )
                                .then(Commands.literal("list")
                                        .executes(AHCommands::adminListCategories))
                        )
                        .then(Commands.literal("server-auction")
                                .then(Commands.literal("buy")
                                        .then(Commands.literal("infinite")
                                                .then(Commands.argument("itemID", ResourceLocationArgument.id())
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerBuyOrder)))))
                                        .then(Commands.literal("hand")
                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerBuyOrderHand)))))
                                .then(Commands.literal("sell")
                                        .then(Commands.literal("infinite")
                                                .then(Commands.argument("itemID", ResourceLocationArgument.id())
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerSellOrder)))))
                                        .then(Commands.literal("hand")
                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerSellOrderHand))))) 
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("itemID", ResourceLocationArgument.id())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        AHDatabaseManager.getActiveServerOrderItems(), builder))
                                                .then(Commands.literal("buy")
                                                        .executes(context -> adminRemoveServerOrder(context, "BUY")))
                                                .then(Commands.literal("sell")
                                                        .executes(context -> adminRemoveServerOrder(context, "SELL")))))
                                .then(Commands.literal("list")
                                        .executes(AHCommands::adminListServerOrders))
                                .then(Commands.literal("edit")
                                        .executes(AHCommands::adminEditServerOrders))
                        )
                        .then(Commands.literal("backup")
                                .then(Commands.literal("complete")
                                        .executes(AHCommands::adminBackupComplete)
                                )
                                .then(Commands.literal("player")
                                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                                .executes(AHCommands::adminBackupPlayer)
                                        )
                                )
                        )
                        .then(Commands.literal("import")
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("backup_file", StringArgumentType.string())
                                                .executes(context -> adminImportPlayer(context, false))
                                        )
                                )
                        )
                        .then(Commands.literal("force-import")
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("backup_file", StringArgumentType.string())
                                                .executes(context -> adminImportPlayer(context, true))
                                        )
                                )
                        )
                        .then(Commands.literal("broadcast-maintenance")
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                                        .executes(AHCommands::adminBroadcastMaintenance)
                                )
                        )
                )
        );
    }

    // --- Generic Commands ---

    private static int openSelfAH(CommandContext<CommandSourceStack> context) {
        // Resolved in its own try block, so a non-player source such as the console gets the
        // only-players message before any database check runs.
        ServerPlayer player;
        try {
            // Grab the player directly
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }

        // Checked before the menu is built, so the command fails cleanly with 0 while the database
        // is unavailable instead of opening a menu with nothing behind it.
        if (!AHDatabaseManager.isReady()) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.db_not_ready"));
            return 0;
        }

        try {
            // Any exception from building or opening the menu is caught below, sent back with its
            // message, and printed to standard error. It is not passed on to Brigadier.
            AuctionHouseMenu.open(player);
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.open_fail", e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Places a new auction house block at the admin's own block position, replacing whatever is
     * there, with FACING set to the horizontal direction the admin is looking. Example: an admin
     * standing at 10, 64, -5 and looking north gets the block at 10, 64, -5 facing NORTH, and
     * those three numbers plus the direction name are echoed back and logged.
     */
    private static int adminCreateAH(CommandContext<CommandSourceStack> context) {
        ServerPlayer admin;
        try {
            admin = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }

        try {
            // blockPosition is the block that contains the player's feet, so the new block takes
            // the admin's own space rather than the block in front of them.
            BlockPos pos = admin.blockPosition();
            // getDirection gives only a horizontal direction, so the block never faces up or down.
            Direction facing = admin.getDirection();
            
            // Build the block state facing the admin
            BlockState state = AHModRegistry.AUCTION_HOUSE.get().defaultBlockState()
                    .setValue(AuctionHouseBlock.FACING, facing);
            
            admin.level().setBlock(pos, state, 3); // 3 = Notify listeners and update client
            
            // The true flag lets this feedback also go to other operators, so a world change made
            // by one admin is visible to the rest.
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.chest_create_success", pos.getX(), pos.getY(), pos.getZ(), facing.name()), true);
            // Reached only when setBlock returned without throwing. The coordinates are joined as
            // plain integers into the audit text.
            AHDatabaseManager.logAudit(admin.getScoreboardName(), "Created Auction House Block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.chest_create_fail", e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes the auction house block the admin is looking at rather than one at a typed position.
     * A ray is cast from the admin's view up to 6 blocks. Only a block hit whose state is an
     * AuctionHouseBlock is destroyed; a miss or any other block falls through to the same "look at
     * the block" failure.
     */
    private static int adminRemoveAH(CommandContext<CommandSourceStack> context) {
        ServerPlayer admin;
        try {
            admin = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }

        try {
            double maxDist = 6.0; // Block range
            // 1.0F is the partial tick used to place the view ray, and false leaves fluids out of
            // the trace, so looking through water still reaches the block behind it.
            HitResult hit = admin.pick(maxDist, 1.0F, false);
            
            if (hit.getType() == HitResult.Type.BLOCK) {
                // The cast relies on the BLOCK type check just above; any other hit type never
                // gets here.
                BlockPos pos = ((BlockHitResult) hit).getBlockPos();
                BlockState state = admin.level().getBlockState(pos);
                
                // instanceof also accepts subclasses of AuctionHouseBlock, so any block built on
                // that class can be removed this way.
                if (state.getBlock() instanceof AuctionHouseBlock) {
                    // Remove the block without dropping anything
                    admin.level().destroyBlock(pos, false);
                    context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.chest_remove_success", pos.getX(), pos.getY(), pos.getZ()), true);
                    // Logged after destroyBlock, with the same coordinates shown to the admin.
                    AHDatabaseManager.logAudit(admin.getScoreboardName(), "Removed Auction House Block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                    return 1;
                }
            }
            
            // Shared exit for a ray that hit nothing and for a hit on a block of the wrong kind.
            context.getSource().sendFailure(Component.translatable("welrolin.msg.chest_remove_look"));
            return 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.chest_remove_fail", e.getMessage()));
            return 0;
        }
    }

    /**
     * Shows one page of the global audit log with 10 entries per page. The page number is already
     * at least 1 from its argument type and is passed on unchanged. An empty page, including one
     * past the last, still counts as success and reports that the page has no logs.
     */
    private static int adminAuditLog(CommandContext<CommandSourceStack> context, int page) {
        List<String> logs = AHDatabaseManager.getAuditLogs(page, 10);
        if (logs.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_no_logs", page), false);
            return 1;
        }
        
        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_header", page), false);
        for (String log : logs) {
            // Each entry is sent as its own untranslated chat line, in the order the database
            // returned the list.
            context.getSource().sendSuccess(() -> Component.literal(log), false);
        }
        return 1;
    }

    /**
     * Filters by the profile's name, not its UUID, which matches how logAudit entries are written
     * under scoreboard names. The page size is 10, as in the global view.
     */
    private static int adminAuditLogPlayer(CommandContext<CommandSourceStack> context, GameProfile profile, int page) {
        String playerName = profile.getName();
        List<String> logs = AHDatabaseManager.getPlayerAuditLogs(playerName, page, 10);
        if (logs.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_player_no_logs", playerName, page), false);
            return 1;
        }
        
        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_player_header", playerName, page), false);
        for (String log : logs) {
            context.getSource().sendSuccess(() -> Component.literal(log), false);
        }
        return 1;
    }

    /**
     * Picks one of the two audit views. When the selector resolves to several profiles, only the
     * first one from the collection's iterator is used; a null or empty collection falls back to
     * the unfiltered log. Exceptions from either database read become a single failure message
     * carrying the exception text.
     */
    private static int adminAudit(CommandContext<CommandSourceStack> context, int page, Collection<GameProfile> targets) {
        try {
            if (targets == null || targets.isEmpty()) {
                return adminAuditLog(context, page);
            } else {
                GameProfile profile = targets.iterator().next();
                return adminAuditLogPlayer(context, profile, page);
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.error_fetching_audit", e.getMessage()));
            return 0;
        }
    }

    /**
     * Force-cancels a listing by the ID string exactly as typed. The boolean from the database
     * decides the outcome, and the audit entry is written only when it is true.
     */
    private static int adminCancelListing(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (AHDatabaseManager.forceCancelListingAdmin(listingId)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.cancel_success", listingId), true);
            // getEntity is null for the server console or a command block, so those callers are
            // recorded as "Server". The same fallback is used by every admin handler that logs
            // without needing a player.
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Force Cancel Listing " + listingId);
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.cancel_fail", listingId));
        return 0;
    }

    /**
     * Same flow as cancelling, but it calls the force-complete operation and uses its own messages
     * and audit text.
     */
    private static int adminCompleteListing(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (AHDatabaseManager.forceCompleteListingAdmin(listingId)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.complete_success", listingId), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Force Complete Listing " + listingId);
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.complete_fail", listingId));
        return 0;
    }

    /**
     * newPrice is already at least 1 from its argument type, so a false result means the database
     * turned down the change. Unlike the success message, the failure message does not name the
     * listing.
     */
    private static int adminChangePrice(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        long newPrice = LongArgumentType.getLong(context, "newPrice");
        if (AHDatabaseManager.changeListingPriceAdmin(listingId, newPrice)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.change_price_success", listingId, newPrice), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Change Listing " + listingId + " price to " + newPrice);
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.change_price_fail"));
        return 0;
    }

    /**
     * A read-only lookup: a null UUID means no listing matched, and nothing is written to the
     * audit log either way. The success message is still sent to other operators because of the
     * true flag.
     */
    private static int adminViewSeller(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        UUID sellerUuid = AHDatabaseManager.getListingSellerAdmin(listingId);
        if (sellerUuid != null) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.view_seller_success", listingId, sellerUuid), true);
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.listing_not_found"));
        return 0;
    }

    /**
     * A false result from createCategory is reported with the requested name. No exception
     * handling is wrapped around the database call here.
     */
    private static int adminCreateCategory(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        if (AHDatabaseManager.createCategory(name)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.category_create_success", name), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Created Category '" + name + "'");
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.category_create_fail", name));
        return 0;
    }

    /**
     * Mirrors category creation: the delete succeeds or fails on the database's boolean, and only
     * success is audited.
     */
    private static int adminDeleteCategory(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        if (AHDatabaseManager.deleteCategory(name)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.category_delete_success", name), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Deleted Category '" + name + "'");
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.category_delete_fail", name));
        return 0;
    }

    /**
     * The item ID is stored in its namespace:path string form, for example minecraft:diamond,
     * along with the category name as typed. The whole body is in a try block, so errors from
     * argument reading or the database become category_assign_error instead of escaping.
     */
    private static int adminAssignCategory(CommandContext<CommandSourceStack> context) {
        try {
            ResourceLocation itemId = ResourceLocationArgument.getId(context, "itemID");
            String catName = StringArgumentType.getString(context, "categoryName");
            if (AHDatabaseManager.assignCategory(itemId.toString(), catName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.category_assign_success", itemId, catName), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Assigned Item '" + itemId + "' to Category '" + catName + "'");
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.category_assign_fail"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.category_assign_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Read-only: an empty list is still a success with its own message. Otherwise a header is
     * followed by one "- name" line per category.
     */
    private static int adminListCategories(CommandContext<CommandSourceStack> context) {
        List<String> list = AHDatabaseManager.getCategories();
        if (list.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.categories_empty"), false);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.categories_header"), false);
        for (String cat : list) {
            context.getSource().sendSuccess(() -> Component.literal("- " + cat), false);
        }
        return 1;
    }

    /**
     * Creates a server BUY order for an item named by ID. The item string, the type "BUY", the
     * price, the currency and the creator name are passed to addServerOrder in that order.
     * Example: infinite minecraft:wheat 5 coins stores item minecraft:wheat at price 5 in the
     * currency named coins.
     */
    private static int adminAddServerBuyOrder(CommandContext<CommandSourceStack> context) {
        try {
            ResourceLocation itemId = ResourceLocationArgument.getId(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            // The creator name is resolved before the database call because it is stored with the
            // order as well as written to the audit log.
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            
            if (AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_buy_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Same flow as the BUY handler, but with the type string "SELL" and the sell-order success
     * message.
     */
    private static int adminAddServerSellOrder(CommandContext<CommandSourceStack> context) {
        try {
            ResourceLocation itemId = ResourceLocationArgument.getId(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            
            if (AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_sell_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * type is fixed by the literal branch chosen, either BUY or SELL. Together with the item ID
     * string, it tells removeServerOrder which order to drop, so a BUY and a SELL order for the
     * same item are removed separately.
     */
    private static int adminRemoveServerOrder(CommandContext<CommandSourceStack> context, String type) {
        try {
            ResourceLocation itemId = ResourceLocationArgument.getId(context, "itemID");
            if (AHDatabaseManager.removeServerOrder(itemId.toString(), type)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_remove_order_success", type, itemId), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Removed Server " + type + " Order for " + itemId);
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_remove_order_fail", type, itemId));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_remove_order_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Read-only listing. Each order string from the database is sent untranslated on its own line
     * after a header, and an empty list still returns 1.
     */
    private static int adminListServerOrders(CommandContext<CommandSourceStack> context) {
        List<String> list = AHDatabaseManager.getServerOrdersList();
        if (list.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_orders_empty"), false);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_orders_header"), false);
        for (String order : list) {
            context.getSource().sendSuccess(() -> Component.literal(order), false);
        }
        return 1;
    }

    /**
     * Opens the regular AuctionHouseMenu under a fixed UUID and the name "Server Economy" in place
     * of a player's, so the same menu class works on the entries stored under that UUID. A player
     * is required because the menu has to open on a client.
     */
    private static int adminEditServerOrders(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }
        
        // Fixed UUID under which the Server Economy menu is opened.
        final UUID serverUuid = UUID.fromString("00000000-0000-0000-0000-000000a4a401");
        
        try {
            // Menu opening goes through the platform abstraction. The provider below supplies the
            // menu type, the data sent to the client, the title and the server-side menu.
            Platform.get().openMenu(player, new PlatformHelper.MenuProvider() {
                // Returns the registered auction house menu type, so the client builds the same
                // kind of menu that createMenu builds on the server.
                @Override public MenuType<?> getMenuType() { return AHModRegistry.AUCTION_HOUSE_MENU.get(); }
                // The UUID, display name, columns and rows are written in the order the client-side
                // reader of this menu reads them; the same pair is passed to createMenu so both
                // sides build a matching menu.
                @Override public void writeBuffer(RegistryFriendlyByteBuf buf) { buf.writeUUID(serverUuid); buf.writeUtf("Server Economy"); buf.writeInt(ModConfig.get().columns); buf.writeInt(ModConfig.get().rows); }
                // The window title is a translation key, while the buffer and the menu constructor
                // carry the literal name "Server Economy".
                @Override public Component getDisplayName() { return Component.translatable("welrolin.msg.server_economy_title"); }
                // Builds the server-side half with the sync ID the platform assigns and the same
                // UUID and name written to the buffer, so the two sides stay paired.
                @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory) { return new AuctionHouseMenu(syncId, inventory, serverUuid, "Server Economy"); }
            });
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_economy_fail", e.getMessage()));
            return 0;
        }
    }

    /**
     * Backs up the whole database, tagged with a yyyyMMdd-HHmmss timestamp taken in the server's
     * default time zone. The fixed-width, digits-first format makes tags from one server sort in
     * time order. Success depends only on the boolean the database manager returns.
     */
    private static int adminBackupComplete(CommandContext<CommandSourceStack> context){
        String serverTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        boolean success = AHDatabaseManager.backupCompleteDatabase(serverTime);
        if (success) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.backup_db_success"), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Backup Complete Database");
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("welrolin.msg.backup_db_fail"));
        return 0;
    }

    /**
     * Backs up one player's data. Only the first profile the selector resolves is used, and an
     * empty result fails with player_not_found. Both the UUID and the name go to the database; the
     * name is also used in the feedback and the audit text.
     */
    private static int adminBackupPlayer(CommandContext<CommandSourceStack> context){
        try {
            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.player_not_found"));
                return 0;
            }
            GameProfile profile = profiles.iterator().next();
            UUID uuid = profile.getId();
            String name = profile.getName();
            
            // Same timestamp format as the full backup, so the tags for full and per-player
            // backups follow one pattern.
            String serverTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            boolean success = AHDatabaseManager.backupPlayerAH(uuid, name, serverTime);
            
            if (success) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.backup_player_success", name), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Backup Player AH data: " + name);
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.backup_player_fail"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Restores one player's data from a named backup file. force is true only for the force-import
     * branch and is passed through to the database manager, which returns a status string.
     * "SUCCESS" and "UUID_MISMATCH" are handled by name, and any other string is shown to the
     * admin as the failure detail.
     */
    private static int adminImportPlayer(CommandContext<CommandSourceStack> context, boolean force){
        try {
            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.player_not_found"));
                return 0;
            }
            GameProfile profile = profiles.iterator().next();
            UUID uuid = profile.getId();
            String name = profile.getName();
            
            String fileName = StringArgumentType.getString(context, "backup_file");
            // A relative path, so the folder is resolved against the server's working directory
            // rather than the world folder.
            File backupDir = new File("RPG Auction House Backups");
            // The typed file name is joined under the backup folder as given, with no extension
            // added.
            File backupFile = new File(backupDir, fileName);
            
            // Only the target's UUID is passed, not the name; the name is used only in the
            // messages below.
            String result = AHDatabaseManager.importPlayerAH(uuid, backupFile, force);

            // Compared against the literal first, so the call works on whatever string comes back.
            // A null result would throw here and be reported through the catch block below.
            if (result.equals("SUCCESS")){
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.import_player_success", name), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Imported Player AH data: " + name + " (Force: " + force + ")");
                return 1;
            } else if (result.equals("UUID_MISMATCH")){
                context.getSource().sendFailure(Component.translatable("welrolin.msg.uuid_mismatch"));
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.import_player_fail", result));
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.import_player_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Sends the warning to every online player as a system chat message. The false argument puts
     * it in chat rather than in the action bar overlay. Minutes is at least 1 from its argument
     * type, and the command always returns 1 once the broadcast and the audit entry are done.
     */
    private static int adminBroadcastMaintenance(CommandContext<CommandSourceStack> context) {
        int minutes = IntegerArgumentType.getInteger(context, "minutes");
        
        context.getSource().getServer().getPlayerList().broadcastSystemMessage(Component.translatable("welrolin.msg.maintenance_broadcast", minutes), false);
        
        String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
        AHDatabaseManager.logAudit(adminName, "Broadcasted maintenance warning: " + minutes + " minutes.");
        return 1;
    }

    /**
     * Creates a BUY order for whatever item the player holds in the main hand.
     * getPlayerOrException is inside the try block, so a console caller gets the
     * server_order_error message with the exception text, not the only-players message. The
     * creator name is always the player's own.
     */
    private static int adminAddServerBuyOrderHand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ItemStack stack = player.getMainHandItem();
            if (stack.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.must_hold_item"));
                return 0;
            }
            // Only the item type's registry key is recorded. The held stack's count and any extra
            // data on it are not used, and the stack itself is left in the hand.
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = player.getScoreboardName();
            
            if (AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_buy_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Same as the BUY hand handler, but with the type string "SELL" and the sell-order messages.
     * An empty main hand fails before any argument is read.
     */
    private static int adminAddServerSellOrderHand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ItemStack stack = player.getMainHandItem();
            if (stack.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.must_hold_item"));
                return 0;
            }
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = player.getScoreboardName();
            
            if (AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_sell_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Marks the calling player, keyed by UUID, as not wanting listing announcements. Its messages
     * are literal English text rather than translation keys, unlike most other handlers.
     */
    private static int disableListingMessages(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("Only players can use this command."));
            return 0;
        }

        if (!AHDatabaseManager.isReady()) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.db_not_ready"));
            return 0;
        }

        // Called only after the readiness check, so the flag is never written while the database
        // is unavailable.
        AHDatabaseManager.setListingAnnouncementsDisabled(player.getUUID(), true);
        context.getSource().sendSuccess(() -> Component.literal("Listing announcements disabled."), false);
        return 1;
    }

    /**
     * Reverses disableListingMessages by storing false for the same UUID. It has the same player
     * and readiness checks, and setting the flag twice in a row still reports success.
     */
    private static int enableListingMessages(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("Only players can use this command."));
            return 0;
        }

        if (!AHDatabaseManager.isReady()) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.db_not_ready"));
            return 0;
        }

        AHDatabaseManager.setListingAnnouncementsDisabled(player.getUUID(), false);
        context.getSource().sendSuccess(() -> Component.literal("Listing announcements enabled."), false);
        return 1;
    }
}
