// Stand-in for Minecraft 1.21.1's MinecraftServer: a world folder, players, commands and ticks: only the members this mod calls.
package net.minecraft.server;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A world folder with one overworld and an in-memory player list, where players join by name with
 * an offline profile and permission level 4 or 0, unlike the game, which logs players in over the
 * network and reads operators from its ops list.
 */
public class MinecraftServer {
    private final Path worldPath;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerLevel overworld = new ServerLevel();
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.Frozen() { };
    private Commands commands;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    /** Registers the commands, then fires SERVER_STARTING. */
    public void start() {
        commands = new Commands();
        // The build context is passed as null and the selection is always INTEGRATED here, while
        // the game passes its real command build context and its own selection.
        CommandRegistrationEvent.EVENT.invoker().register(commands.getDispatcher(), null, Commands.CommandSelection.INTEGRATED);
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(this);
    }

    /** Players leave, then SERVER_STOPPING fires. */
    public void stop() {
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
    }

    public ServerPlayer join(String name, boolean op) {
        ServerPlayer player = new ServerPlayer(this, overworld, UUIDUtil.createOfflineProfile(name), op ? 4 : 0);
        playerList.placeNewPlayer(player);
        return player;
    }

    /** One tick: every open menu broadcasts its changes, then SERVER_POST fires. */
    public void tick() {
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            if (player.containerMenu != null) player.containerMenu.broadcastChanges();
        }
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }
}
