/*
 * Defines a block that faces its placer, opens the auction-house menu for a server player who uses
 * it, and carries an AuctionHouseBlockEntity. The facing lives in the block state, so
 * createBlockStateDefinition must register FACING before the constructor and getStateForPlacement
 * can set it. The world creates the block entity through newBlockEntity; onPlace then asks that
 * entity to spawn its hologram, and onRemove asks it to remove the hologram. onRemove does this
 * only when the block itself is replaced, so changing only this block's state keeps the hologram.
 */
package com.welrolin.block;

import com.welrolin.block.entity.AuctionHouseBlockEntity;
import com.welrolin.inventory.AuctionHouseMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The auction house block: faces the player who placed it, opens the auction house on right-click
 * and keeps its block entity's hologram while it stands.
 */
public class AuctionHouseBlock extends Block implements EntityBlock {
    /**
     * Reuses the vanilla horizontal facing property, which holds only NORTH, SOUTH, EAST or WEST.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public AuctionHouseBlock(Properties properties) {
        super(properties);
        // NORTH is what defaultBlockState carries wherever a state is taken without a placement
        // context.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, setValue(FACING, ...) on this block's states would throw, because a state
        // only accepts properties added here.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's horizontal look, so the front turns toward them: a player
        // looking north gets a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AuctionHouseBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens only on the logical server and only for a ServerPlayer; the client side
        // just reports the interaction.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            AuctionHouseMenu.open(serverPlayer);
        }
        // Reports success on both sides, whether or not a menu was opened, so the use is not
        // passed on to other handling.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The pattern check skips the hologram when no AuctionHouseBlockEntity is found at the
        // position.
        if (level.getBlockEntity(pos) instanceof AuctionHouseBlockEntity auctionHouse) {
            auctionHouse.spawnHologram();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Same-block state changes are skipped so the hologram survives them. This runs before
        // super, which can drop the block entity, so the entity can still be looked up.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AuctionHouseBlockEntity auctionHouse) {
            auctionHouse.removeHologram();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
