/*
 * Registers the auction house block, its item, its block entity type and its menu type through the
 * platform layer, and keeps the returned suppliers in static fields. init must run before any
 * field is read, because every field is null until then. The item and block entity factories call
 * AUCTION_HOUSE.get(), so the block must be registered first, as it is here.
 */
package com.welrolin.registry;

import com.welrolin.block.AuctionHouseBlock;
import com.welrolin.block.entity.AuctionHouseBlockEntity;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.platform.Platform;

import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class AHModRegistry {
    
    /**
     * Null until init runs.
     */
    public static Supplier<Block> AUCTION_HOUSE;
    public static Supplier<Item> AUCTION_HOUSE_ITEM;
    
    public static Supplier<BlockEntityType<AuctionHouseBlockEntity>> AUCTION_HOUSE_ENTITY;
    
    public static Supplier<MenuType<AuctionHouseMenu>> AUCTION_HOUSE_MENU;

    public static void init() {
        AUCTION_HOUSE = Platform.get().registerBlock("welrolin:auction_house", 
            () -> new AuctionHouseBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.5f).noOcclusion()));
        
        AUCTION_HOUSE_ITEM = Platform.get().registerItem("welrolin:auction_house",
            () -> new BlockItem(AUCTION_HOUSE.get(), new Item.Properties()));
            
        AUCTION_HOUSE_ENTITY = Platform.get().registerBlockEntity("welrolin:auction_house",
            () -> BlockEntityType.Builder.of(AuctionHouseBlockEntity::new, AUCTION_HOUSE.get()).build(null));

        AUCTION_HOUSE_MENU = Platform.get().registerMenu("welrolin:auction_house_menu", 
            (syncId, inventory, buf) -> new AuctionHouseMenu(syncId, inventory, buf));
    }
}
