/* Stand-in for Minecraft 1.21.1's PlayerList: the players online. Placing one sends it the datapacks
 * (OnDatapackSyncEvent for that player, as NeoForge posts it) and posts PlayerLoggedInEvent. */
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return this.players;
    }

    public void placeNewPlayer(final ServerPlayer player) {
        this.players.add(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(final ServerPlayer player) {
        this.players.remove(player);
    }
}
