/*
 * Checks the client's sheath and wake rendering by driving TestHost ticks and posting render
 * events with a camera near a construction. The rendering is measured by the growth in each
 * shader's drawnVertices counter. Aerodynamics are off for the whole class so constructions keep
 * their launch speed. Before each test every construction is removed, so the only client sub-level
 * is the one the test made. The tests cover uniform values, how config and the multiplier change
 * the drawn geometry, mesh rebuilds after a block edit, and logout clean-up.
 */
package com.daldetor.atmospheric_effects_mod.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.AtmosphericPressure;
import com.daldetor.atmospheric_effects_mod.AtmosphericSettings;
import com.daldetor.atmospheric_effects_mod.TestHost;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMesh;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMeshCache;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysics;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtmosphericRendererTest {
    private static ModContainer mod;
    private static TestHost host;

    @BeforeAll
    static void start(@TempDir final Path dir) {
        // Without air loads the constructions keep their speed.
        mod = TestHost.load(Map.of("aerodynamics.enabled", "false"));
        host = new TestHost(dir);
    }

    /** Sheath and wake vertices drawn over a few ticks, a frame each, the camera near the construction. */
    private static long[] frames(final ServerSubLevel craft, final int count) {
        // The counters are cumulative, so the starting values are kept and only the difference is
        // returned.
        final long sheath = AtmosphericShaders.sheathShader().drawnVertices();
        final long wake = AtmosphericShaders.wakeShader().drawnVertices();
        for (int i = 0; i < count; i++) {
            host.tick();
            // The eye is placed at offset (−6, 5, −18) from the construction's current position,
            // so the camera follows it every tick.
            final Vector3d eye = new Vector3d(craft.logicalPose().position()).add(-6.0, 5.0, -18.0);
            // Posting AFTER_PARTICLES makes the mod draw. It uses an identity matrix and a default
            // frustum.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                    new Camera(new Vec3(eye.x, eye.y, eye.z)), new Frustum(), new Matrix4f()));
        }
        return new long[]{AtmosphericShaders.sheathShader().drawnVertices() - sheath,
                AtmosphericShaders.wakeShader().drawnVertices() - wake};
    }

    /** Frames until the mesh has been built off-thread and the sheath is drawn (at most 100). */
    private static void untilDrawn(final ServerSubLevel craft) {
        // The body is empty because the condition does the work: each check renders one frame. The
        // loop stops after 100 frames even if nothing is drawn, and the callers' assertions then
        // catch that.
        for (int i = 0; i < 100 && frames(craft, 1)[0] == 0; i++) {
            continue;
        }
    }

    private static ServerSubLevel fast() {
        // A 3×3×3 cube at 400 along +x, fast enough for the sheath.
        return TestHost.craft(host.server.overworld(), 3, 3, 3, new Vector3d(400.0, 0.0, 0.0));
    }

    @BeforeEach
    void removeConstructions() {
        // Clears every overworld construction so each test sees only its own; get(0) in the mesh
        // test relies on this.
        final ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(host.server.overworld());
        container.getAllSubLevels().forEach(container::removeSubLevel);
    }

    private static float uniform(final String name) {
        // Reads the first float of a sheath-shader uniform.
        return AtmosphericShaders.sheathShader().getUniform(name).getFloatBuffer().get(0);
    }

    @Test
    void shadersLoadAndAFramesSolutionSetsTheirUniforms() {
        assertTrue(AtmosphericShaders.isReady());
        final ServerSubLevel craft = fast();
        untilDrawn(craft);
        // The client's motion filter settles on the construction's speed.
        frames(craft, 12);
        assertEquals(1.0f, uniform("FlowLocal"), 0.01f);
        assertEquals(400.0f, uniform("FlowSpeed"), 5.0f, "flow speed " + uniform("FlowSpeed"));
        assertTrue(uniform("BodyScale") >= 0.6f);
        assertNotNull(AtmosphericShaders.wakeShader().getUniform("MachLevel"));
    }

    @Test
    void aFastConstructionIsDrawnASlowOneIsNotAndSettingsChangeTheGeometry() {
        final ServerSubLevel craft = fast();
        untilDrawn(craft);
        final long[] full = frames(craft, 4);
        assertTrue(full[0] > 0 && full[1] > 0, "sheath " + full[0] + ", wake " + full[1]);

        // One shell layer must draw fewer sheath vertices than the default, but still some.
        ModLoader.configure(mod, Map.of("rendering.shellLayers", "1"), true);
        final long[] oneLayer = frames(craft, 4);
        assertTrue(oneLayer[0] > 0 && oneLayer[0] < full[0], oneLayer[0] + " vs " + full[0]);
        // Zero intensity draws no sheath even with four layers.
        ModLoader.configure(mod, Map.of("rendering.shellLayers", "4", "rendering.intensity", "0.0"), true);
        assertEquals(0, frames(craft, 4)[0]);
        // shellLayers stays at 4 for the rest of the test; only the intensity is restored.
        ModLoader.configure(mod, Map.of("rendering.intensity", "1.0"), true);

        // A client multiplier of 0.01 also leaves the sheath undrawn.
        AtmosphericSettings.setClientMultiplier(0.01);
        assertEquals(0, frames(craft, 4)[0]);
        AtmosphericSettings.setClientMultiplier(1.0);
        // Removes the fast cube so the slow one is the only construction.
        removeConstructions();

        final ServerSubLevel slow = TestHost.craft(host.server.overworld(), 3, 3, 3, new Vector3d(2.0, 0.0, 0.0));
        // At speed 2 no sheath is drawn over eight frames.
        assertEquals(0, frames(slow, 8)[0]);
    }

    @Test
    void aBlockChangeRebuildsTheMeshAndLoggingOutClearsTheClient() {
        final ServerSubLevel craft = fast();
        untilDrawn(craft);
        // The test's cube is the only construction, so index 0 is its client mirror.
        final ClientSubLevel client = ClientSubLevelContainer.getContainer(host.clientLevel).getAllSubLevels().get(0);
        final HullMesh first = HullMeshCache.getInstance().getOrRequest(client);
        assertNotNull(first);

        craft.getPlot().setBlock(new BlockPos(0, 3, 0), Blocks.STONE);
        // The edit is made on the server. Waiting until host.tick's sync shows the stone on the
        // client plot comes before invalidating the client mesh.
        host.tickUntil(() -> client.getPlot().getBlockState(new BlockPos(0, 3, 0)) == Blocks.STONE);
        HullMeshCache.getInstance().invalidate(client);
        host.tickUntil(() -> HullMeshCache.getInstance().getOrRequest(client) != first);

        AtmosphericSettings.setClientMultiplier(3.0);
        DimensionPhysicsData.register(Level.OVERWORLD, new DimensionPhysics(Optional.of(2.0), Optional.empty()));
        // Taken after the new registration, this value still comes from the profile synced at
        // join.
        final double synced = AtmosphericPressure.clientPressure(host.clientLevel, 100.0);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Logout empties the mesh cache and resets the multiplier to 1. Pressure is then read from
        // the base-2.0 registration, and the test expects it to be exactly twice the synced value.
        assertEquals(0, HullMeshCache.getInstance().size());
        assertEquals(1.0, AtmosphericSettings.clientMultiplier());
        assertEquals(2.0 * synced, AtmosphericPressure.clientPressure(host.clientLevel, 100.0), 1e-9);
    }
}
