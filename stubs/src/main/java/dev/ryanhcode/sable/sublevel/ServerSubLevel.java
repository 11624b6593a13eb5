/* Stand-in for Sable's ServerSubLevel: a construction simulated by the server, with its mass
 * properties (recomputed when its blocks change) and its queued debug force groups. */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public final class ServerSubLevel extends SubLevel {
    private final Map<ForceGroup, QueuedForceGroup> queuedForces = new ConcurrentHashMap<>();
    private volatile boolean trackingQueuedForces;
    private MassData mass;
    private long massVersion = -1;

    public ServerSubLevel(final ServerLevel level, final UUID id) {
        super(level, id);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public synchronized MassData getMassTracker() {
        if (this.massVersion != getPlot().version()) {
            this.mass = MassData.of(getPlot());
            this.massVersion = getPlot().version();
        }
        return this.mass;
    }

    public boolean isTrackingIndividualQueuedForces() {
        return this.trackingQueuedForces;
    }

    /** Whether the debug overlay asks for each force group's forces. */
    public void setTrackingIndividualQueuedForces(final boolean tracking) {
        this.trackingQueuedForces = tracking;
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(final ForceGroup group) {
        return this.queuedForces.computeIfAbsent(group, ignored -> new QueuedForceGroup());
    }
}
