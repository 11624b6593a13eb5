/* Stand-in for Sable's server sub-level container: the constructions of one server level, stepped
 * by its physics system after each level tick. */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ServerSubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            final ServerSubLevelContainer container;
            synchronized (CONTAINERS) {
                container = CONTAINERS.get(event.getLevel());
            }
            if (container != null) container.physics.tick(container.subLevels);
        });
    }

    private final ServerLevel level;
    private final SubLevelPhysicsSystem physics;
    private final List<ServerSubLevel> subLevels = new CopyOnWriteArrayList<>();

    private ServerSubLevelContainer(final ServerLevel level) {
        this.level = level;
        this.physics = new SubLevelPhysicsSystem(level);
    }

    public static ServerSubLevelContainer getContainer(final ServerLevel level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, ServerSubLevelContainer::new);
        }
    }

    /** A new, empty construction. */
    public ServerSubLevel allocateSubLevel() {
        final ServerSubLevel subLevel = new ServerSubLevel(this.level, UUID.randomUUID());
        this.subLevels.add(subLevel);
        return subLevel;
    }

    public void removeSubLevel(final ServerSubLevel subLevel) {
        subLevel.getPlot().onRemove();
        this.subLevels.remove(subLevel);
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return this.subLevels;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return this.physics;
    }
}
