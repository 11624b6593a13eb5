/* Stand-in for Sable's Pose3dc: a read-only pose. A plot-local point p sits in the world at
 * position + orientation * ((p - rotationPoint) * scale). */
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Plot-local point to world, in place. */
    Vector3d transformPosition(Vector3d point);

    /** World direction to plot-local, in place. */
    Vector3d transformNormalInverse(Vector3d normal);
}
