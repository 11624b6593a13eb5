/*
 * Loads the mod with a full config map and checks that each config holder reports the given
 * values. It then reconfigures with a reload to show that new values replace the old ones. It also
 * checks that HullMeshCache's private vertex budget follows the rendering setting. Values left out
 * of the map show up as defaults in the expected tuning record.
 */
package com.daldetor.atmospheric_effects_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsConfig;
import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsTuning;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMeshCache;
import com.daldetor.atmospheric_effects_mod.diagnostics.DiagnosticsConfig;

import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void loadingTheModAppliesItsConfigs() throws ReflectiveOperationException {
        final ModContainer mod = TestHost.load(Map.ofEntries(
                Map.entry("aerodynamics.suppressSableUniversalDrag", "true"),
                Map.entry("aerodynamics.densityScale", "3.5"),
                Map.entry("aerodynamics.panelBudget", "100"),
                Map.entry("aerodynamics.basePressureCoefficient", "0.5"),
                Map.entry("diagnostics.enabled", "true"),
                Map.entry("diagnostics.traceIntervalTicks", "4"),
                Map.entry("diagnostics.maxLinesPerConstruction", "2000"),
                Map.entry("diagnostics.probeOnFirstBuild", "false"),
                Map.entry("rendering.intensity", "2.5"),
                Map.entry("rendering.shellLayers", "2"),
                Map.entry("rendering.envelopeVertices", "5000")));

        // aerodynamics.enabled is not in the map, so this checks that aerodynamics are on by
        // default.
        assertTrue(AerodynamicsConfig.isEnabled());
        assertTrue(AerodynamicsConfig.suppressUniversalDrag());
        // Only densityScale 3.5, basePressureCoefficient 0.5 and panelBudget 100 come from the
        // map. The 400.0 and the three 1.0 values are what the record holds for the keys left
        // unset.
        assertEquals(new AerodynamicsTuning(400.0, 3.5, 1.0, 1.0, 1.0, 0.5, 100), AerodynamicsConfig.tuning());
        assertTrue(DiagnosticsConfig.isEnabled());
        assertEquals(4, DiagnosticsConfig.traceIntervalTicks());
        assertEquals(2000, DiagnosticsConfig.maxLinesPerConstruction());
        assertFalse(DiagnosticsConfig.probeOnFirstBuild());
        assertEquals(2.5, AtmosphericClientConfig.intensity());
        assertEquals(2, AtmosphericClientConfig.layers());
        // rendering.envelopeVertices is read back through meshDetail.
        assertEquals(5000, AtmosphericClientConfig.meshDetail());
        // Reflection reads HullMeshCache's private vertexBudget to prove the setting reached the
        // cache instance itself, not only the config class.
        final var budget = HullMeshCache.class.getDeclaredField("vertexBudget");
        budget.setAccessible(true);
        assertEquals(5000, budget.getInt(HullMeshCache.getInstance()));

        // A reload takes new values; turning aerodynamics off also lifts the universal-drag suppression.
        ModLoader.configure(mod, Map.of("aerodynamics.enabled", "false", "rendering.envelopeVertices", "3000"), true);
        // The reload sets aerodynamics.enabled false; the next line checks that the drag
        // suppression, still true in the config, now reads false.
        assertFalse(AerodynamicsConfig.isEnabled());
        assertFalse(AerodynamicsConfig.suppressUniversalDrag());
        // A reload updates the cache's budget as well, from 5000 to 3000.
        assertEquals(3000, budget.getInt(HullMeshCache.getInstance()));
    }
}
