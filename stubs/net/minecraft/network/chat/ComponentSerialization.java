// Stand-in for Minecraft 1.21.1's ComponentSerialization (a component is sent as its resolved text): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            return Component.literal(buf.readUtf());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component value) {
            buf.writeUtf(value.getString());
        }
    };
}
