/* Stand-in for Minecraft 1.21.1's MinecraftServer: an overworld and a nether kept in one storage
 * folder, the command dispatcher, the player list, and the ticks the host asks for. Starting posts
 * RegisterCommandsEvent; stopping saves the levels' data and posts ServerStoppedEvent. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private long nextTickNanos = System.nanoTime();

    public MinecraftServer(final Path storage) {
        for (final ResourceKey<Level> key : new ResourceKey[]{Level.OVERWORLD, Level.NETHER}) {
            this.levels.put(key, new ServerLevel(this, key,
                    new DimensionDataStorage(storage.resolve(key.location().getPath()).resolve("data"))));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.commands.getDispatcher()));
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(final ResourceKey<Level> key) {
        return this.levels.get(key);
    }

    public Commands getCommands() {
        return this.commands;
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    /** One game tick of every level, at most twenty a second as on a real server. */
    public void tick() {
        this.levels.values().forEach(ServerLevel::tick);
        final long wait = this.nextTickNanos - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait);
        // A late tick restarts the schedule from now, so lost time is never made up; Minecraft
        // runs ticks back to back to catch up.
        this.nextTickNanos = Math.max(this.nextTickNanos, System.nanoTime()) + TICK_NANOS;
    }

    /** A datapack reload, which resends the synced data to every player. */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this.playerList, null));
    }

    public void stop() {
        this.levels.values().forEach(level -> level.getDataStorage().save());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
