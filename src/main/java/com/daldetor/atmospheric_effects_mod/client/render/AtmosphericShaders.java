/*
 * Builds the sheath and wake shader instances when shaders are registered and keeps them in static
 * fields through the registration callbacks. Both getters return null until that callback runs,
 * and isReady reports when both are present. configure writes one craft's uniform values into a
 * shader, so it must be called right before each draw that uses that shader.
 */
package com.daldetor.atmospheric_effects_mod.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.client.aero.AeroSolution;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Vector3f;

/** The sheath and wake core shaders. Per-craft state travels as a handful of
 *  uniforms rather than per-vertex data. */
@EventBusSubscriber(modid = SableAtmosphericEffects.MOD_ID, value = Dist.CLIENT)
public final class AtmosphericShaders {

    /**
     * Set only by the registration callbacks; null before registration.
     */
    private static ShaderInstance sheath;
    private static ShaderInstance wake;

    private AtmosphericShaders() {}

    /**
     * Both shaders use the same vertex format as the render types and the vertex buffers they
     * draw.
     */
    @SubscribeEvent
    public static void registerShaders(final RegisterShadersEvent event) throws IOException {
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), SableAtmosphericEffects.id("atmospheric_sheath"),
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL),
            shader -> sheath = shader);
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(), SableAtmosphericEffects.id("atmospheric_wake"),
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL),
            shader -> wake = shader);
    }

    public static ShaderInstance sheathShader() {
        return sheath;
    }

    public static ShaderInstance wakeShader() {
        return wake;
    }

    /**
     * The renderer skips a whole frame until both shaders exist.
     */
    public static boolean isReady() {
        return sheath != null && wake != null;
    }

    /** Shared per-craft uniform block; the craft centre and the camera are given in
     *  craft-local model space. */
    public static void configure(
        final ShaderInstance shader, final AeroSolution solution, final Vector3f craftLocalCentre,
        final Vector3f cameraLocal, final double time, final double bodyScale) {
        // A missing shader leaves uniforms untouched; the draw also skips a null shader.
        if (shader == null) {
            return;
        }
        // safeGetUniform returns a placeholder uniform when the name is not declared, so an absent
        // uniform is silently ignored.
        shader.safeGetUniform("CraftCenter").set(craftLocalCentre.x, craftLocalCentre.y, craftLocalCentre.z);
        shader.safeGetUniform("CameraLocal").set(cameraLocal.x, cameraLocal.y, cameraLocal.z);
        shader.safeGetUniform("EffectTime").set((float) time);
        shader.safeGetUniform("FlowLocal").set(
            solution.flowLocal().x, solution.flowLocal().y, solution.flowLocal().z);
        shader.safeGetUniform("FlowSpeed").set((float) solution.speed());
        // Body scale never goes below 0.6, even for very small hulls.
        shader.safeGetUniform("BodyScale").set((float) Math.max(0.6, bodyScale));
        shader.safeGetUniform("Unsteadiness").set((float) solution.unsteadiness());
        // Mach 1 maps to 0 and Mach 8 to 1, clamped.
        final double machLevel = Math.max(0.0, Math.min(1.0, (solution.mach() - 1.0) / 7.0));
        shader.safeGetUniform("MachLevel").set((float) machLevel);
    }
}
