/* Stand-in for Sable's QueuedForceGroup: the point forces of one group recorded for the debug overlay. */
package dev.ryanhcode.sable.api.physics.force;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3dc;

public final class QueuedForceGroup {
    private final List<Vector3dc[]> pointForces = new CopyOnWriteArrayList<>();

    public void recordPointForce(final Vector3dc at, final Vector3dc force) {
        this.pointForces.add(new Vector3dc[]{at, force});
    }

    public List<Vector3dc[]> getPointForces() {
        return this.pointForces;
    }
}
