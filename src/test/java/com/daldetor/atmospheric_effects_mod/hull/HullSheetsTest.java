/*
 * Checks that the aerodynamic probe tells a one-block-thick plate of stone from a solid cube. The
 * probe helper fills a fresh client sub-level plot with stone and captures it as a HullSnapshot.
 * It then builds panels from the snapshot and sweeps them in a Freestream made from the
 * GasDynamics sea-level pressure and density and the speed of sound at 288.15 K. The test compares
 * lattice-panel counts, lift slope and verdict text for the two hulls.
 */
package com.daldetor.atmospheric_effects_mod.hull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsTuning;
import com.daldetor.atmospheric_effects_mod.aerodynamics.HullPanelBuilder;
import com.daldetor.atmospheric_effects_mod.diagnostics.AeroProbe;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class HullSheetsTest {
    private static AeroProbe.Profile probe(final int sizeX, final int sizeY, final int sizeZ) {
        final LevelPlot plot = new ClientSubLevel(new ClientLevel(Level.OVERWORLD), UUID.randomUUID()).getPlot();
        for (int x = 0; x < sizeX; x++)
            for (int y = 0; y < sizeY; y++)
                for (int z = 0; z < sizeZ; z++)
                    plot.setBlock(new BlockPos(x, y, z), Blocks.STONE);
        final HullSnapshot snapshot = HullSnapshot.capture(plot);
        final Freestream air = new Freestream(1.0, GasDynamics.SEA_LEVEL_PRESSURE, 288.15,
                GasDynamics.SEA_LEVEL_DENSITY, GasDynamics.speedOfSound(288.15));
        // The last argument equals the number of stones placed, for example 96 for the 8 x 1 x 12
        // plate and 64 for the 4 x 4 x 4 cube.
        return AeroProbe.sweep(HullPanelBuilder.build(snapshot, new LongOpenHashSet(), 384), new Vector3d(1, 0, 0),
                snapshot.materialCentre(), air, new AerodynamicsTuning(400.0, 7.0, 1.0, 1.0, 1.0, 0.3, 384), sizeX * sizeY * sizeZ);
    }

    @Test
    void aThinFlatWingLiftsAndASolidCubeDoesNot() {
        final AeroProbe.Profile wing = probe(8, 1, 12);
        assertTrue(wing.latticePanels() > 0);
        assertTrue(wing.liftSlopePerRadian() > 0.5, "lift slope " + wing.liftSlopePerRadian());

        // A solid cube must yield no lattice panels at all, and the verdict then opens with the
        // no-lifting-surface text.
        final AeroProbe.Profile cube = probe(4, 4, 4);
        assertEquals(0, cube.latticePanels());
        assertTrue(cube.verdict().startsWith("no lifting surface found"));
    }
}
