// Stand-in for RPG Warehouse's PlatformHelper, the loader bridge: only the members this mod calls.
package com.rpgwarehouse.storage.platform;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Declares the loader bridge that HostPlatformHelper implements: each registration call returns a
 * supplier of the built object, each receiver pairs a payload type with its codec and handler, and
 * MenuProvider gives the menu type, opening data, title and server menu that openMenu uses.
 */
public interface PlatformHelper {
    <T extends Block> Supplier<T> registerBlock(String id, Supplier<T> factory);

    <T extends Item> Supplier<T> registerItem(String id, Supplier<T> factory);

    <T extends BlockEntity> Supplier<BlockEntityType<T>> registerBlockEntity(String id, Supplier<BlockEntityType<T>> factory);

    <T extends AbstractContainerMenu> Supplier<MenuType<T>> registerMenu(String id, MenuType.Factory<T> factory);

    <T extends CustomPacketPayload> void registerS2CPayload(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec);

    <T extends CustomPacketPayload> void registerC2SPayload(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec);

    <T extends CustomPacketPayload> void registerServerReceiver(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler);

    <T extends CustomPacketPayload> void registerClientReceiver(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Player> handler);

    void sendToServer(CustomPacketPayload payload);

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    void openMenu(ServerPlayer player, MenuProvider provider);

    void registerPlayerJoin(Consumer<ServerPlayer> listener);

    interface MenuProvider {
        MenuType<?> getMenuType();

        void writeBuffer(RegistryFriendlyByteBuf buf);

        Component getDisplayName();

        AbstractContainerMenu createMenu(int syncId, Inventory inventory);
    }
}
