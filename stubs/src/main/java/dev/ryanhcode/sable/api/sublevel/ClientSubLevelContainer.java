/* Stand-in for Sable's client sub-level container. sync() stands in for Sable's network: it mirrors
 * the server's constructions into the client level, copying changed blocks (through the plot's
 * onBlockChange) and each tick's poses. */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;

public final class ClientSubLevelContainer {
    private static final Map<ClientLevel, ClientSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final ClientLevel level;
    private final List<ClientSubLevel> subLevels = new CopyOnWriteArrayList<>();
    private final Map<UUID, Long> versions = new HashMap<>();
    private final ClientSableInterpolationState interpolation = new ClientSableInterpolationState();

    private ClientSubLevelContainer(final ClientLevel level) {
        this.level = level;
    }

    public static synchronized ClientSubLevelContainer getContainer(final ClientLevel level) {
        return CONTAINERS.computeIfAbsent(level, ClientSubLevelContainer::new);
    }

    public List<ClientSubLevel> getAllSubLevels() {
        return this.subLevels;
    }

    public ClientSableInterpolationState getInterpolation() {
        return this.interpolation;
    }

    public void sync(final Collection<ServerSubLevel> server) {
        this.subLevels.removeIf(client -> server.stream().noneMatch(s -> s.getUniqueId().equals(client.getUniqueId())));
        for (final ServerSubLevel source : server) {
            final ClientSubLevel client = this.subLevels.stream().filter(c -> c.getUniqueId().equals(source.getUniqueId()))
                    .findFirst().orElseGet(() -> {
                        final ClientSubLevel created = new ClientSubLevel(this.level, source.getUniqueId());
                        created.logicalPose().set(source.logicalPose());
                        this.subLevels.add(created);
                        return created;
                    });
            if (this.versions.getOrDefault(client.getUniqueId(), -1L) != source.getPlot().version()) {
                client.getPlot().getBlocks().keySet().stream().filter(pos -> !source.getPlot().getBlocks().containsKey(pos))
                        .toList().forEach(pos -> client.getPlot().setBlock(pos, Blocks.AIR));
                source.getPlot().getBlocks().forEach((pos, state) -> {
                    if (client.getPlot().getBlockState(pos) != state) client.getPlot().setBlock(pos, state);
                });
                this.versions.put(client.getUniqueId(), source.getPlot().version());
            }
            client.lastPose().set(client.logicalPose());
            client.logicalPose().set(source.logicalPose());
        }
    }
}
