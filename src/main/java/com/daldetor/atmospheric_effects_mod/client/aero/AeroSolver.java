package com.daldetor.atmospheric_effects_mod.client.aero;

import com.daldetor.atmospheric_effects_mod.client.hull.HullMesh;
import com.daldetor.atmospheric_effects_mod.hull.VoxelMask;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Distributes the surface heating across a craft's hull from the freestream state and each
 * panel's own local velocity.
 *
 * <p><b>Visibility</b> is traced along the air stream ({@link AeroSolution#exposure}); a panel in
 * the shadow keeps only a faint residual heating.
 *
 * <p>Allocation-free in steady state: the velocity at each panel is rebuilt in place from the
 * cached linear and angular velocity, and the exposure trace runs only when the flow direction
 * has actually turned.
 */
public final class AeroSolver {

    /**
     * Centroid speed after scaling, below which the craft is reported dark.
     */
    private static final double MIN_SPEED = 8.0;
    /**
     * Cosine of the largest flow turn, about 3.5 degrees, that reuses the previous exposure trace.
     */
    private static final float EXPOSURE_TOLERANCE = 0.9981f;
    // Shadowed panels still heat faintly.
    private static final double SHADOWED_PLASMA = 0.10;
    private static final double SHADOWED_COMPRESSION = 0.02;

    private final Vector3d localVelocity = new Vector3d();
    private final Vector3d localAngular = new Vector3d();
    private final Vector3d pivot = new Vector3d();
    private final Vector3d scratch = new Vector3d();
    private final Quaterniond inverseOrientation = new Quaterniond();
    private final Vector3f flowLocal = new Vector3f();
    private final Vector3f flowWorld = new Vector3f();

    /**
     * @param motion the filtered motion (velocity, angular velocity, unsteadiness)
     * @param freestream the resolved ambient static state and density ratio
     * @param heatRateScale a global speed multiplier
     * @param out the solution to fill in
     * @return {@code true} if the craft is hot enough to render
     */
    public boolean solve(HullMesh mesh, Pose3dc pose, CraftMotion motion, Freestream freestream,
                         double heatRateScale, AeroSolution out) {
        // No velocity override, and no extra visual scaling.
        return solve(mesh, pose, motion, freestream, heatRateScale, out, null, 1.0);
    }

    /**
     * @param linearVelocityOverride world-frame linear velocity to use instead of the motion's own,
     *                               or {@code null}
     * @param visualSpeedScale additional multiplier applied to every panel's speed
     */
    public boolean solve(HullMesh mesh, Pose3dc pose, CraftMotion motion, Freestream freestream,
                         double heatRateScale, AeroSolution out,
                         Vector3dc linearVelocityOverride, double visualSpeedScale) {
        final int vertexCount = mesh.vertexCount();
        // Resize before the early returns, so vertexCount always matches this mesh. On those
        // returns only the peaks are zeroed; the per-vertex arrays keep their earlier contents.
        out.resize(vertexCount);
        if (!freestream.hasAtmosphere() || vertexCount == 0) {
            out.setPeaks(0.0, 0.0);
            return false;
        }

        // The conjugate of the unit orientation maps world vectors into the mesh frame. Both
        // velocities must be in that frame for pointVelocity.
        inverseOrientation.set(pose.orientation()).conjugate();
        localVelocity.set(linearVelocityOverride == null ? motion.velocity() : linearVelocityOverride);
        inverseOrientation.transform(localVelocity);
        inverseOrientation.transform(localAngular.set(motion.angularVelocity()));
        // Rotation point expressed relative to the mesh origin.
        pivot.set(pose.rotationPoint()).sub(mesh.originX(), mesh.originY(), mesh.originZ());
        // A negative visual scale clamps to zero, which makes every speed zero and the craft dark.
        final double speedScale = heatRateScale * Math.max(0.0, visualSpeedScale);

        // ---- Inflow at the centroid: defines "into the nose" for the whole craft ----
        pointVelocity(mesh.centroidX(), mesh.centroidY(), mesh.centroidZ(), scratch);
        final double speed = scratch.length() * speedScale;
        if (speed < MIN_SPEED) {
            out.setPeaks(0.0, 0.0);
            return false;
        }
        // Normalizing is safe here, because speed of at least 8 implies a non-zero scratch vector.
        flowLocal.set((float) scratch.x, (float) scratch.y, (float) scratch.z).normalize();
        flowWorld.set(flowLocal);
        pose.orientation().transform(flowWorld);
        out.setFlow(flowLocal, flowWorld);

        final double mach = speed / freestream.speedOfSound();

        // ---- Visibility toward the flow direction ----
        if (!out.exposureMatches(flowLocal, EXPOSURE_TOLERANCE)) {
            traceExposure(mesh, out, flowLocal, vertexCount, GasDynamics.wakeSpread(mach));
        }
        final float[] exposure = out.exposure();

        final double qInf = GasDynamics.dynamicPressure(freestream.density(), speed);
        final double tStag = GasDynamics.effectiveStagnationTemperature(freestream.temperature(), mach);
        final double densityRatio = freestream.densityRatio();
        out.setFreestreamState(speed, mach, qInf, tStag, freestream.temperature(), densityRatio);

        final double thinAir = GasDynamics.smoothstep(3.0e-7, 6.0e-5, densityRatio);
        // Compression behind the shock for this flight state.
        final double compression = GasDynamics.compressionLevel(mach, qInf, densityRatio);

        final float[] p = mesh.positions();
        final float[] n = mesh.normals();
        final float[] nose = mesh.noseRadius();
        final float[] windwardOut = out.windward();
        final float[] plasmaOut = out.plasma();
        final float[] shockOut = out.shock();
        final float[] temperature = out.temperature();

        final double shockFill = GasDynamics.shockLayerFill(mach);

        double peakPlasma = 0.0, peakShock = 0.0;
        double noseRadiusWeight = 0.0, noseRadiusSum = 0.0;
        double maxRadiusSq = 0.0;

        // Flow direction in mesh space, used to project panels onto the frontal plane.
        final float lx = flowLocal.x, ly = flowLocal.y, lz = flowLocal.z;

        for (int v = 0; v < vertexCount; v++) {
            final int i = v * 3;
            final double lxv = p[i], lyv = p[i + 1], lzv = p[i + 2];
            pointVelocity(lxv, lyv, lzv, scratch);
            final double vMag = scratch.length() * speedScale;

            double windward = 0.0;
            if (vMag > 1.0e-6) {
                // Dividing by speedScale / vMag equals dividing by the unscaled length. Windward
                // is therefore the cosine between the normal and the panel's own velocity.
                final double inv = speedScale / vMag;
                windward = (n[i] * scratch.x + n[i + 1] * scratch.y + n[i + 2] * scratch.z) * inv;
            }
            // Back-facing panels carry no pressure. For example, pressure 0.5 gives loading 0.354
            // (p^1.5) and loading2 0.25 (p^2).
            final double pressure = windward > 0.0 ? windward : 0.0;
            final double loading2 = pressure * pressure;
            final double loading = pressure * Math.sqrt(pressure);

            // A sharper nose (smaller local radius) runs hotter and glows brighter.
            final double noseFactor = 1.2 / (1.2 + nose[v]);
            final double radiatorCurvature = 0.92 + 0.62 * noseFactor;
            final double shockCurvature = 0.72 + 0.86 * noseFactor;

            // ---- Temperature from the panel's own local stagnation value ----
            final double localMach = vMag / freestream.speedOfSound();
            final double localTStag = GasDynamics.effectiveStagnationTemperature(
                    freestream.temperature(), localMach);
            // Even a panel with zero loading keeps 10% of the stagnation rise. For example,
            // ambient 250 K and local stagnation 1250 K give 350 K at zero loading and 1250 K at
            // full loading.
            final double shieldTempK = freestream.temperature()
                    + (localTStag - freestream.temperature()) * (0.10 + 0.90 * loading);
            final double emissionTemperatureK = shieldTempK * radiatorCurvature;

            // ---- Visibility blend: shadowed panels keep only a faint residual level ----
            final double seen = exposure[v];
            // Fully shadowed panels keep 10% of the plasma and 2% of the compression.
            final double highExposure = SHADOWED_PLASMA + (1.0 - SHADOWED_PLASMA) * seen;
            final double compressionExposure = SHADOWED_COMPRESSION + (1.0 - SHADOWED_COMPRESSION) * seen;
            final double ionization = GasDynamics.ionizationLevel(emissionTemperatureK);
            final double plasmaRaw = ionization * thinAir
                    * shockCurvature * (0.16 + 0.84 * pressure) * highExposure;

            final double shockBase = 0.10 + 0.90 * loading2;
            // Panels moving faster than the centroid, as on a spinning craft, compress more. Speed
            // is at least 8 here, so the division is safe.
            final double shockRaw = compression * (vMag / speed) * shockBase
                    * (0.75 + 0.45 * noseFactor) * compressionExposure;

            final double plasmaLevel = GasDynamics.saturate(plasmaRaw);
            final double shockLevel = GasDynamics.saturate(shockRaw);

            windwardOut[v] = (float) windward;
            plasmaOut[v] = (float) plasmaLevel;
            shockOut[v] = (float) shockLevel;
            temperature[v] = (float) emissionTemperatureK;
            if (plasmaLevel > peakPlasma) peakPlasma = plasmaLevel;
            if (shockLevel > peakShock) peakShock = shockLevel;

            // Accumulate the stagnation-region radius for the standoff model and the sheath levels.
            final double w = loading2 * loading2 * loading2; // pressure^6: only the true stagnation point dominates
            noseRadiusWeight += w;
            noseRadiusSum += w * nose[v];

            // Squared distance from the flow axis through the centroid. The largest such distance
            // sets the frontal radius.
            final double dx = lxv - mesh.centroidX(), dy = lyv - mesh.centroidY(), dz = lzv - mesh.centroidZ();
            final double along = dx * lx + dy * ly + dz * lz;
            final double offSq = (dx - along * lx) * (dx - along * lx)
                    + (dy - along * ly) * (dy - along * ly)
                    + (dz - along * lz) * (dz - along * lz);
            if (offSq > maxRadiusSq) maxRadiusSq = offSq;
        }

        // The floor of 0.5 keeps the radius above zero for a single point or a thin line along the
        // flow.
        final double frontalRadius = Math.max(0.5, Math.sqrt(maxRadiusSq));
        // The effective nose radius blends the pressure-weighted stagnation radius with the frontal radius.
        final double meanNose = noseRadiusWeight > 1.0e-6 ? noseRadiusSum / noseRadiusWeight : frontalRadius;
        // The upper bound is at least 0.6, so the range is never inverted. For example, mean nose
        // 1 and frontal radius 2 give 1.4.
        final double bodyNoseRadius = GasDynamics.clamp(0.6 * meanNose + 0.4 * frontalRadius, 0.3, Math.max(0.6, frontalRadius * 2.0));

        final double standoff = GasDynamics.shockStandoff(bodyNoseRadius, mach);
        // The sheath thickens by up to 55% at full plasma and stays within 0.22..(2.2 + 0.1 ×
        // bounding radius).
        final double sheathThickness = GasDynamics.clamp(
                Math.max(standoff, 0.22 + 0.03 * frontalRadius) * (1.0 + 0.55 * peakPlasma),
                0.22, 2.2 + 0.10 * mesh.boundingRadius());

        final double heat = Math.max(peakPlasma, peakShock);
        // A cold craft with frontal radius 2 gets 2 × 1.6 × 0.55 = 1.76. The result is clamped to
        // 1..220.
        final double wakeLength = GasDynamics.clamp(
                frontalRadius * (1.6 + 14.0 * peakPlasma + 3.0 * peakShock) * (0.55 + 0.45 * heat),
                1.0, 220.0);

        out.setGeometryState(bodyNoseRadius, frontalRadius, standoff, sheathThickness, wakeLength,
                motion.unsteadiness(), shockFill);
        out.setPeaks(peakPlasma, peakShock);
        return !out.isDark();
    }

    private static void traceExposure(HullMesh mesh, AeroSolution out, Vector3f flowLocal,
                                      int vertexCount, double wakeSpread) {
        final VoxelMask mask = mesh.mask();
        final float[] p = mesh.positions();
        final float[] exposure = out.exposure();
        // Rays start at the larger of the mask's surface skip and the iso offset plus 0.55 of a
        // cell.
        final double clearance = Math.max(mask.surfaceSkip(),
                mesh.isoOffset() + mask.cellSize() * 0.55);
        final int ox = mesh.originX(), oy = mesh.originY(), oz = mesh.originZ();
        for (int v = 0; v < vertexCount; v++) {
            final int i = v * 3;
            // Positions are offset by the mesh origin into mask coordinates. The direction stays
            // in the mesh frame.
            exposure[v] = mask.exposureTo(
                    ox + p[i], oy + p[i + 1], oz + p[i + 2],
                    flowLocal.x, flowLocal.y, flowLocal.z,
                    clearance, wakeSpread);
        }
        out.markExposureTraced(flowLocal);
    }

    /**
     * Rigid-body point velocity v + ω × r, with r measured from the pivot in the mesh frame.
     */
    private void pointVelocity(double x, double y, double z, Vector3d out) {
        final double rx = x - pivot.x, ry = y - pivot.y, rz = z - pivot.z;
        out.set(
                localVelocity.x + localAngular.y * rz - localAngular.z * ry,
                localVelocity.y + localAngular.z * rx - localAngular.x * rz,
                localVelocity.z + localAngular.x * ry - localAngular.y * rx);
    }
}
