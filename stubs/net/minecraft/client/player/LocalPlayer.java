// Stand-in for Minecraft 1.21.1's LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    private final int permissionLevel;

    public LocalPlayer(GameProfile profile, int permissionLevel) {
        super(new Level(true), profile);
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** Closes the screen here and tells the server to close this player's menu. */
    public void closeContainer() {
        containerMenu = null;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        Connection.fromClient(ServerPlayer::doCloseContainer);
    }
}
