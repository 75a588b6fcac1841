// Stand-in for Minecraft 1.21.1's Connection: the two packet queues of one single-player game: only the members this mod calls.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private static final Deque<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Deque<Runnable> TO_CLIENT = new ArrayDeque<>();

    public static void toServer(Runnable delivery) {
        TO_SERVER.add(delivery);
    }

    public static void toClient(Runnable delivery) {
        TO_CLIENT.add(delivery);
    }

    /** Whether the client of this process plays as that server player. */
    public static boolean isClientOf(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(player.getUUID());
    }

    /** Queues a delivery to the server player the client plays as now; dropped if that player has left. */
    public static void fromClient(Consumer<ServerPlayer> delivery) {
        Minecraft mc = Minecraft.getInstance();
        UUID sender = mc.player.getUUID();
        toServer(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(sender);
            if (player != null) delivery.accept(player);
        });
    }

    /** Delivers what is queued each way, and the client's tasks, until nothing is left. */
    public static void flush() {
        for (int round = 0; round < 1000; round++) {
            boolean idle = true;
            while (!TO_SERVER.isEmpty()) {
                TO_SERVER.poll().run();
                idle = false;
            }
            while (!TO_CLIENT.isEmpty()) {
                TO_CLIENT.poll().run();
                idle = false;
            }
            if (Minecraft.getInstance().runTasks()) idle = false;
            if (idle) return;
        }
    }
}
