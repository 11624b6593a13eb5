/*
 * Defines two render types, SHEATH and WAKE, that differ only in the shader each binds. Both take
 * position, texture, colour and normal vertices as triangle lists and share the same blend, depth,
 * write-mask, cull and output states. Each shader shard holds a method reference into
 * AtmosphericShaders rather than a shader instance, so it reads whatever shader was stored at
 * registration time each time the state is applied.
 */
package com.daldetor.atmospheric_effects_mod.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/** Translucent render types drawn into the particles target: depth-tested against
 *  the scene but writing colour only, with no face culling. */
public final class AtmosphericRenderTypes {

    /**
     * Four mebibytes, passed as the buffer size to both render types.
     */
    private static final int BUFFER_SIZE = 4 * 1024 * 1024;

    private static final RenderStateShard.ShaderStateShard SHEATH_SHADER =
        new RenderStateShard.ShaderStateShard(AtmosphericShaders::sheathShader);
    private static final RenderStateShard.ShaderStateShard WAKE_SHADER =
        new RenderStateShard.ShaderStateShard(AtmosphericShaders::wakeShader);

    /**
     * The two false flags are the crumbling and sort-on-upload options of RenderType.create, and
     * createCompositeState(false) turns off outline rendering.
     */
    public static final RenderType SHEATH = RenderType.create(
        "sable_atmospheric_sheath",
        DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL,
        VertexFormat.Mode.TRIANGLES,
        BUFFER_SIZE,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(SHEATH_SHADER)
            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderStateShard.NO_CULL)
            .setOutputState(RenderStateShard.PARTICLES_TARGET)
            .createCompositeState(false));

    /**
     * Keep these states in step with SHEATH; only the name and the shader shard differ.
     */
    public static final RenderType WAKE = RenderType.create(
        "sable_atmospheric_wake",
        DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL,
        VertexFormat.Mode.TRIANGLES,
        BUFFER_SIZE,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(WAKE_SHADER)
            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderStateShard.NO_CULL)
            .setOutputState(RenderStateShard.PARTICLES_TARGET)
            .createCompositeState(false));

    /**
     * Holder for constants only; never instantiated.
     */
    private AtmosphericRenderTypes() {}
}
