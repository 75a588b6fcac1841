// Stand-in for RPG Warehouse's NeoForge PlatformHelper, bound to the stand-in host: only the members this mod calls.
package com.rpgwarehouse.storage.platform;

import dev.architectury.event.events.common.PlayerEvent;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Runs registration, payload traffic and menu opening inside one process. A payload is encoded at
 * send time with the codec registered for its id. It is decoded and handed to the registered
 * receiver only when the Connection queue runs, so a missing codec throws at send while a missing
 * receiver drops the payload. Items go into the built-in item registry, but blocks, block entity
 * types and menu types are only built once and held by the returned supplier. openMenu sets the
 * server menu first, then queues the client menu and screen, then mirrors slot changes to the
 * client menu with the same container id.
 */
public class HostPlatformHelper implements PlatformHelper {
    private final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toClientCodecs = new HashMap<>();
    private final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toServerCodecs = new HashMap<>();
    private final Map<ResourceLocation, BiConsumer<Object, ServerPlayer>> serverReceivers = new HashMap<>();
    private final Map<ResourceLocation, BiConsumer<Object, Player>> clientReceivers = new HashMap<>();

    @Override
    public <T extends Block> Supplier<T> registerBlock(String id, Supplier<T> factory) {
        T block = factory.get();
        return () -> block;
    }

    @Override
    public <T extends Item> Supplier<T> registerItem(String id, Supplier<T> factory) {
        T item = BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), factory.get());
        return () -> item;
    }

    @Override
    public <T extends BlockEntity> Supplier<BlockEntityType<T>> registerBlockEntity(String id, Supplier<BlockEntityType<T>> factory) {
        BlockEntityType<T> type = factory.get();
        return () -> type;
    }

    @Override
    public <T extends AbstractContainerMenu> Supplier<MenuType<T>> registerMenu(String id, MenuType.Factory<T> factory) {
        MenuType<T> type = new MenuType<>(factory);
        return () -> type;
    }

    @Override
    public <T extends CustomPacketPayload> void registerS2CPayload(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        toClientCodecs.put(type.id(), codec);
    }

    @Override
    public <T extends CustomPacketPayload> void registerC2SPayload(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        toServerCodecs.put(type.id(), codec);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void registerServerReceiver(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        toServerCodecs.put(type.id(), codec);
        serverReceivers.put(type.id(), (BiConsumer<Object, ServerPlayer>) (BiConsumer<?, ServerPlayer>) handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void registerClientReceiver(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, Player> handler) {
        toClientCodecs.put(type.id(), codec);
        clientReceivers.put(type.id(), (BiConsumer<Object, Player>) (BiConsumer<?, Player>) handler);
    }

    /** Encodes now with the payload's codec; the server decodes and handles it when the queue is flushed. */
    @Override
    public void sendToServer(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = encode(toServerCodecs, payload);
        ResourceLocation id = payload.type().id();
        Connection.fromClient(player -> {
            Object decoded = toServerCodecs.get(id).decode(buf);
            BiConsumer<Object, ServerPlayer> receiver = serverReceivers.get(id);
            if (receiver != null) receiver.accept(decoded, player);
        });
    }

    /** Encodes now; only the client of this process (playing as that player) receives it. */
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = encode(toClientCodecs, payload);
        ResourceLocation id = payload.type().id();
        if (!Connection.isClientOf(player)) return;
        Minecraft mc = Minecraft.getInstance();
        Connection.toClient(() -> {
            Object decoded = toClientCodecs.get(id).decode(buf);
            BiConsumer<Object, Player> receiver = clientReceivers.get(id);
            if (receiver != null && mc.player != null) receiver.accept(decoded, mc.player);
        });
    }

    @SuppressWarnings("unchecked")
    private RegistryFriendlyByteBuf encode(Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, Object> codec = (StreamCodec<? super RegistryFriendlyByteBuf, Object>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        codec.encode(buf, payload);
        return buf;
    }

    /**
     * Builds the server menu, writes the opening data, and has the client build its own menu from
     * the registered menu type (reading that data) and its screen from the registered screen factory.
     */
    @Override
    public void openMenu(ServerPlayer player, MenuProvider provider) {
        if (player.containerMenu != null) player.closeContainer();
        int id = player.nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, player.getInventory());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.getServer().registryAccess());
        provider.writeBuffer(buf);
        player.containerMenu = menu;
        if (!Connection.isClientOf(player)) return;
        Minecraft mc = Minecraft.getInstance();
        MenuType<?> type = provider.getMenuType();
        var title = provider.getDisplayName();
        Connection.toClient(() -> {
            AbstractContainerMenu clientMenu = type.create(id, mc.player.getInventory(), buf);
            mc.player.containerMenu = clientMenu;
            @SuppressWarnings("unchecked")
            RegisterMenuScreensEvent.ScreenConstructor<AbstractContainerMenu, Screen> factory =
                    (RegisterMenuScreensEvent.ScreenConstructor<AbstractContainerMenu, Screen>) RegisterMenuScreensEvent.FACTORIES.get(type);
            if (factory != null) mc.setScreen(factory.create(clientMenu, mc.player.getInventory(), title));
        });
        menu.setSynchronizer((slot, stack) -> Connection.toClient(() -> {
            AbstractContainerMenu clientMenu = mc.player == null ? null : mc.player.containerMenu;
            if (clientMenu == null || clientMenu.containerId != id) return;
            if (slot < 0) clientMenu.setCarried(stack);
            else if (slot < clientMenu.slots.size()) clientMenu.getSlot(slot).set(stack);
        }));
        menu.sendAllDataToRemote();
    }

    @Override
    public void registerPlayerJoin(Consumer<ServerPlayer> listener) {
        PlayerEvent.PLAYER_JOIN.register(listener::accept);
    }
}
