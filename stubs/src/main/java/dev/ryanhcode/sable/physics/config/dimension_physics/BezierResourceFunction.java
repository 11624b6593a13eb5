/* Stand-in for Sable's BezierResourceFunction: a curve through Hermite knots (altitude, value, slope),
 * flat beyond the first and last knot. */
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.List;

public final class BezierResourceFunction {
    private final List<BezierPoint> points;

    public BezierResourceFunction(final List<BezierPoint> points) {
        this.points = List.copyOf(points);
    }

    public int pointSize() {
        return this.points.size();
    }

    public List<BezierPoint> getPoints() {
        return this.points;
    }

    public double evaluate(final double altitude) {
        if (this.points.isEmpty()) return 1.0;
        final BezierPoint first = this.points.get(0);
        final BezierPoint last = this.points.get(this.points.size() - 1);
        if (altitude <= first.altitude()) return first.value();
        if (altitude >= last.altitude()) return last.value();
        int i = 0;
        while (altitude >= this.points.get(i + 1).altitude()) i++;
        final BezierPoint a = this.points.get(i);
        final BezierPoint b = this.points.get(i + 1);
        final double span = b.altitude() - a.altitude();
        final double t = (altitude - a.altitude()) / span;
        final double t2 = t * t;
        final double t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * a.value() + (t3 - 2 * t2 + t) * span * a.slope()
                + (3 * t2 - 2 * t3) * b.value() + (t3 - t2) * span * b.slope();
    }

    public record BezierPoint(double altitude, double value, double slope) {
    }
}
