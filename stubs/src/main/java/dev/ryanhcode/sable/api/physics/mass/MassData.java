/* Stand-in for Sable's MassData: mass, centre of mass and inverse inertia of a plot's blocks, one
 * unit of mass per cubic block of shape volume, in plot coordinates. */
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.EmptyBlockGetter;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MassData {
    private final double mass;
    private final Vector3d centreOfMass;
    private final Matrix3d inverseInertia;

    private MassData(final double mass, final Vector3d centreOfMass, final Matrix3d inverseInertia) {
        this.mass = mass;
        this.centreOfMass = centreOfMass;
        this.inverseInertia = inverseInertia;
    }

    public static MassData of(final LevelPlot plot) {
        final List<double[]> boxes = new ArrayList<>();
        plot.getBlocks().forEach((pos, state) -> state.getShape(EmptyBlockGetter.INSTANCE, pos).forAllBoxes(
                (x0, y0, z0, x1, y1, z1) -> boxes.add(new double[]{pos.getX() + x0, pos.getY() + y0, pos.getZ() + z0,
                        pos.getX() + x1, pos.getY() + y1, pos.getZ() + z1})));
        double mass = 0.0;
        final Vector3d centre = new Vector3d();
        for (final double[] b : boxes) {
            final double v = (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
            mass += v;
            centre.add(v * (b[0] + b[3]) / 2, v * (b[1] + b[4]) / 2, v * (b[2] + b[5]) / 2);
        }
        if (!(mass > 0.0)) return new MassData(0.0, centre, new Matrix3d().zero());
        centre.div(mass);
        // Second moments about the centre of mass, each box adding its own extent² / 12.
        final Matrix3d moments = new Matrix3d().zero();
        for (final double[] b : boxes) {
            final double v = (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
            final double[] d = new double[3];
            final double[] own = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                d[axis] = (b[axis] + b[axis + 3]) / 2 - centre.get(axis);
                own[axis] = (b[axis + 3] - b[axis]) * (b[axis + 3] - b[axis]) / 12.0;
            }
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    moments.set(i, j, moments.get(i, j) + v * (d[i] * d[j] + (i == j ? own[i] : 0.0)));
        }
        final double trace = moments.m00 + moments.m11 + moments.m22;
        final Matrix3d inertia = new Matrix3d().scaling(trace).sub(moments);
        return new MassData(mass, centre, inertia.invert());
    }

    public boolean isInvalid() {
        return !(this.mass > 0.0);
    }

    public Vector3dc getCenterOfMass() {
        return this.centreOfMass;
    }

    public double getMass() {
        return this.mass;
    }

    public Matrix3dc getInverseInertiaTensor() {
        return this.inverseInertia;
    }
}
