/*
 * Builds the client config spec, a rendering section with three ranged values, and copies those
 * values into volatile fields on each matching client config load, so render code reads plain
 * fields instead of the spec. The mesh-detail value is also pushed to one optional listener, both
 * when that listener is installed and on every later load.
 */
package com.daldetor.atmospheric_effects_mod;

import com.daldetor.atmospheric_effects_mod.client.hull.HullMeshBuilder;
import com.daldetor.atmospheric_effects_mod.client.render.SheathTessellator;

import java.util.function.IntConsumer;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Client rendering settings, cached each time the client config loads. */
public final class AtmosphericClientConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.DoubleValue INTENSITY;
    private static final ModConfigSpec.IntValue LAYERS;
    private static final ModConfigSpec.IntValue MESH_DETAIL;

    private static volatile double intensity = 1.0;
    private static volatile int layers = 4;
    private static volatile int meshDetail = HullMeshBuilder.DEFAULT_VERTEX_BUDGET;
    private static volatile IntConsumer meshDetailListener;

    private AtmosphericClientConfig() {}

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Rendering quality:").push("rendering");
        INTENSITY = b.comment("luminescence intensity")
                .defineInRange("intensity", 1.0, 0.0, 4.0);
        LAYERS = b.comment(" ", "More shells look more volumetric and cost proportionally more geometry.")
                .defineInRange("shellLayers", 4, 1, SheathTessellator.MAX_LAYERS);
        MESH_DETAIL = b.comment("Effect levels: higher settings mean a fuller, denser look—and lower FPS")
                .defineInRange("envelopeVertices", HullMeshBuilder.DEFAULT_VERTEX_BUDGET, 512, 60_000);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Calls the new listener at once with the current value, so it need not wait for the next
     * load; passing null only detaches the old one.
     */
    public static void setMeshDetailListener(final IntConsumer listener) {
        meshDetailListener = listener;
        if (listener != null) listener.accept(meshDetail);
    }

    public static void onLoad(final ModConfigEvent event) {
        // Load events for other configs of this mod, such as a server config, are ignored; only
        // this spec's client file refreshes the cache.
        if (event.getConfig().getSpec() != SPEC || event.getConfig().getType() != ModConfig.Type.CLIENT) return;
        intensity = INTENSITY.get();
        layers = LAYERS.get();
        meshDetail = MESH_DETAIL.get();
        // The listener is read into a local once, so a concurrent replacement cannot make the null
        // check and the call see different objects.
        final IntConsumer listener = meshDetailListener;
        if (listener != null) listener.accept(meshDetail);
    }

    public static double intensity() {
        return intensity;
    }

    public static int layers() {
        return layers;
    }

    public static int meshDetail() {
        return meshDetail;
    }
}
