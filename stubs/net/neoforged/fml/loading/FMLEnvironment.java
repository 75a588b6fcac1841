// Stand-in for NeoForge's FMLEnvironment: only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Single-player: one process holds the integrated server and the client. */
    public static Dist dist = Dist.CLIENT;
}
