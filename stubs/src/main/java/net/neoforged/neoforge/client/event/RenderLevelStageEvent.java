/* Stand-in for NeoForge 21.1's RenderLevelStageEvent: one stage of drawing a frame. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public final class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Frustum frustum;
    private final Matrix4f modelViewMatrix;

    public RenderLevelStageEvent(final Stage stage, final Camera camera, final Frustum frustum, final Matrix4f modelViewMatrix) {
        this.stage = stage;
        this.camera = camera;
        this.frustum = frustum;
        this.modelViewMatrix = modelViewMatrix;
    }

    public Stage getStage() {
        return this.stage;
    }

    public Camera getCamera() {
        return this.camera;
    }

    public Frustum getFrustum() {
        return this.frustum;
    }

    public Matrix4f getModelViewMatrix() {
        return this.modelViewMatrix;
    }

    /**
     * Only two stages exist here; NeoForge's Stage has many more, such as AFTER_SOLID_BLOCKS and
     * AFTER_WEATHER.
     */
    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage();
        public static final Stage AFTER_PARTICLES = new Stage();

        private Stage() {}
    }
}
