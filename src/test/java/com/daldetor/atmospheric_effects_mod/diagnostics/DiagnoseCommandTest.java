/*
 * Runs the diagnose command in three states. With the flight recorder off it returns 0 and reports
 * a failure. When enabled with nothing flown, it names the log directory. With two flying
 * constructions it returns the count and lists each construction's log file with its verdict. The
 * log directory is under dir because TestHost points FMLPaths there.
 */
package com.daldetor.atmospheric_effects_mod.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.TestHost;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnoseCommandTest {
    @Test
    void diagnoseAnswersOffNothingYetAndThenEachConstructionsVerdict(@TempDir final Path dir) throws Exception {
        final ModContainer mod = TestHost.load(Map.of());
        final TestHost host = new TestHost(dir);
        // Diagnostics default to off, so the command returns 0 and its first line starts with a
        // failure message.
        assertEquals(0, host.command("sable atmospheric_effects diagnose", 2));
        assertTrue(host.output.get(0).startsWith("[failure] The flight recorder is off."));

        // Enabled through a reload. The output is cleared so the assertion sees only the new
        // answer.
        ModLoader.configure(mod, Map.of("diagnostics.enabled", "true"), true);
        host.output.clear();
        host.command("sable atmospheric_effects diagnose", 2);
        assertEquals(List.of("Recording to " + dir.resolve("logs/sableatmosphericeffects") + ", but nothing has flown yet."), host.output);

        final ServerSubLevel wing = TestHost.craft(host.server.overworld(), 8, 1, 12, new Vector3d(100.0, -10.0, 0.0));
        final ServerSubLevel cube = TestHost.craft(host.server.overworld(), 3, 3, 3, new Vector3d(100.0, 0.0, 0.0));
        // Waits until both constructions have a record with a built profile, so both verdicts
        // exist.
        host.tickUntil(() -> FlightLog.all().size() == 2 && FlightLog.all().stream().allMatch(r -> r.profile() != null));
        host.output.clear();
        // The return value is the number of constructions. The output has a header plus one line
        // per construction: 1 + 2 = 3.
        assertEquals(2, host.command("sable atmospheric_effects diagnose", 2));
        assertEquals(3, host.output.size());
        assertTrue(host.output.get(0).startsWith("2 construction(s) recording to "));
        // The plate's verdict is taken from its own profile. The cube gets the fixed text for a
        // body with no lifting surface.
        assertTrue(host.output.contains("  " + wing.getUniqueId() + ".log - " + FlightLog.of(wing.getUniqueId()).profile().verdict()));
        assertTrue(host.output.contains("  " + cube.getUniqueId() + ".log - no lifting surface found: the model reads this"
                + " as a body, not a wing. Nothing here will produce lift at a small angle"));
    }
}
