// Stand-in for Minecraft 1.21.1's Level: blocks by position, with the blocks' place and remove hooks: only the members this mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    /** What an unset position holds. */
    public static final BlockState AIR = new Block(Block.Properties.of()).defaultBlockState();

    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Sets the state. When the block changes, the old block's remove hook runs and its block entity
     * goes, then a block entity is made for a block that makes one and the new block's place hook runs.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (!sameBlock && old != AIR) {
            old.onRemove(this, pos, state, false);
            blockEntities.remove(pos);
        }
        if (state == AIR) blocks.remove(pos); else blocks.put(pos, state);
        if (!sameBlock && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                blockEntities.put(pos, blockEntity);
            }
        }
        if (!sameBlock && state != AIR) state.onPlace(this, pos, old, false);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos) == AIR) return false;
        return setBlock(pos, AIR, 3);
    }
}
