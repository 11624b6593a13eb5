/* Stand-in for Minecraft 1.21.1's ServerLevel: a server dimension with its data storage; each tick
 * advances its clock and posts LevelTickEvent.Post. */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension, final DimensionDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    public void tick() {
        // Only the clock advances, and no LevelTickEvent.Pre is posted as on a NeoForge server.
        this.gameTime++;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
