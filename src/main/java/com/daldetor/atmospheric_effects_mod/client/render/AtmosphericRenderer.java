/*
 * Draws the sheath and wake effects each frame at the after-particles stage, one pass over every
 * sub-level in the client level. Per-craft state, keyed by sub-level UUID, holds motion tracking,
 * the last aero solution, the hull mesh seen last and two GPU vertex buffers. For each craft the
 * path is: update motion, gate on speed and frustum, fetch the hull mesh, sample the environment,
 * solve, rebuild geometry when due, then set uniforms and draw with a craft-specific model-view
 * matrix. After the pass, state for craft not seen this frame is closed and the mesh cache is
 * pruned to match. Logging out releases all of it. The pose, matrix and vector fields are scratch
 * space overwritten for each craft in turn.
 */
package com.daldetor.atmospheric_effects_mod.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.daldetor.atmospheric_effects_mod.AtmosphericClientConfig;
import com.daldetor.atmospheric_effects_mod.AtmosphericEnvironment;
import com.daldetor.atmospheric_effects_mod.AtmosphericPressure;
import com.daldetor.atmospheric_effects_mod.AtmosphericSettings;
import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.client.aero.AeroSolution;
import com.daldetor.atmospheric_effects_mod.client.aero.AeroSolver;
import com.daldetor.atmospheric_effects_mod.client.aero.CraftMotion;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMesh;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMeshCache;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Renders the sheath and wake effects of fast-moving sub-levels after particles.
 *
 * <p>Geometry is emitted in craft-local space, rebuilt at a limited rate, and drawn
 * with a per-craft model-view matrix.
 */
@EventBusSubscriber(modid = SableAtmosphericEffects.MOD_ID, value = Dist.CLIENT)
public final class AtmosphericRenderer {

    /** Minimum effective speed before a craft's hull mesh is requested and solved. */
    private static final double MESH_REQUEST_SPEED = 6.0;

    /**
     * Starting capacity of the byte buffer that both tessellators write into.
     */
    private static final int INITIAL_BUFFER_BYTES = 1 << 20;
    /** Minimum time between geometry rebuilds while the layer count is unchanged. */
    private static final long REBUILD_INTERVAL_NANOS = 45_000_000L;

    /**
     * Single shared instance; the static event handlers forward to it.
     */
    private static final AtmosphericRenderer INSTANCE = new AtmosphericRenderer();

    /**
     * Entries live until their craft is absent from a frame, the renderer clears, or the player
     * logs out; each entry owns GPU buffers that must be closed when removed.
     */
    private final Map<UUID, CraftState> states = new HashMap<>();
    /**
     * Rebuilt every frame from every sub-level that has an id, including those not yet finalized,
     * so their state and cached mesh survive the pruning step.
     */
    private final Set<UUID> live = new HashSet<>();

    /**
     * One solver and one pair of tessellators serve every craft in turn.
     */
    private final AeroSolver solver = new AeroSolver();
    private final SheathTessellator sheathTessellator = new SheathTessellator();
    private final WakeTessellator wakeTessellator = new WakeTessellator();
    /**
     * Shared by every builder made in begin(); the sheath data is uploaded before the wake builder
     * starts so one build does not overwrite the other's data.
     */
    private final ByteBufferBuilder buffer = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
    /**
     * Copy of the sub-level render pose with its scale forced to one.
     */
    private final Pose3d renderPose = new Pose3d();
    private final Quaternionf orientation = new Quaternionf();
    private final Quaterniond inverseOrientation = new Quaterniond();
    private final Matrix4f craftMatrix = new Matrix4f();
    private final Vector3d scratch = new Vector3d();
    private final Vector3d samplePosition = new Vector3d();
    private final Vector3f centre = new Vector3f();
    /** Hull centroid in craft-local model space. */
    private final Vector3f localCentre = new Vector3f();
    /**
     * Camera position in craft-local model space, filled by cameraLocal.
     */
    private final Vector3f localCamera = new Vector3f();

    /**
     * Zero means there is no previous frame; set at each rendered frame and reset on logout.
     */
    private long lastFrameNanos;

    private AtmosphericRenderer() {}

    /**
     * Only the after-particles stage draws, which matches the particles output target the render
     * types use.
     */
    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            INSTANCE.render(event);
        }
    }

    /**
     * Closes every vertex buffer and empties all client caches; resetting the frame time makes the
     * first frame after rejoining use the 1/60 s default.
     */
    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        INSTANCE.states.values().forEach(CraftState::close);
        INSTANCE.states.clear();
        INSTANCE.lastFrameNanos = 0L;
        HullMeshCache.getInstance().clear();
        AtmosphericPressure.clearClientCache();
        AtmosphericSettings.resetClientMultiplier();
    }

    /**
     * Runs the per-craft pipeline described above for one frame, then prunes state for craft that
     * have gone.
     */
    private void render(final RenderLevelStageEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        // Returns without clearing, so existing craft state and buffers survive frames where the
        // level or shaders are missing.
        if (level == null || !AtmosphericShaders.isReady()) {
            return;
        }

        final ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        if (container == null) {
            // No container or no sub-levels means nothing can be drawn, so all buffers and cached
            // meshes are released.
            this.clear();
            return;
        }

        final List<ClientSubLevel> subLevels = container.getAllSubLevels();
        if (subLevels.isEmpty()) {
            this.clear();
            return;
        }

        final long now = System.nanoTime();
        // First frame uses 1/60 s; afterwards the real gap is capped, so a 600 ms stall counts as
        // 0.25 s.
        final double frameSeconds = this.lastFrameNanos == 0L
            ? 1.0 / 60.0
            : Math.min(0.25, (now - this.lastFrameNanos) / 1.0e9);
        this.lastFrameNanos = now;

        final float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
        // Game ticks run at 20 per second, so tick 200 with partial tick 0.5 gives 10.025 seconds.
        final double animationTime = (level.getGameTime() + partialTick) / 20.0;
        final double multiplier = AtmosphericSettings.clientMultiplier();
        final double poseRate = poseSampleRate(container.getInterpolation());
        final Vec3 camera = event.getCamera().getPosition();
        final Frustum frustum = event.getFrustum();
        final float intensity = (float) AtmosphericClientConfig.intensity();
        final int maxLayers = AtmosphericClientConfig.layers();

        this.live.clear();
        for (final ClientSubLevel subLevel : subLevels) {
            final UUID id = subLevel.getUniqueId();
            // Craft without an id are neither tracked nor counted as live.
            if (id == null) {
                continue;
            }
            this.live.add(id);
            if (!subLevel.isFinalized()) {
                continue;
            }

            // State is created on first sight, before any gate, and motion is updated every frame
            // so velocity stays continuous even while a craft is skipped.
            final CraftState state = this.states.computeIfAbsent(id, ignored -> new CraftState());
            state.motion.update(subLevel.logicalPose(), subLevel.lastPose(), poseRate, frameSeconds);

            // Cheap speed gate before any hull mesh is requested.
            final AtmosphericEnvironment.Sample gateEnvironment =
                AtmosphericEnvironment
                    .clientSample(level, id, subLevel.logicalPose().position(),
                        state.motion.velocity(), partialTick);
            // With an environment sample the gate uses air-relative velocity times the visual
            // speed scale; otherwise the craft's own speed. At multiplier 1.0, a craft at 5 blocks
            // per second is below the 6.0 threshold and skipped.
            final double gateSpeed = gateEnvironment == null
                ? state.motion.speed()
                : gateEnvironment.relativeSecondsVelocity().length()
                    * gateEnvironment.visualSpeedScale();
            if (gateSpeed * multiplier < MESH_REQUEST_SPEED) {
                // A zero margin makes later visibility checks use the 2-block minimum inflation.
                state.margin = 0.0;
                continue;
            }
            // Uses the margin from the last successful solve, since this frame's solve has not
            // happened yet.
            if (!isVisible(frustum, subLevel, state.margin)) {
                continue;
            }

            final HullMesh mesh = HullMeshCache.getInstance().getOrRequest(subLevel);
            if (mesh == null || mesh.isEmpty()) {
                continue;
            }
            // Compared by identity: a new mesh object from the cache invalidates the cached
            // exposure data in the solution.
            if (state.mesh != mesh) {
                state.mesh = mesh;
                state.solution.invalidateExposure();
            }

            this.renderPose.set(subLevel.renderPose());
            // Scale is forced to one, so the transform, the model-view matrix and the local camera
            // all ignore sub-level scale.
            this.renderPose.scale().set(1.0, 1.0, 1.0);
            final CraftTransform transform = state.transform;
            // The transform is camera-relative, so centre receives the hull centroid relative to
            // the eye.
            transform.set(mesh, this.renderPose, camera.x, camera.y, camera.z);
            transform.position(
                mesh.centroidX(), mesh.centroidY(), mesh.centroidZ(), this.centre);
            // Adding the camera back gives the centroid's world position for environment sampling.
            this.samplePosition.set(
                this.centre.x + camera.x, this.centre.y + camera.y, this.centre.z + camera.z);
            // Environment sampled at the hull centroid; without one, the plain
            // freestream at that point is used.
            final AtmosphericEnvironment.Sample environment =
                AtmosphericEnvironment.clientSample(
                    level, id, this.samplePosition, state.motion.velocity(), partialTick);
            final Freestream freestream = environment == null
                ? Freestream.sample(level, this.samplePosition.x, this.samplePosition.y, this.samplePosition.z)
                : environment.freestream();

            final AeroSolution solution = state.solution;
            // A failed solve draws nothing this frame and leaves the existing buffers untouched.
            if (!this.solver.solve(
                mesh, this.renderPose, state.motion, freestream, multiplier, solution,
                environment == null ? null : environment.relativeSecondsVelocity(),
                environment == null ? 1.0 : environment.visualSpeedScale())) {
                state.margin = 0.0;
                continue;
            }
            // Conservative culling margin until the next solve.
            state.margin = solution.sheathThickness() + solution.wakeLength() + 4.0;

            // Since centre is camera-relative, its length is the eye-to-centroid distance.
            final double distance = Math.sqrt(this.centre.x * this.centre.x
                + this.centre.y * this.centre.y + this.centre.z * this.centre.z);
            final int layers = layerCount(mesh, distance, maxLayers);
            final double bodyScale = mesh.boundingRadius();

            // Geometry is rebuilt on first build, when the layer count changes, or at most every
            // 45 ms otherwise; between rebuilds only the matrix and uniforms change.
            if (state.needsRebuild(now, layers)) {
                this.rebuild(state, mesh, solution, layers, intensity);
                state.builtAtNanos = now;
                state.builtLayers = layers;
            }

            // Craft-local positions live inside model space (where the geometry was
            // emitted, anchored at the hull origin), so the centre and the eye are
            // expressed relative to that origin.
            this.craftMatrix(event.getModelViewMatrix(), mesh, camera);
            this.cameraLocal(mesh, camera);

            // Each shader is shared by all craft, so its uniforms are set again for this craft
            // right before each draw.
            if (state.sheathFilled) {
                AtmosphericShaders.configure(
                    AtmosphericShaders.sheathShader(), solution, this.localCentre, this.localCamera,
                    animationTime, bodyScale);
                draw(AtmosphericRenderTypes.SHEATH, state.sheathBuffer, this.craftMatrix, AtmosphericShaders.sheathShader());
            }
            if (state.wakeFilled) {
                AtmosphericShaders.configure(
                    AtmosphericShaders.wakeShader(), solution, this.localCentre, this.localCamera,
                    animationTime, bodyScale);
                draw(AtmosphericRenderTypes.WAKE, state.wakeBuffer, this.craftMatrix, AtmosphericShaders.wakeShader());
            }
        }

        // Drop effects for vanished craft and their meshes with them.
        this.states.entrySet().removeIf(entry -> {
            if (this.live.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().close();
            return true;
        });
        // Keeps cached hull meshes only for ids seen this frame.
        HullMeshCache.getInstance().retainOnly(this.live);
    }

    /**
     * Regenerates both effect meshes for one craft and uploads them to its vertex buffers.
     */
    private void rebuild(final CraftState state, final HullMesh mesh, final AeroSolution solution, final int layers, final float gain) {
        // Both buffers are created together, so checking the sheath buffer covers the wake buffer
        // too.
        if (state.sheathBuffer == null) {
            state.sheathBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            state.wakeBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        BufferBuilder builder = this.begin();
        this.sheathTessellator.emit(builder, mesh, solution, layers, gain);
        // Uploaded before the next begin() because both builders share one byte buffer.
        state.sheathFilled = upload(state.sheathBuffer, builder.build());
        builder = this.begin();
        this.wakeTessellator.emit(builder, mesh, solution, gain);
        state.wakeFilled = upload(state.wakeBuffer, builder.build());
    }

    /**
     * A null MeshData means the builder produced no vertices; the buffer keeps its old contents
     * but the false result stops it being drawn.
     */
    private static boolean upload(final VertexBuffer buffer, final MeshData data) {
        if (data == null) {
            return false;
        }
        buffer.bind();
        buffer.upload(data);
        VertexBuffer.unbind();
        return true;
    }

    /**
     * Draws a prepared buffer with this render type's blend, depth and target state, then restores
     * the previous state.
     */
    private static void draw(final RenderType renderType, final VertexBuffer buffer, final Matrix4f modelView, final ShaderInstance shader) {
        if (buffer == null || buffer.isInvalid() || shader == null) {
            return;
        }
        renderType.setupRenderState();
        buffer.bind();
        buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.unbind();
        renderType.clearRenderState();
    }

    /** Model-view for craft-local geometry: camera-relative craft position, then the
     *  rotation, then the hull origin relative to the rotation pivot. */
    private void craftMatrix(final Matrix4f viewMatrix, final HullMesh mesh, final Vec3 camera) {
        final Vector3dc position = this.renderPose.position();
        final Vector3dc pivot = this.renderPose.rotationPoint();
        final Quaterniondc rotation = this.renderPose.orientation();
        this.orientation.set((float) rotation.x(), (float) rotation.y(), (float) rotation.z(), (float) rotation.w());
        // The chain computes view times T(position minus camera) times R times T(origin minus
        // pivot), so a model-space vertex is shifted by origin minus pivot, rotated, then placed
        // at the craft position relative to the eye. Example: with origin at zero and pivot
        // (8,0,8), the vertex (8,0,8) lands exactly on the craft position.
        this.craftMatrix.set(viewMatrix)
            .translate(
                (float) (position.x() - camera.x), (float) (position.y() - camera.y),
                (float) (position.z() - camera.z))
            .rotate(this.orientation)
            .translate(
                (float) (mesh.originX() - pivot.x()),
                (float) (mesh.originY() - pivot.y()),
                (float) (mesh.originZ() - pivot.z()));
    }

    /** The eye inside craft-local model space (the frame the emitted geometry lives in). */
    private void cameraLocal(final HullMesh mesh, final Vec3 camera) {
        final Vector3dc position = this.renderPose.position();
        final Vector3dc pivot = this.renderPose.rotationPoint();
        // World offset (eye - ship) counter-rotated; the model-frame point is the
        // rotation-pivot-relative rotated position plus the pivot.
        this.inverseOrientation.set(this.renderPose.orientation()).conjugate();
        this.scratch.set(camera.x - position.x(), camera.y - position.y(), camera.z - position.z());
        this.inverseOrientation.transform(this.scratch);
        // This inverts the craftMatrix chain: local equals inverse rotation of (eye minus
        // position), plus pivot, minus origin.
        this.localCamera.set(
            (float) (this.scratch.x + pivot.x() - mesh.originX()),
            (float) (this.scratch.y + pivot.y() - mesh.originY()),
            (float) (this.scratch.z + pivot.z() - mesh.originZ()));
        // The centroid is already in the origin-relative frame the geometry uses, so it needs no
        // transform.
        this.localCentre.set(mesh.centroidX(), mesh.centroidY(), mesh.centroidZ());
    }

    /**
     * Each call starts a fresh builder on the shared byte buffer, using the same mode and vertex
     * format as the render types.
     */
    private BufferBuilder begin() {
        return new BufferBuilder(this.buffer, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
    }

    /**
     * Picks sheath detail from apparent size, (radius + 1) / distance. A radius of 9 at 100 blocks
     * gives 0.1, so all layers; at 300 blocks 0.033, so at most 3; at 1000 blocks 0.01, so at most
     * 2.
     */
    private static int layerCount(final HullMesh mesh, final double distance, final int maxLayers) {
        final double apparent = (mesh.boundingRadius() + 1.0) / Math.max(1.0, distance);
        if (apparent > 0.055) {
            return maxLayers;
        }
        if (apparent > 0.018) {
            return Math.min(3, maxLayers);
        }
        return Math.min(2, maxLayers);
    }

    /**
     * The bounding box is inflated by the effect margin, but by at least 2 blocks.
     */
    private static boolean isVisible(final Frustum frustum, final ClientSubLevel subLevel, final double margin) {
        final AABB bounds = subLevel.boundingBox().toMojang().inflate(Math.max(2.0, margin));
        return frustum.isVisible(bounds);
    }

    /** Rate at which the interpolated render pose advances: the tick rate divided by
     *  the interpolation span, falling back to the tick rate for a degenerate span. */
    private static double poseSampleRate(final ClientSableInterpolationState interpolation) {
        // Example: a span of 1 tick gives 20 samples per second; a span of 2 ticks gives 10.
        final double span = interpolation.mostRecentInterpolationTick - interpolation.lastInterpolationTick;
        if (!Double.isFinite(span) || Math.abs(span) < 1.0e-5) {
            return 20.0;
        }
        return 20.0 / span;
    }

    /**
     * Does nothing when no state exists, so the mesh cache is only cleared when some craft state
     * was present.
     */
    private void clear() {
        if (this.states.isEmpty()) {
            return;
        }
        this.states.values().forEach(CraftState::close);
        this.states.clear();
        HullMeshCache.getInstance().clear();
    }

    /**
     * Per-craft data kept between frames: motion history, solution, transform, GPU buffers and
     * rebuild bookkeeping.
     */
    private static final class CraftState {

        private final CraftMotion motion = new CraftMotion();
        private final AeroSolution solution = new AeroSolution();
        private final CraftTransform transform = new CraftTransform();
        /**
         * Last mesh object used, compared by identity to detect a replaced mesh.
         */
        private HullMesh mesh;
        /**
         * Extra frustum inflation in blocks, from the last successful solve, or zero after a gate
         * or a failed solve.
         */
        private double margin;

        private VertexBuffer sheathBuffer;
        private VertexBuffer wakeBuffer;
        private boolean sheathFilled;
        private boolean wakeFilled;
        private long builtAtNanos;
        /**
         * Minus one never equals a real layer count, so the first check always asks for a build.
         */
        private int builtLayers = -1;

        /**
         * True for a layer-count change, missing buffers, or an elapsed rebuild interval.
         */
        private boolean needsRebuild(final long now, final int layers) {
            return this.builtLayers != layers
                || this.sheathBuffer == null
                || now - this.builtAtNanos >= REBUILD_INTERVAL_NANOS;
        }

        /**
         * Resetting the flags and builtLayers means a later frame recreates the buffers and
         * rebuilds before drawing again.
         */
        private void close() {
            if (this.sheathBuffer != null) {
                this.sheathBuffer.close();
                this.sheathBuffer = null;
            }
            if (this.wakeBuffer != null) {
                this.wakeBuffer.close();
                this.wakeBuffer = null;
            }
            this.sheathFilled = false;
            this.wakeFilled = false;
            this.builtLayers = -1;
        }
    }
}
