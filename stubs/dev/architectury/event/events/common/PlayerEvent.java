// Stand-in for Architectury's PlayerEvent: only the members this mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.level.ServerPlayer;

public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = new Event<>(PlayerJoin.class);
    Event<PlayerQuit> PLAYER_QUIT = new Event<>(PlayerQuit.class);

    @FunctionalInterface
    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    @FunctionalInterface
    interface PlayerQuit {
        void quit(ServerPlayer player);
    }
}
