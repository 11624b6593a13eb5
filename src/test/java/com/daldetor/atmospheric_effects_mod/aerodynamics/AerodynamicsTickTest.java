/*
 * Checks the server-side aerodynamic tick on real constructions. The constructions are boxes from
 * TestHost.craft, and the test waits until HullPanelCache has built their panels. It compares the
 * impulse each body receives over one tick with its motion, air and the config switch. One mod and
 * one host are shared by every test, so any test that changes config or providers restores them in
 * a finally block. The last test drives HullPanelCache's invalidation directly: edits that keep
 * the shape, edits that change it, an edit reversed while a rebuild runs, and removal.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.AtmosphericEnvironment;
import com.daldetor.atmospheric_effects_mod.TestHost;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysics;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AerodynamicsTickTest {
    /**
     * Shared by all tests in the class, so constructions from earlier tests stay in the world.
     */
    private static ModContainer mod;
    private static TestHost host;

    @BeforeAll
    static void start(@TempDir final Path dir) {
        mod = TestHost.load(Map.of());
        host = new TestHost(dir);
    }

    private static ServerSubLevel wing(final ServerLevel level, final double speed) {
        // An 8×1×12 flat plate moving at the given speed 0.1 rad below horizontal along +x, so the
        // air meets it at a small angle of attack. The vector (cos 0.1, −sin 0.1, 0) has length 1,
        // so speed is its magnitude.
        return TestHost.craft(level, 8, 1, 12, new Vector3d(Math.cos(0.1), -Math.sin(0.1), 0.0).mul(speed));
    }

    private static boolean built(final ServerSubLevel craft) {
        // getOrRequest returns null until the panels exist, and each call also asks for a build,
        // so polling this both starts and waits for the build.
        return HullPanelCache.getInstance().getOrRequest(craft, AerodynamicsConfig.tuning().panelBudget()) != null;
    }

    @Test
    void airSlowsAFastConstructionLiftsAWingAndLeavesAStillOneAndAVacuumAlone() {
        final ServerSubLevel wing = wing(host.server.overworld(), 120.0);
        final ServerSubLevel still = TestHost.craft(host.server.overworld(), 3, 3, 3, new Vector3d());
        // Base pressure 0 and no profile make the Nether a vacuum. It is registered before the
        // third plate is made there.
        DimensionPhysicsData.register(Level.NETHER, new DimensionPhysics(Optional.of(0.0), Optional.empty()));
        final ServerSubLevel inVacuum = wing(host.server.getLevel(Level.NETHER), 120.0);
        // All three panel sets must exist first; otherwise a zero impulse could just mean nothing
        // was built yet.
        host.tickUntil(() -> built(wing) && built(still) && built(inVacuum));

        final Vector3d before = RigidBodyHandle.of(wing).getLinearVelocity(new Vector3d());
        // Turns on per-force recording so the DRAG and LIFT groups read below hold point forces.
        wing.setTrackingIndividualQueuedForces(true);
        final Vector3d impulse = host.impulseOverTick(wing);
        final Vector3d after = RigidBodyHandle.of(wing).getLinearVelocity(new Vector3d());
        assertTrue(after.length() < before.length());
        assertTrue(impulse.dot(before) < 0.0, "the impulse opposes the motion");
        // Removes the part of the impulse along the velocity: across = impulse − (impulse·v /
        // |v|²)·v, leaving the component perpendicular to the motion.
        final Vector3d across = new Vector3d(impulse).fma(-impulse.dot(before) / before.lengthSquared(), before);
        // The perpendicular part must point up and be more than a tenth of the whole impulse.
        assertTrue(across.y > 0.1 * impulse.length(), "lift across the motion: " + across);
        // Sable's debug overlay gets the drag and lift as point forces.
        final Vector3dc drag = wing.getOrCreateQueuedForceGroup(ForceGroups.DRAG).getPointForces().get(0)[1];
        final Vector3dc lift = wing.getOrCreateQueuedForceGroup(ForceGroups.LIFT).getPointForces().get(0)[1];
        assertTrue(drag.length() > 0.0 && lift.length() > 0.0);

        // With zero velocity there is no relative wind, so the impulse is exactly zero. In the
        // Nether the zero pressure gives zero as well.
        assertEquals(0.0, host.impulseOverTick(still).length());
        assertEquals(0.0, host.impulseOverTick(inVacuum).length());
    }

    @Test
    void nothingIsAppliedWhileAerodynamicsAreOff() {
        final ServerSubLevel wing = wing(host.server.overworld(), 120.0);
        host.tickUntil(() -> built(wing));
        // Switches aerodynamics off through a config reload. The finally block turns them back on
        // because the mod is shared with the other tests.
        ModLoader.configure(mod, Map.of("aerodynamics.enabled", "false"), true);
        try {
            assertEquals(0.0, host.impulseOverTick(wing).length());
        } finally {
            ModLoader.configure(mod, Map.of("aerodynamics.enabled", "true"), true);
        }
        // A nonzero impulse after re-enabling shows the earlier zero came from the switch and not
        // from the plate.
        assertTrue(host.impulseOverTick(wing).length() > 0.0);
    }

    @Test
    void anEnvironmentProviderReplacesTheBodysOwnVelocity() {
        final ServerSubLevel still = TestHost.craft(host.server.overworld(), 3, 3, 3, new Vector3d());
        host.tickUntil(() -> built(still));
        // The provider answers only for the still cube's id and returns null for every other body.
        // Its sample puts 80 along +x in place of the cube's own zero velocity. The impulse must
        // then point along −x, with a vertical part under 1% of the x part.
        AtmosphericEnvironment.registerServerProvider((level, id, position, velocity, partialTick) -> id.equals(still.getUniqueId())
                ? new AtmosphericEnvironment.Sample(Freestream.sample(level, position.x(), position.y(), position.z()),
                        new Vector3d(80.0, 0.0, 0.0), 1.0)
                : null);
        try {
            final Vector3d impulse = host.impulseOverTick(still);
            assertTrue(impulse.x < 0.0 && Math.abs(impulse.y) < 0.01 * -impulse.x, "drag against the relative wind: " + impulse);
        } finally {
            // Registering null clears the provider so later tests use the bodies' own velocities
            // again.
            AtmosphericEnvironment.registerServerProvider(null);
        }
    }

    @Test
    void aBrokenBlockRebuildsThePanelsAndARemovedPlotDropsThem() {
        final ServerSubLevel craft = TestHost.craft(host.server.overworld(), 4, 1, 4, new Vector3d());
        host.tickUntil(() -> built(craft));
        // The budget of 384 is passed directly; the same value is used for every request in this
        // test.
        final HullPanels first = HullPanelCache.getInstance().getOrRequest(craft, 384);

        // An edit that leaves the same shape is ignored.
        HullPanelCache.getInstance().invalidate(craft.getUniqueId(), new BlockPos(0, 0, 0), Blocks.STONE);
        host.server.tick();
        // assertSame proves that edit did not replace the built panels.
        assertSame(first, HullPanelCache.getInstance().getOrRequest(craft, 384));

        final BlockPos corner = new BlockPos(3, 0, 3);
        // The block is removed from the plot and reported to the cache; the cache is told of the
        // change only through invalidate.
        craft.getPlot().setBlock(corner, Blocks.AIR);
        HullPanelCache.getInstance().invalidate(craft.getUniqueId(), corner, Blocks.AIR);
        host.tickUntil(() -> HullPanelCache.getInstance().getOrRequest(craft, 384) != first);
        final HullPanels rebuilt = HullPanelCache.getInstance().getOrRequest(craft, 384);
        assertNotSame(first, rebuilt);
        // A 4×4 one-block slab missing one corner shows 16 − 1 = 15 unit squares when projected
        // along axis 1.
        assertEquals(15.0, rebuilt.projectedArea(1), 1e-3);

        // A block changed and changed back while its rebuild runs: the hull ends as it began.
        final BlockPos middle = new BlockPos(1, 0, 1);
        // The slab edit is reported, and the getOrRequest call then starts a rebuild from the slab
        // shape before the block goes back to stone.
        craft.getPlot().setBlock(middle, Blocks.STONE_SLAB);
        HullPanelCache.getInstance().invalidate(craft.getUniqueId(), middle, Blocks.STONE_SLAB);
        HullPanelCache.getInstance().getOrRequest(craft, 384);
        craft.getPlot().setBlock(middle, Blocks.STONE);
        HullPanelCache.getInstance().invalidate(craft.getUniqueId(), middle, Blocks.STONE);
        // First waits for any newer panel set, which may be the slab build. It then waits until
        // the total area matches the untouched hull again.
        host.tickUntil(() -> HullPanelCache.getInstance().getOrRequest(craft, 384) != rebuilt);
        host.tickUntil(() -> HullPanelCache.getInstance().getOrRequest(craft, 384).totalArea() == rebuilt.totalArea());

        // Removed, the construction's next request starts from nothing: a new build or none yet.
        HullPanelCache.getInstance().remove(craft.getUniqueId());
        // After removal the next request either returns null or starts a new build; either way it
        // is not the old object.
        assertNotSame(rebuilt, HullPanelCache.getInstance().getOrRequest(craft, 384));
    }
}
