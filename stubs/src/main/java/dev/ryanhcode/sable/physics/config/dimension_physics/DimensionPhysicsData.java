/* Stand-in for Sable's DimensionPhysicsData: each dimension's atmosphere, as datapacks set it
 * (register), falling back to the default profile; pressure is base pressure times the profile. */
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    private static final DimensionPhysics NONE = new DimensionPhysics(Optional.empty(), Optional.empty());
    private static final DimensionPhysics DEFAULT = new DimensionPhysics(Optional.of(1.0), Optional.of(new BezierResourceFunction(List.of(
            new BezierResourceFunction.BezierPoint(-64.0, 1.1, 0.0),
            new BezierResourceFunction.BezierPoint(64.0, 1.0, -0.0008),
            new BezierResourceFunction.BezierPoint(320.0, 0.7, -0.0012),
            new BezierResourceFunction.BezierPoint(1500.0, 0.0, 0.0)))));
    private static final double UNIVERSAL_DRAG = 0.1;
    private static final Map<ResourceKey<Level>, DimensionPhysics> DIMENSIONS = new ConcurrentHashMap<>();

    private DimensionPhysicsData() {}

    public static void register(final ResourceKey<Level> dimension, final DimensionPhysics physics) {
        DIMENSIONS.put(dimension, physics);
    }

    public static DimensionPhysics of(final Level level) {
        return DIMENSIONS.getOrDefault(level.dimension(), NONE);
    }

    public static DimensionPhysics getDefault(final Level level) {
        return DEFAULT;
    }

    public static double getAirPressure(final Level level, final Vector3dc position) {
        final DimensionPhysics physics = of(level);
        final double base = physics.basePressure().orElseGet(() -> DEFAULT.basePressure().orElseThrow());
        final BezierResourceFunction profile = physics.pressureFunction().orElseGet(() -> DEFAULT.pressureFunction().orElseThrow());
        return base * Math.max(0.0, profile.evaluate(position.y()));
    }

    /** Sable's drag on every construction; the mod's mixin zeroes it. */
    public static double getUniversalDrag(final ServerLevel level) {
        return UNIVERSAL_DRAG;
    }
}
