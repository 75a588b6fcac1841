/*
 * Keeps a floating name label above an auction house block by spawning an invisible, gravity-free
 * marker armor stand with a visible translated custom name. The block entity remembers that
 * stand's UUID and writes it into its NBT, so after a reload spawnHologram can find the same
 * entity again instead of adding another one. removeHologram discards the stand and forgets the
 * UUID. Both methods return early unless the level exists and is the server side.
 */
package com.welrolin.block.entity;

import com.welrolin.registry.AHModRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AuctionHouseBlockEntity extends BlockEntity {

    /**
     * Null until a stand has been spawned, and null again after removeHologram.
     */
    private UUID hologramUuid;

    public AuctionHouseBlockEntity(BlockPos pos, BlockState state) {
        super(AHModRegistry.AUCTION_HOUSE_ENTITY.get(), pos, state);
    }

    public void spawnHologram() {
        if (level == null || level.isClientSide) return;
        ServerLevel serverLevel = (ServerLevel) level;
        
        // Anti-duplicate check
        if (hologramUuid != null) {
            // getEntity returns null when no loaded entity has this UUID, and in that case a new
            // stand is spawned below.
            Entity existing = serverLevel.getEntity(hologramUuid);
            if (existing != null && existing.isAlive()) {
                return;
            }
        }

        // The 0.5 offsets centre the stand over the block horizontally, and the name floats
        // relative to y + 0.9.
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 0.9;
        double z = worldPosition.getZ() + 0.5;

        ArmorStand armorStand = new ArmorStand(serverLevel, x, y, z);
        armorStand.setCustomName(Component.translatable("welrolin.hologram.auction_house"));
        armorStand.setCustomNameVisible(true);
        armorStand.setInvisible(true);
        armorStand.setNoGravity(true);
        setArmorStandFlag(armorStand, ArmorStand.CLIENT_FLAG_SHOW_ARMS, true);
        setArmorStandFlag(armorStand, ArmorStand.CLIENT_FLAG_MARKER, true);

        // The UUID is kept only if the world accepted the entity, and setChanged marks the block
        // entity dirty so saveAdditional writes the new UUID.
        if (serverLevel.addFreshEntity(armorStand)) {
            this.hologramUuid = armorStand.getUUID();
            setChanged();
        }
    }

    /**
     * Reads the current flags byte first so other bits survive, for example b = 0b0100 with flag
     * 0b0001 becomes 0b0101 when set, and 0b0100 & ~0b0001 leaves 0b0100 when cleared.
     */
    private void setArmorStandFlag(ArmorStand stand, int flag, boolean val) {
        byte b = stand.getEntityData().get(ArmorStand.DATA_CLIENT_FLAGS);
        if (val) b = (byte) (b | flag); else b = (byte) (b & ~flag);
        stand.getEntityData().set(ArmorStand.DATA_CLIENT_FLAGS, b);
    }

    public void removeHologram() {
        if (level == null || level.isClientSide || hologramUuid == null) return;
        ServerLevel serverLevel = (ServerLevel) level;
        Entity existing = serverLevel.getEntity(hologramUuid);
        // If the stand isn't loaded nothing is discarded, but the UUID is still cleared below.
        if (existing != null) existing.discard();
        this.hologramUuid = null;
        setChanged();
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // When the tag lacks the key, the field keeps its current value.
        if (tag.hasUUID("HologramUUID")) hologramUuid = tag.getUUID("HologramUUID");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (hologramUuid != null) tag.putUUID("HologramUUID", hologramUuid);
    }
}
