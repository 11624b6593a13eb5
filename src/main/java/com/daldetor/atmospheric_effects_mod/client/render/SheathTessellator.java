/*
 * Builds a translucent plasma sheath around a hull mesh by writing triangles into a
 * VertexConsumer. emit first sizes the per-vertex buffers and fills the per-vertex displacement,
 * plasma colour and normalised flow direction, then draws between one and six offset shells and
 * finally one shock-cap shell. Each pass writes position, alpha and packed colour for every vertex
 * into the shared buffers, then emitTriangles reads them back. Because the cap pass overwrites
 * what the shell passes wrote, the passes must run in this order, and one instance can only serve
 * one emit call at a time.
 */
package com.daldetor.atmospheric_effects_mod.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.daldetor.atmospheric_effects_mod.client.aero.AeroSolution;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMesh;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import org.joml.Vector3f;

public final class SheathTessellator {

    /** Alpha floor below which a vertex counts as invisible for culling. */
    private static final float MIN_ALPHA = 1.6f / 255f;
    /**
     * Caps the shell count and sizes both weight tables, so generateWeights can never index past
     * them.
     */
    public static final int MAX_LAYERS = 6;

    /** UV depth value for the shock cap, outside the shell range 0..1. */
    private static final float SHOCK_MARKER = 2f;

    /**
     * Gains that scale the plasma and shock contributions to shell alpha, and the overall cap
     * alpha, before opticalGain is applied.
     */
    private static final float PLASMA_GAIN = 0.95f;
    private static final float SHOCK_GAIN = 0.62f;
    private static final float SHOCK_CAP_GAIN = 0.85f;

    /**
     * Flow direction in mesh space. prepareShellVertices normalises it each call, and the shock
     * cap uses it to push vertices downstream.
     */
    private final Vector3f flowLocal = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final float[] rampWeights = new float[MAX_LAYERS];
    private final float[] shockWeights = new float[MAX_LAYERS];
    private final float[] compressionRgb = new float[3];
    private final float[] tmpRgb = new float[3];
    /**
     * Per-vertex work buffers. vPos and vCol hold three floats per vertex at vertex * 3, while the
     * others hold one entry per vertex. They only grow, and every entry a pass reads is rewritten
     * earlier in the same emit.
     */
    private float[] vPos = new float[0];
    private float[] vDisplacement = new float[0]; // per-vertex shell displacement factor
    private int[] vColor = new int[0];
    private float[] vAlpha = new float[0];

    /**
     * Returns the total number of triangles written by the shells and the cap. count selects the
     * shell count, and opticalGain scales every alpha. Triangle indices in the mesh must be below
     * mesh.vertexCount().
     */
    public int emit(VertexConsumer buffer, HullMesh mesh, AeroSolution solution, int count, float opticalGain) {
        int vertices = mesh.vertexCount();
        ensureCapacity(vertices);
        prepareShellVertices(mesh, solution, vertices);

        int triangles = emitShells(buffer, mesh, solution, count, opticalGain);
        triangles += emitShockCap(buffer, mesh, solution, opticalGain);
        return triangles;
    }

    private int emitShells(VertexConsumer buffer, HullMesh mesh, AeroSolution solution, int count, float opticalGain) {
        int vertices = mesh.vertexCount();
        // Clamps count to 1..6, so a count of 0 gives one shell and a count of 10 gives six.
        int layers = Math.max(1, Math.min(MAX_LAYERS, count));
        generateWeights(layers, (float) solution.plasmaFill());
        float thickness = (float) (solution.sheathThickness() * 0.85);
        // At Mach 3.5 the argument is 0.5, which brightens the grey compression tint midway.
        float deposition = (float) GasDynamics.saturate((solution.mach() - 1.0) / 5.0);
        ThermalPalette.compression(deposition, compressionRgb);

        float shockTint = (float) GasDynamics.shockHeating(solution.mach());
        float[] windward = solution.windward();
        float[] plasma = solution.plasma();
        float[] shock = solution.shock();
        int[] triangles = mesh.triangles();
        float[] positions = mesh.positions();
        float[] normals = mesh.normals();

        int emitted = 0;
        for (int shell = 0; shell < layers; shell++) {
            // Normalised shell depth, for example 0, 1/3, 2/3 and 1 for four layers. A single
            // shell sits at 0.32, the same scale generateWeights uses. This value also becomes the
            // U coordinate.
            float depth = layers == 1 ? 0.32f : (float) shell / (layers - 1);
            float offset = depth * thickness;
            float rampWeight = rampWeights[shell];
            float shockWeight = shockWeights[shell];
            for (int vertex = 0; vertex < vertices; vertex++) {
                int index = vertex * 3;
                // Pushes each vertex outward along its normal by the shell depth times the sheath
                // thickness, scaled by that vertex's displacement factor.
                float expansion = offset * vDisplacement[vertex];
                vPos[index] = positions[index] + normals[index] * expansion;
                vPos[index + 1] = positions[index + 1] + normals[index + 1] * expansion;
                vPos[index + 2] = positions[index + 2] + normals[index + 2] * expansion;

                float aligned = windward[vertex];
                // Attenuates leeward vertices without removing them; the 0.22 term keeps a floor
                // under the smoothstep part.
                float exposure = 0.22f + 0.78f * (float) GasDynamics.smoothstep(-0.6, 0.15, aligned);
                float rampAlpha = plasma[vertex] * rampWeight * exposure;
                float shockAlpha = shock[vertex] * shockWeight * exposure;
                // Mixes the plasma and shock contributions, applies the gain and clamps at 1.
                // There is no lower clamp.
                float alpha = Math.min(1f, (rampAlpha * PLASMA_GAIN + shockAlpha * SHOCK_GAIN) * opticalGain);
                vAlpha[vertex] = alpha;

                // Blend the plasma ramp colour toward the compression tint where the
                // shock term dominates; stronger shock heating reduces the blend.
                float shockShare = shockAlpha / (shockAlpha + rampAlpha + 1e-5f);
                // The 1e-5 term avoids 0/0 when both alphas are zero. For shockAlpha 0.3 and
                // rampAlpha 0.1 the share is 0.75, and the blend is that share times (1 -
                // shockTint).
                float coolest = shockShare * (1f - shockTint);
                // Brighter vertices get HDR colour above 1. For example, a peak alpha of 0.5
                // multiplies the colour by 1.245 before pack tone-maps it.
                float boost = 0.72f + 1.05f * Math.max(rampAlpha, shockAlpha);
                vColor[vertex] = pack(
                        lerp(vCol[index], compressionRgb[0], coolest) * boost,
                        lerp(vCol[index + 1], compressionRgb[1], coolest) * boost,
                        lerp(vCol[index + 2], compressionRgb[2], coolest) * boost);
            }
            // Each shell is written immediately, because the next shell overwrites vPos, vAlpha
            // and vColor.
            emitted += emitTriangles(buffer, mesh, triangles, depth, windward);
        }
        return emitted;
    }

    private int emitShockCap(VertexConsumer buffer, HullMesh mesh, AeroSolution solution, float opticalGain) {
        double standoff = solution.shockStandoff();
        // Weak or subsonic cases draw no cap and return 0, leaving the buffers as the last shell
        // wrote them.
        if (standoff < 0.05 || solution.mach() <= 1.02) return 0;

        int vertices = mesh.vertexCount();
        float machBlend = (float) GasDynamics.smoothstep(1.0, 1.5, solution.mach());
        double frontRadius = solution.frontalRadius();
        // For standoff 0.5 and frontal radius 2 this gives min(3.5, 12) = 3.5.
        float capRadius = (float) Math.min(standoff * 5.0 + frontRadius * 0.5, frontRadius * 3.0 + 6.0);
        float deposition = (float) GasDynamics.saturate((solution.mach() - 1.0) / 5.0);
        float thermal = (float) GasDynamics.shockHeating(solution.mach());
        ThermalPalette.compression(deposition, compressionRgb);
        float[] facing = solution.windward();
        float[] shock = solution.shock();
        float[] plasma = solution.plasma();
        float[] positions = mesh.positions();
        float[] normals = mesh.normals();

        for (int vertex = 0; vertex < vertices; vertex++) {
            int index = vertex * 3;
            float cos = facing[vertex];
            float emitMask = (float) GasDynamics.smoothstep(0.02, 0.38, cos);
            float strength = Math.max(shock[vertex], plasma[vertex] * 0.9f);
            // Alpha peaks on faces pointing into the flow, and the cos factor keeps a 0.2 floor at
            // grazing angles.
            float alpha = Math.min(1f, strength * machBlend * emitMask
                    * (0.2f + 0.8f * Math.max(0f, cos)) * SHOCK_CAP_GAIN * opticalGain);
            vAlpha[vertex] = alpha;

            // The cap sits at the standoff distance over the nose and stands
            // further off toward the rim, limited by the cap radius.
            float away = 1f - Math.max(0f, cos);
            // With standoff 0.5, the nose (cos 1) sits at 0.5. Side and rear faces (cos ≤ 0) sit
            // at 0.5 * 4.2 = 2.1, limited by capRadius.
            float carried = Math.min(capRadius, (float) standoff * (1f + 3.2f * away * away));

            // Offset direction blends the surface normal with the flow direction.
            scratch.set(
                    normals[index] * 0.45f + flowLocal.x * 0.55f,
                    normals[index + 1] * 0.45f + flowLocal.y * 0.55f,
                    normals[index + 2] * 0.45f + flowLocal.z * 0.55f);
            // If the weighted normal and flow cancel out, normalising would divide by near zero,
            // so the flow direction is used as is.
            if (scratch.lengthSquared() < 1e-8f) {
                scratch.set(flowLocal);
            } else {
                scratch.normalize();
            }
            vPos[index] = positions[index] + scratch.x * carried;
            vPos[index + 1] = positions[index + 1] + scratch.y * carried;
            vPos[index + 2] = positions[index + 2] + scratch.z * carried;

            // Compression tint shifting toward the plasma ramp colour with shock heating.
            float boost = 0.85f + 0.9f * alpha;
            // Here the blend runs from the compression tint toward the plasma colour, weighted by
            // thermal, which is the reverse of the shell pass.
            vColor[vertex] = pack(lerp(compressionRgb[0], vCol[index], thermal) * boost,
                    lerp(compressionRgb[1], vCol[index + 1], thermal) * boost,
                    lerp(compressionRgb[2], vCol[index + 2], thermal) * boost);
        }

        // U = 2 lets a shader tell cap vertices apart from shell depths in 0..1.
        return emitTriangles(buffer, mesh, mesh.triangles(), SHOCK_MARKER, facing);
    }

    /**
     * Fills per-shell plasma and shock weights, then scales each set so it sums to 1 across the
     * shells in use.
     */
    private void generateWeights(int layers, float fill) {
        float rampSum = 0f;
        float shockSum = 0f;
        for (int shell = 0; shell < layers; shell++) {
            float scale = layers == 1 ? 0.32f : (float) shell / (layers - 1);
            // Plasma hugs the wall: strong near inner layers, fading outward;
            // fill flattens the profile toward a uniform weight.
            float inner = 1f - scale;
            // Computes inner^2.5. For three shells, inner is 1, 0.5 and 0, giving profiles 1,
            // 0.177 and 0.
            float profile = inner * inner * (float) Math.sqrt(inner);
            // With fill 0 the three-shell weights are 1, 0.276 and 0.12, normalised to about 0.72,
            // 0.20 and 0.09. With fill 1 every raw weight is 0.868, so each shell gets 1/3.
            rampWeights[shell] = 0.12f + 0.88f * lerp(profile, 0.85f, fill);

            // Shock weight grows toward the outer shells. Both sets are
            // normalised below.
            shockWeights[shell] = 0.08f + 0.92f * (float) GasDynamics.smoothstep(0.05, 0.95, scale);
            rampSum += rampWeights[shell];
            shockSum += shockWeights[shell];
        }
        // The 1e-4 floor only guards the division, since the 0.12 and 0.08 offsets keep each sum
        // positive.
        for (int shell = 0; shell < layers; shell++) {
            rampWeights[shell] /= Math.max(1e-4f, rampSum);
            shockWeights[shell] /= Math.max(1e-4f, shockSum);
        }
    }

    /**
     * Plasma colour per vertex from the temperature ramp, filled by prepareShellVertices and read
     * by both shell and cap passes.
     */
    private float[] vCol = new float[0];

    private void prepareShellVertices(HullMesh mesh, AeroSolution solution, int vertices) {
        flowLocal.set(solution.flowLocal());
        // A zero flow vector falls back to +Y so that later offsets always have a direction.
        if (flowLocal.lengthSquared() < 1e-8f) flowLocal.set(0f, 1f, 0f);
        else flowLocal.normalize();
        float[] curvature = mesh.meanCurvature();
        float[] heat = solution.temperature();
        float[] facing = solution.windward();
        for (int vertex = 0; vertex < vertices; vertex++) {
            int index = vertex * 3;
            // Shells thin out in concave regions and stay full on convex surfaces.
            float convexGain = 1f / (1f + 1.35f * Math.max(0f, -curvature[vertex]));
            // Leeward vertices keep a reduced displacement.
            float afterbodyGain = 0.42f + 0.58f * (float) GasDynamics.smoothstep(-0.45, 0.65, facing[vertex]);
            vDisplacement[vertex] = convexGain * afterbodyGain;
            ThermalPalette.plasma(heat[vertex], tmpRgb);
            vCol[index] = tmpRgb[0];
            vCol[index + 1] = tmpRgb[1];
            vCol[index + 2] = tmpRgb[2];
        }
    }

    /** Writes triangles with at least one visible vertex and returns how many were written. */
    private int emitTriangles(VertexConsumer buffer, HullMesh mesh, int[] triangles, float depth, float[] windward) {
        int emitted = 0;
        for (int tri = 0; tri < triangles.length; tri += 3) {
            int a = triangles[tri];
            int b = triangles[tri + 1];
            int c = triangles[tri + 2];
            // A triangle is skipped only when all three alphas fall below MIN_ALPHA, so faint
            // edges bordering visible vertices still draw.
            if (vAlpha[a] < MIN_ALPHA && vAlpha[b] < MIN_ALPHA && vAlpha[c] < MIN_ALPHA) continue;
            vertex(buffer, mesh, a, depth, windward[a]);
            vertex(buffer, mesh, b, depth, windward[b]);
            vertex(buffer, mesh, c, depth, windward[c]);
            emitted++;
        }
        return emitted;
    }

    private void vertex(VertexConsumer buffer, HullMesh mesh, int vertex, float depth, float facing) {
        int index = vertex * 3;
        int color = vColor[vertex];
        // Rounds alpha to a byte and clamps it to 0..255.
        int alpha = Math.max(0, Math.min(255, (int) (vAlpha[vertex] * 255f + 0.5f)));
        float[] normals = mesh.normals();
        // V maps windward from -1..1 onto 0..1. Colour bytes come from bits 16-23, 8-15 and 0-7 of
        // the packed value.
        buffer.addVertex(vPos[index], vPos[index + 1], vPos[index + 2])
                .setUv(depth, facing * 0.5f + 0.5f)
                .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha)
                .setNormal(normals[index], normals[index + 1], normals[index + 2]);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int pack(float r, float g, float b) {
        return ThermalPalette.pack(r, g, b);
    }

    /**
     * Capacity is tracked by vAlpha.length, and all five arrays are replaced together. The old
     * contents are dropped rather than copied.
     */
    private void ensureCapacity(int vertices) {
        if (vAlpha.length >= vertices) return;
        // Grows to at least double the old size, so alternating meshes of similar size do not
        // reallocate each frame.
        int size = Math.max(vertices, vAlpha.length * 2);
        vPos = new float[size * 3];
        vCol = new float[size * 3];
        vDisplacement = new float[size];
        vColor = new int[size];
        vAlpha = new float[size];
    }
}
