/* Stand-in for Minecraft 1.21.1's RenderType: a named set of render state shards. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * create ignores the vertex format, mode, buffer size and the crumbling and sort flags, and
 * createCompositeState ignores outline, unlike Minecraft, which uses them when drawing; setup and
 * clear just run each shard in the builder's order.
 */
public final class RenderType extends RenderStateShard {
    private final CompositeState state;

    private RenderType(final String name, final CompositeState state) {
        super(name);
        this.state = state;
    }

    public static RenderType create(final String name, final VertexFormat format, final VertexFormat.Mode mode,
                                    final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
                                    final CompositeState state) {
        return new RenderType(name, state);
    }

    @Override
    public void setupRenderState() {
        this.state.shards.forEach(RenderStateShard::setupRenderState);
    }

    @Override
    public void clearRenderState() {
        this.state.shards.forEach(RenderStateShard::clearRenderState);
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(final List<RenderStateShard> shards) {
            this.shards = shards;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        private final List<RenderStateShard> shards = new ArrayList<>();

        public CompositeStateBuilder setShaderState(final ShaderStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setTransparencyState(final TransparencyStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setDepthTestState(final DepthTestStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setWriteMaskState(final WriteMaskStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setCullState(final CullStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setOutputState(final OutputStateShard shard) {
            return add(shard);
        }

        public CompositeState createCompositeState(final boolean outline) {
            return new CompositeState(List.copyOf(this.shards));
        }

        private CompositeStateBuilder add(final RenderStateShard shard) {
            this.shards.add(shard);
            return this;
        }
    }
}
