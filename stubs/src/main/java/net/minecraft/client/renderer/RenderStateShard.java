/* Stand-in for Minecraft 1.21.1's RenderStateShard. The renderer is not rebuilt: shards are named
 * states whose setup and clear do nothing. */
package net.minecraft.client.renderer;

import java.util.function.Supplier;

/**
 * Shards here only carry names: setupRenderState and clearRenderState do nothing and
 * ShaderStateShard ignores its shader supplier, unlike Minecraft, whose shards run their own setup
 * and clear actions.
 */
public abstract class RenderStateShard {
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target");

    protected final String name;

    protected RenderStateShard(final String name) {
        this.name = name;
    }

    public void setupRenderState() {
    }

    public void clearRenderState() {
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(final Supplier<ShaderInstance> shader) {
            super("shader");
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(final String name) {
            super(name);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(final String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(final String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(final String name) {
            super(name);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(final String name) {
            super(name);
        }
    }
}
