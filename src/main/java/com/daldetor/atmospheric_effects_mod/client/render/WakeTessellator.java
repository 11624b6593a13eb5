package com.daldetor.atmospheric_effects_mod.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.daldetor.atmospheric_effects_mod.client.aero.AeroSolution;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMesh;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import java.util.Arrays;

import org.joml.Vector3f;

/**
 * Emits a thermal wake behind the hull: a tessellated plume that is hot at the
 * throat and cools and fades towards the tip. Reuses its buffers, no allocation
 * per call.
 *
 * The shape follows the silhouette, not a capsule. The starting radius is
 * measured per flow-perpendicular bin, and each axial ring blends from its own
 * bins towards the mean hull extent, so a wide body trails a wide sheet and a
 * streamlined one trails a tight tube.
 */
public final class WakeTessellator {
    /**
     * Azimuth bins around the flow axis. Every ring has one point per bin, so the ring and normal
     * buffers hold BINS * 3 floats.
     */
    private static final int BINS = 28;
    private static final int SEGMENTS = 12;
    private static final int SHELLS = 2;
    /**
     * This is the visibility floor for ring alpha. A segment is skipped only when both of its
     * rings fall below it.
     */
    private static final float MIN_ALPHA = 1.6F / 255.0F;

    private final Vector3f axisU = new Vector3f();
    private final Vector3f axisV = new Vector3f();
    private final Vector3f flow = new Vector3f();
    private final Vector3f helper = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final float[] colour = new float[3];

    private float centroidX;
    private float centroidY;
    private float centroidZ;

    // Silhouette in flow-perpendicular bins: maximum radius, and the axial offset
    // of the most-upstream surface point, so each ring knows both its width and
    // where along the plume it starts.
    private final float[] binRadius = new float[BINS];
    private final float[] binAlong = new float[BINS];
    private final float[] smoothRadius = new float[BINS];
    private final float[] smoothAlong = new float[BINS];

    private final float[] ringNear = new float[BINS * 3];
    private final float[] ringFar = new float[BINS * 3];
    private final float[] normalNear = new float[BINS * 3];
    private final float[] normalFar = new float[BINS * 3];

    public int emit(VertexConsumer consumer, HullMesh mesh, AeroSolution solution, float gain) {
        // The wake only appears in supersonic flow, weighted by how strong the
        // plasma and the shock are.
        float presence = (float) GasDynamics.saturate(
                GasDynamics.smoothstep(0.55, 1.05, solution.mach())
                        * (0.95 * solution.peakPlasma() + 0.35 * solution.peakShock()));
        // Bails out before touching the mesh when the combined strength is under twice the floor.
        if (presence * gain < 2.0F * MIN_ALPHA) {
            return 0;
        }

        centroidX = mesh.centroidX();
        centroidY = mesh.centroidY();
        centroidZ = mesh.centroidZ();
        // Order matters here. The basis must exist before the silhouette is projected onto it, and
        // buildRing reads the smoothed bins that measureSilhouette leaves behind.
        buildBasis(solution);
        float maxRadius = measureSilhouette(mesh, solution);
        // Written as a negated comparison so that a NaN radius is rejected too.
        if (!(maxRadius > 0.05F)) {
            return 0;
        }

        float length = (float) solution.wakeLength();
        float tStag = (float) solution.stagnationTemperature();
        int triangles = 0;

        // Core plume first, then a hotter inner shell under it.
        for (int shell = 0; shell < SHELLS; shell++) {
            // Shell 1 is narrower, more opaque and hotter than shell 0.
            float shellScale = shell == 0 ? 1.0F : 0.56F;
            float alphaScale = shell == 0 ? 0.55F : 0.85F;
            float heatScale = shell == 0 ? 1.0F : 1.16F;

            // Unsteadiness shortens the wake.
            float lengthScale = 1.0F - 0.45F * (float) solution.unsteadiness();

            // The throat ring is built once per shell. Each later ring is built once and then
            // copied into the near slot. With unsteadiness 1 the wake runs 0.55 of wakeLength.
            buildRing(0.0F, length * lengthScale, maxRadius, shellScale, ringNear, normalNear);
            float aNear = ringAlpha(0.0F, presence, gain, alphaScale);
            int rNear = ringColour(0.0F, tStag, heatScale, aNear, colour);

            for (int seg = 0; seg < SEGMENTS; seg++) {
                // t runs from 1/12 to 1. At t = 1 the heat term is zero, so the tip ring is fully
                // transparent.
                float t = (seg + 1) / (float) SEGMENTS;
                buildRing(t, length * lengthScale, maxRadius, shellScale, ringFar, normalFar);
                float aFar = ringAlpha(t, presence, gain, alphaScale);
                int rFar = ringColour(t, tStag, heatScale, aFar, colour);

                // The copy below still runs for skipped segments, which keeps the near ring in
                // step with seg.
                if (aNear >= MIN_ALPHA || aFar >= MIN_ALPHA) {
                    float uNear = seg / (float) SEGMENTS;
                    float uFar = t;
                    for (int bin = 0; bin < BINS; bin++) {
                        // The last bin joins bin 0, which closes the tube.
                        int next = bin + 1 == BINS ? 0 : bin + 1;
                        // Corners near-bin A, near-next B, far-next C and far-bin D form triangles
                        // A-B-C and A-C-D, which share one winding. That gives at most 2 * 28 * 12
                        // * 2 = 1344 triangles per call.
                        vertex(consumer, ringNear, normalNear, bin, uNear, rNear, aNear);
                        vertex(consumer, ringNear, normalNear, next, uNear, rNear, aNear);
                        vertex(consumer, ringFar, normalFar, next, uFar, rFar, aFar);

                        vertex(consumer, ringNear, normalNear, bin, uNear, rNear, aNear);
                        vertex(consumer, ringFar, normalFar, next, uFar, rFar, aFar);
                        vertex(consumer, ringFar, normalFar, bin, uFar, rFar, aFar);
                        triangles += 2;
                    }
                }
                System.arraycopy(ringFar, 0, ringNear, 0, ringFar.length);
                System.arraycopy(normalFar, 0, normalNear, 0, normalFar.length);
                aNear = aFar;
                rNear = rFar;
            }
        }
        return triangles;
    }

    /**
     * Builds an orthonormal frame with axisU = flow x helper and axisV = flow x axisU. A near-zero
     * flow falls back to +Y. The helper switches to +X once flow is within about 26 degrees of the
     * Y axis, so the cross product never degenerates.
     */
    private void buildBasis(AeroSolution solution) {
        flow.set(solution.flowLocal());
        if (flow.lengthSquared() < 1.0e-8F) {
            flow.set(0.0F, 1.0F, 0.0F);
        } else {
            flow.normalize();
        }
        if (Math.abs(flow.y) < 0.9F) {
            helper.set(0.0F, 1.0F, 0.0F);
        } else {
            helper.set(1.0F, 0.0F, 0.0F);
        }
        flow.cross(helper, axisU).normalize();
        flow.cross(axisU, axisV).normalize();
    }

    /**
     * Samples every hull vertex and keeps the maximum radius and the most
     * upstream axial offset per azimuth bin.
     */
    private float measureSilhouette(HullMesh mesh, AeroSolution solution) {
        Arrays.fill(binRadius, 0.0F);
        // MAX_VALUE marks a bin that no vertex fell into. Such bins keep radius 0 and only gain
        // width from their neighbours during smoothing.
        Arrays.fill(binAlong, Float.MAX_VALUE);
        float[] positions = mesh.positions();
        int count = mesh.vertexCount();
        float ox = mesh.centroidX();
        float oy = mesh.centroidY();
        float oz = mesh.centroidZ();
        for (int v = 0; v < count; v++) {
            int at = v * 3;
            float dx = positions[at] - ox;
            float dy = positions[at + 1] - oy;
            float dz = positions[at + 2] - oz;
            float along = dx * flow.x + dy * flow.y + dz * flow.z;
            float u = dx * axisU.x + dy * axisU.y + dz * axisU.z;
            float w = dx * axisV.x + dy * axisV.y + dz * axisV.z;
            float radial = (float) Math.sqrt(u * u + w * w);
            // atan2 spans -pi..pi, which is mapped to 0..BINS. Exactly pi lands on BINS and is
            // clamped into the last bin.
            int bin = (int) (((Math.atan2(w, u) + Math.PI) / (2.0 * Math.PI)) * BINS);
            if (bin >= BINS) {
                bin = BINS - 1;
            } else if (bin < 0) {
                bin = 0;
            }
            if (radial > binRadius[bin]) {
                binRadius[bin] = radial;
            }
            if (along < binAlong[bin]) {
                binAlong[bin] = along;
            }
        }

        // Empty bins would punch a hole in the tube; give them the mean axial
        // offset of the filled bins.
        float meanAlong = 0.0F;
        int filled = 0;
        for (int bin = 0; bin < BINS; bin++) {
            if (binAlong[bin] != Float.MAX_VALUE) {
                meanAlong += binAlong[bin];
                filled++;
            }
        }
        // With no vertices at all, every bin gets offset 0.
        meanAlong = filled > 0 ? meanAlong / filled : 0.0F;
        for (int bin = 0; bin < BINS; bin++) {
            if (binAlong[bin] == Float.MAX_VALUE) {
                binAlong[bin] = meanAlong;
            }
        }

        // Light circular smoothing so the cross-section is a curve, not a star.
        float total = 0.0F;
        for (int bin = 0; bin < BINS; bin++) {
            int prev = (bin + BINS - 1) % BINS;
            int next = (bin + 1) % BINS;
            // A 1-2-1 kernel that wraps around. The weights sum to 1, so a uniform silhouette is
            // left unchanged.
            smoothRadius[bin] = 0.25F * binRadius[prev] + 0.5F * binRadius[bin] + 0.25F * binRadius[next];
            smoothAlong[bin] = 0.25F * binAlong[prev] + 0.5F * binAlong[bin] + 0.25F * binAlong[next];
            total += smoothRadius[bin];
        }
        // The mean of the smoothed radii is returned, not the largest, and emit passes it on as
        // maxRadius.
        float mean = total / BINS;

        // Never collapse to nothing: the frontal radius sets a floor.
        return Math.max(mean, (float) solution.frontalRadius() * 0.55F);
    }

    private void buildRing(float t, float length, float maxRadius, float shellScale,
            float[] ring, float[] ringNormal) {
        // The plume leaves at the most upstream surface, then widens as it runs out.
        float along = length * (float) Math.pow(t, 1.35);
        // expansion is 1.0 at the throat and 0.82 + 1.15 = 1.97 at the tip. At t = 0.5, along is
        // 0.39 of the length.
        float expansion = 0.82F + 0.18F * (1.0F - t) + 1.15F * t * (float) Math.sqrt(t);
        // settle reaches 1 at t = 0.55. From there on every bin has the common radius, and its
        // offset has moved 35% towards the centroid.
        float settle = (float) GasDynamics.smoothstep(0.0, 0.55, t);

        for (int bin = 0; bin < BINS; bin++) {
            // The angle sits at the centre of each bin, using the same mapping measureSilhouette
            // used to fill it.
            double angle = ((bin + 0.5) / BINS) * 2.0 * Math.PI - Math.PI;
            float ca = (float) Math.cos(angle);
            float sa = (float) Math.sin(angle);

            // Start from each bin's own silhouette at the throat and blend towards
            // the mean radius downstream, so the plume rounds out.
            float r = (smoothRadius[bin] + (maxRadius - smoothRadius[bin]) * settle)
                    * expansion * shellScale;
            float alongBin = smoothAlong[bin] + (0.0F - smoothAlong[bin]) * settle * 0.35F;
            // jet grows negative as t rises, so later rings lie further against the flow vector.
            float jet = alongBin - along;

            float x = flow.x * jet + (axisU.x * ca + axisV.x * sa) * r;
            float y = flow.y * jet + (axisU.y * ca + axisV.y * sa) * r;
            float z = flow.z * jet + (axisU.z * ca + axisV.z * sa) * r;

            int at = bin * 3;
            ring[at] = x + centroidX;
            ring[at + 1] = y + centroidY;
            ring[at + 2] = z + centroidZ;

            // Normals are purely radial with no axial tilt. They are unit length because axisU and
            // axisV are orthonormal.
            ringNormal[at] = axisU.x * ca + axisV.x * sa;
            ringNormal[at + 1] = axisU.y * ca + axisV.y * sa;
            ringNormal[at + 2] = axisU.z * ca + axisV.z * sa;
        }
    }

    /**
     * heat = (1 - t)^2.5, which is 1 at the throat, about 0.18 at t = 0.5 and 0 at the tip.
     * shoulder rises from 0.45 to 1 by t = 0.18, and the result is capped at 1.
     */
    private static float ringAlpha(float t, float presence, float gain, float alphaScale) {
        // Fades out towards the tip of the plume.
        float heat = (1.0F - t) * (1.0F - t) * (float) Math.sqrt(Math.max(0.0F, 1.0F - t));
        // Dimmer right at the throat, reaching full strength shortly behind it.
        float shoulder = 0.45F + 0.55F * (float) GasDynamics.smoothstep(0.0, 0.18, t);
        return Math.min(1.0F, presence * gain * alphaScale * heat * shoulder);
    }

    /**
     * Temperature falls to 0.28 of its start at the tip. With stagnation 5000, the outer shell
     * runs from 4000 down to 1120 and never goes below 1050. boost ranges from 0.8 to 1.7 with
     * alpha. scratch is the shared colour buffer and is overwritten on every call.
     */
    private static int ringColour(float t, float stagnation, float heatScale, float alpha,
            float[] scratch) {
        // The ring cools along the plume down to a floor, and more opaque rings are
        // drawn brighter.
        float ring = Math.max(1050.0F, stagnation * 0.8F * heatScale * (1.0F - 0.72F * (float) Math.sqrt(t)));
        ThermalPalette.plasma(ring, scratch);

        float boost = 0.80F + 0.90F * alpha;
        return ThermalPalette.pack(scratch[0] * boost, scratch[1] * boost, scratch[2] * boost);
    }

    private void vertex(VertexConsumer consumer, float[] ring, float[] ringNormal, int bin,
            float v, int rgb, float alpha) {
        int at = bin * 3;
        // Alpha is rounded to the nearest step and clamped to 0..255.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255.0F + 0.5F)));
        // The first texture coordinate is the axial fraction and the second the bin fraction. rgb
        // is unpacked as 0xRRGGBB.
        consumer.addVertex(ring[at], ring[at + 1], ring[at + 2])
                .setUv(v, bin / (float) BINS)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a)
                .setNormal(ringNormal[at], ringNormal[at + 1], ringNormal[at + 2]);
    }

}
