// Stand-in for Minecraft 1.21.1's PlayerList: only the members this mod calls.
package net.minecraft.server.players;

import dev.architectury.event.events.common.PlayerEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The overlay flag of broadcastSystemMessage is ignored here, while the game shows overlay lines
 * in the action bar instead of chat.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
    }

    public void remove(ServerPlayer player) {
        if (player.containerMenu != null) player.closeContainer();
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        players.remove(player);
    }
}
