/*
 * Works out and applies each flying construction's air loads on the server, once per physics
 * substep. Per-construction state is kept in a map keyed by the construction's UUID. Each pass
 * reads the body's velocity and hands it in body frame to any flight recorder. It then fetches the
 * hull panels, skipping the construction until they exist. Next it samples the air, lets the force
 * solver apply its impulse and traces the result. About every ten seconds, state and cached panels
 * idle for a minute are dropped, and a server stop clears both.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.AtmosphericEnvironment;
import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.diagnostics.FlightLog;
import com.daldetor.atmospheric_effects_mod.diagnostics.FlightRecorder;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The server's aerodynamic tick: before each Sable physics substep, applies the air's impulse to
 * every construction of the ticking level.
 */
@EventBusSubscriber(modid = SableAtmosphericEffects.MOD_ID)
public final class AerodynamicsTick {
    /**
     * Ten seconds and sixty seconds, in nanoseconds.
     */
    private static final long SWEEP_INTERVAL_NANOS = 10_000_000_000L;
    private static final long IDLE_NANOS = 60_000_000_000L;

    /**
     * Shared by every level's tick and kept across ticks; entries leave only through the idle
     * sweep or a server stop.
     */
    private static final Map<UUID, Craft> CRAFTS = new ConcurrentHashMap<>();
    private static long lastSweepNanos = System.nanoTime();

    private AerodynamicsTick() {
    }

    @SubscribeEvent
    public static void onPrePhysicsTick(final ForgeSablePrePhysicsTickEvent event) {
        if (!AerodynamicsConfig.isEnabled()) {
            return;
        }
        final ServerLevel level = event.getPhysicsSystem().getLevel();
        final AerodynamicsTuning tuning = AerodynamicsConfig.tuning();
        final long now = System.nanoTime();
        for (final ServerSubLevel subLevel : ServerSubLevelContainer.getContainer(level).getAllSubLevels()) {
            final Craft craft = CRAFTS.computeIfAbsent(subLevel.getUniqueId(), ignored -> new Craft());
            // Stamped before the panel check, so a construction still waiting for its panels is
            // not swept as idle.
            craft.lastUsedNanos = now;
            final RigidBodyHandle body = RigidBodyHandle.of(subLevel);
            body.getLinearVelocity(craft.velocity);
            final FlightRecorder recorder = FlightLog.of(subLevel.getUniqueId());
            if (recorder != null) {
                // localVelocity is reused as a buffer and holds the world velocity turned into the
                // construction's frame.
                recorder.travel(subLevel.logicalPose().transformNormalInverse(craft.localVelocity.set(craft.velocity)));
            }

            final HullPanels panels = HullPanelCache.getInstance().getOrRequest(subLevel, tuning.panelBudget());
            // No panels yet means no aerodynamic impulse for this construction on this substep.
            if (panels == null) {
                continue;
            }
            // Compared by reference: a new panel set makes the flow solution worked out for the
            // old one useless, so it is invalidated.
            if (panels != craft.panels) {
                craft.panels = panels;
                craft.flow.invalidate();
            }

            final Vector3dc position = subLevel.logicalPose().position();
            final AtmosphericEnvironment.Sample sample = AtmosphericEnvironment.serverSample(
                    level, subLevel.getUniqueId(), position, craft.velocity);
            // Without an environment sample the air is taken straight from the level at the
            // construction's position.
            final Freestream air = sample == null
                    ? Freestream.sample(level, position.x(), position.y(), position.z())
                    : sample.freestream();
            // Loads are broken down only when a recorder will trace them; otherwise null is
            // passed.
            craft.forces.recordInto(recorder == null ? null : craft.loads);
            final boolean applied = craft.forces.apply(subLevel, body, panels, craft.flow, air, event.getTimeStep(),
                    tuning, sample == null ? null : sample.relativeSecondsVelocity());
            if (recorder != null) {
                recorder.trace(level.getGameTime(), air, applied, craft.forces, craft.loads);
            }
        }

        // Checked once per event after all constructions, so the sweep runs at most once per
        // ten-second window.
        if (now - lastSweepNanos > SWEEP_INTERVAL_NANOS) {
            lastSweepNanos = now;
            HullPanelCache.getInstance().sweep(IDLE_NANOS);
            CRAFTS.values().removeIf(craft -> now - craft.lastUsedNanos > IDLE_NANOS);
        }
    }

    /**
     * Clearing here keeps panels and solver state from carrying over into a later server in the
     * same process.
     */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        HullPanelCache.getInstance().clear();
        CRAFTS.clear();
    }

    /** Per-construction solver state kept across ticks. */
    private static final class Craft {
        private final AerodynamicForces forces = new AerodynamicForces();
        private final FlowSolution flow = new FlowSolution();
        private final LoadBreakdown loads = new LoadBreakdown();
        private final Vector3d velocity = new Vector3d();
        private final Vector3d localVelocity = new Vector3d();
        private HullPanels panels;
        private long lastUsedNanos;
    }
}
