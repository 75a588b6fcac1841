// Stand-in for Architectury's TickEvent: only the members this mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    Event<Server> SERVER_POST = new Event<>(Server.class);

    @FunctionalInterface
    interface Server {
        void tick(MinecraftServer server);
    }
}
