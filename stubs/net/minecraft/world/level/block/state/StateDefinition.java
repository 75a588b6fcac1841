// Stand-in for Minecraft 1.21.1's StateDefinition: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    final List<Property<?>> properties;
    private BlockState first;

    StateDefinition(List<Property<?>> properties) {
        this.properties = properties;
    }

    /**
     * Gives the state that firstState stored, or null before it runs; the real definition builds
     * every combination, and any() gives the first.
     */
    public BlockState any() {
        return first;
    }

    public static class Builder<O, S> {
        final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(properties);
        }
    }

    /** The first state: every property at its first possible value. */
    public static BlockState firstState(Block block, StateDefinition<Block, BlockState> definition) {
        BlockState state = new BlockState(block, new java.util.LinkedHashMap<>());
        for (Property<?> property : definition.properties) state.values.put(property, property.getPossibleValues().get(0));
        ((StateDefinition<?, ?>) definition).first = state;
        return state;
    }
}
