/* Stand-in for Minecraft 1.21.1's ServerPlayer: a connected player in one of the server's levels. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ServerPlayer extends Player {
    public final MinecraftServer server;
    private ServerLevel level;

    public ServerPlayer(final MinecraftServer server, final ServerLevel level, final GameProfile profile) {
        super(profile);
        this.server = server;
        this.level = level;
    }

    public ServerLevel serverLevel() {
        return this.level;
    }

    /** Moves the player to another level, posting PlayerChangedDimensionEvent. */
    public void changeDimension(final ServerLevel destination) {
        final ServerLevel from = this.level;
        this.level = destination;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), destination.dimension()));
    }
}
