/*
 * Tests the atmospheric multiplier command and the pressure-profile sync through TestHost's
 * in-process server and client. The first test runs the command at different permission levels. It
 * then starts a second server on the same directory to show the value was saved and is sent to the
 * client on login. The second test registers Sable dimension physics and shows that the client
 * keeps the profile it was sent until a resource reload or a dimension change resends it. Settings
 * and DimensionPhysicsData registrations are static, so the order of the register calls decides
 * each expected value.
 */
package com.daldetor.atmospheric_effects_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.physics.config.dimension_physics.BezierResourceFunction;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysics;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtmosphericCommandsTest {
    @BeforeAll
    static void load() {
        // Loads the mod once for the class with an empty config map, so every config value is at
        // its default.
        TestHost.load(Map.of());
    }

    @Test
    void theMultiplierIsQueriedSetSavedAndSentToPlayers(@TempDir final Path dir) throws CommandSyntaxException {
        final TestHost host = new TestHost(dir);
        // The query at permission 2 prints the default of 1 with three decimals, which gives the
        // first expected output line.
        host.command("sable atmospheric_effects multiplier", 2);
        host.command("sable atmospheric_effects multiplier 2.5", 2);
        assertEquals(List.of("The atmospheric effect multiplier is 1.000", "Set the atmospheric effect multiplier to 2.500"), host.output);
        assertEquals(2.5, AtmosphericSettings.clientMultiplier());

        // A value too large or too small for the command's range makes dispatch throw a syntax
        // exception; it is neither accepted nor clamped.
        assertThrows(CommandSyntaxException.class, () -> host.command("sable atmospheric_effects multiplier 5000", 2));
        assertThrows(CommandSyntaxException.class, () -> host.command("sable atmospheric_effects multiplier 0.001", 2));
        // At permission 0 even the read-only query is rejected.
        assertThrows(CommandSyntaxException.class, () -> host.command("sable atmospheric_effects multiplier", 0));
        // The server is stopped so the second host starts from what the first one saved under dir.
        host.server.stop();

        // The client value is reset first, so the next assertion can only pass if the login sends
        // the saved 2.5 again.
        AtmosphericSettings.resetClientMultiplier();
        final TestHost restarted = new TestHost(dir);
        assertEquals(2.5, AtmosphericSettings.clientMultiplier(), "sent on login");
        restarted.command("sable atmospheric_effects multiplier", 2);
        assertEquals(List.of("The atmospheric effect multiplier is 2.500"), restarted.output);
    }

    @Test
    void playersGetTheirDimensionsPressureProfile(@TempDir final Path dir) {
        final BezierResourceFunction profile = new BezierResourceFunction(List.of(
                new BezierResourceFunction.BezierPoint(0.0, 1.0, 0.0), new BezierResourceFunction.BezierPoint(100.0, 0.5, 0.0)));
        // Registers base pressure 2.0 with the two-point profile before the host starts, so the
        // player joins with this profile.
        DimensionPhysicsData.register(Level.OVERWORLD, new DimensionPhysics(Optional.of(2.0), Optional.of(profile)));
        final TestHost host = new TestHost(dir);
        // Hermite between (0, 1) and (100, 0.5) with flat ends: 0.75 half way, times the base pressure.
        assertEquals(1.5, AtmosphericPressure.clientPressure(host.clientLevel, new Vector3d(0.0, 50.0, 0.0)), 1e-9);

        DimensionPhysicsData.register(Level.OVERWORLD, new DimensionPhysics(Optional.of(4.0), Optional.of(profile)));
        // Re-registering Sable's data with base 4.0 does not reach the client: pressureAt still
        // reads the synced 0.75 × 2.0.
        assertEquals(1.5, AtmosphericPressure.pressureAt(host.clientLevel, 50.0), 1e-9, "the synced profile stands until resent");
        host.server.reloadResources();
        // After the reload the profile is resent: 0.75 × 4.0 = 3.0.
        assertEquals(3.0, AtmosphericPressure.pressureAt(host.clientLevel, 50.0), 1e-9);

        // The Nether is registered before the player moves, so the move syncs base 0.5. The later
        // 8.0 is not seen: 0.75 × 0.5 = 0.375.
        DimensionPhysicsData.register(Level.NETHER, new DimensionPhysics(Optional.of(0.5), Optional.of(profile)));
        host.player.changeDimension(host.server.getLevel(Level.NETHER));
        DimensionPhysicsData.register(Level.NETHER, new DimensionPhysics(Optional.of(8.0), Optional.of(profile)));
        assertEquals(0.375, AtmosphericPressure.pressureAt(new ClientLevel(Level.NETHER), 50.0), 1e-9);
        DimensionPhysicsData.register(Level.OVERWORLD, new DimensionPhysics(Optional.of(6.0), Optional.of(profile)));
        // Once the synced dimension is the Nether, the overworld client level falls back to
        // Sable's current registration: 0.75 × 6.0 = 4.5.
        assertEquals(4.5, AtmosphericPressure.pressureAt(host.clientLevel, 50.0), 1e-9, "another dimension asks Sable");
    }
}
