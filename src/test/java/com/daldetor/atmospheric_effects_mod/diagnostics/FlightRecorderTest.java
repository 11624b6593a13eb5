/*
 * Flies a plate with the recorder on and reads its log file. The file must open with the
 * construction header and its block-state count and contain a verdict. Its trace lines must be
 * spaced by the configured interval and stop at the line cap.
 */
package com.daldetor.atmospheric_effects_mod.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.TestHost;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlightRecorderTest {
    @Test
    void aFlownConstructionsLogHoldsItsRecordProbeAndSpacedTraceLines(@TempDir final Path dir) throws Exception {
        // Traces every 3 ticks and caps the log at 1000 lines.
        TestHost.load(Map.of("diagnostics.enabled", "true", "diagnostics.traceIntervalTicks", "3",
                "diagnostics.maxLinesPerConstruction", "1000"));
        final TestHost host = new TestHost(dir);
        final ServerSubLevel wing = TestHost.craft(host.server.overworld(), 8, 1, 12, new Vector3d(100.0, -10.0, 0.0));
        final Path log = dir.resolve("logs/sableatmosphericeffects").resolve(wing.getUniqueId() + ".log");
        // Waits for the profile so the probe lines exist before the long run.
        host.tickUntil(() -> FlightLog.of(wing.getUniqueId()).profile() != null);
        // Ticks the level directly, without client sync. 3200 ticks at one trace per 3 gives about
        // 1066 trace lines, more than the cap, so the count below shows the cap at work.
        for (int tick = 0; tick < 3200; tick++) {
            host.server.overworld().tick();
        }

        final List<String> lines = Files.readAllLines(log);
        assertTrue(lines.get(0).startsWith("construction " + wing.getUniqueId() + " at tick "));
        // The 8×1×12 plate is 96 stone blocks.
        assertTrue(lines.contains("  states {stone=96}"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("  verdict: ")));
        final List<Long> ticks = lines.stream().filter(line -> line.startsWith("tick "))
                .map(line -> Long.parseLong(line.split(" ")[1])).toList();
        assertEquals(1000, ticks.size());
        for (int i = 1; i < ticks.size(); i++) {
            // Consecutive trace lines must be exactly 3 ticks apart, with none skipped or
            // repeated.
            assertEquals(3, ticks.get(i) - ticks.get(i - 1));
        }
    }
}
