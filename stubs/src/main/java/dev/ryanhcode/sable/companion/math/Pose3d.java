/* Stand-in for Sable's Pose3d: a mutable pose. */
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    public Pose3d set(final Pose3dc other) {
        this.position.set(other.position());
        this.orientation.set(other.orientation());
        this.rotationPoint.set(other.rotationPoint());
        this.scale.set(other.scale());
        return this;
    }

    @Override
    public Vector3d position() {
        return this.position;
    }

    @Override
    public Quaterniond orientation() {
        return this.orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return this.rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return this.scale;
    }

    @Override
    public Vector3d transformPosition(final Vector3d point) {
        return this.orientation.transform(point.sub(this.rotationPoint).mul(this.scale)).add(this.position);
    }

    @Override
    public Vector3d transformNormalInverse(final Vector3d normal) {
        return this.orientation.transformInverse(normal);
    }
}
