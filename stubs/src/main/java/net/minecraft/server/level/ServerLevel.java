// Stand-in for net.minecraft.server.level.ServerLevel: a server-side level of a MinecraftServer.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
