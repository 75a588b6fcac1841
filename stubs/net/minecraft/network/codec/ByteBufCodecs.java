// Stand-in for Minecraft 1.21.1's ByteBufCodecs: only the members this mod calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = of(FriendlyByteBuf::readBoolean, FriendlyByteBuf::writeBoolean);
    StreamCodec<FriendlyByteBuf, Integer> INT = of(FriendlyByteBuf::readInt, FriendlyByteBuf::writeInt);
    StreamCodec<FriendlyByteBuf, Long> VAR_LONG = of(FriendlyByteBuf::readVarLong, FriendlyByteBuf::writeVarLong);
    /**
     * The game's STRING_UTF8 caps strings at 32767 characters; this one has no cap.
     */
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = of(FriendlyByteBuf::readUtf, FriendlyByteBuf::writeUtf);

    private static <V> StreamCodec<FriendlyByteBuf, V> of(Function<FriendlyByteBuf, V> reader, BiConsumer<FriendlyByteBuf, V> writer) {
        return new StreamCodec<>() {
            @Override
            public V decode(FriendlyByteBuf buf) {
                return reader.apply(buf);
            }

            @Override
            public void encode(FriendlyByteBuf buf, V value) {
                writer.accept(buf, value);
            }
        };
    }
}
