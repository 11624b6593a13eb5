/* Stand-in for Sable's RigidBodyHandle: a sub-level's velocities. Impulses arrive in the body's
 * own frame, about its centre of mass; integrate() moves the pose. No gravity acts here. */
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private static final Map<ServerSubLevel, RigidBodyHandle> HANDLES = new WeakHashMap<>();

    private final ServerSubLevel subLevel;
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();
    private final Vector3d impulse = new Vector3d();

    private RigidBodyHandle(final ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static synchronized RigidBodyHandle of(final ServerSubLevel subLevel) {
        return HANDLES.computeIfAbsent(subLevel, RigidBodyHandle::new);
    }

    public Vector3d getLinearVelocity(final Vector3d dest) {
        return dest.set(this.linear);
    }

    public Vector3d getAngularVelocity(final Vector3d dest) {
        return dest.set(this.angular);
    }

    public void setLinearVelocity(final Vector3dc velocity) {
        this.linear.set(velocity);
    }

    public void applyLinearAndAngularImpulse(final Vector3dc force, final Vector3dc torque, final boolean wakeUp) {
        final MassData mass = this.subLevel.getMassTracker();
        if (mass.isInvalid()) return;
        final Quaterniond orientation = this.subLevel.logicalPose().orientation();
        final Vector3d worldImpulse = orientation.transform(new Vector3d(force));
        this.impulse.add(worldImpulse);
        this.linear.fma(1.0 / mass.getMass(), worldImpulse);
        this.angular.add(orientation.transform(mass.getInverseInertiaTensor().transform(new Vector3d(torque))));
    }

    /** World-frame linear impulse received since the last call. */
    public Vector3d takeImpulse(final Vector3d dest) {
        dest.set(this.impulse);
        this.impulse.zero();
        return dest;
    }

    public void integrate(final double seconds) {
        final Pose3d pose = this.subLevel.logicalPose();
        pose.position().fma(seconds, this.linear);
        final double rate = this.angular.length();
        if (rate > 1.0e-12) {
            pose.orientation().premul(new Quaterniond().fromAxisAngleRad(
                    this.angular.x / rate, this.angular.y / rate, this.angular.z / rate, rate * seconds)).normalize();
        }
    }
}
