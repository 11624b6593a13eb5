/* Stand-in for Sable's DimensionPhysics: a dimension's atmosphere settings, each one optional. */
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Optional;

public record DimensionPhysics(Optional<Double> basePressure, Optional<BezierResourceFunction> pressureFunction) {
}
