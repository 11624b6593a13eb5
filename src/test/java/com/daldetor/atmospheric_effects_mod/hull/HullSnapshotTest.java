/*
 * Checks HullSnapshot.capture on small hand-built plots, and what VoxelMask and HullPanelBuilder
 * derive from its result. The first case covers bounds, partial-block shapes, the volume-weighted
 * material centre, box occupancy, covariance, mask volume and panel projected areas. A second case
 * spreads blocks far apart so that panels fall back to whole-block cells. A third shows that an
 * empty plot, or one whose only block was replaced by air, captures as null.
 */
package com.daldetor.atmospheric_effects_mod.hull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetor.atmospheric_effects_mod.aerodynamics.HullPanelBuilder;
import com.daldetor.atmospheric_effects_mod.aerodynamics.HullPanels;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix3d;
import org.junit.jupiter.api.Test;

class HullSnapshotTest {
    private static LevelPlot plot() {
        return new ClientSubLevel(new ClientLevel(Level.OVERWORLD), UUID.randomUUID()).getPlot();
    }

    /** Four stones in a 2 x 2 square at y = 10, a bottom slab on the one at x = 5, z = 7. */
    @Test
    void capturesBlocksWithASlabForPanelsAndMask() {
        final LevelPlot plot = plot();
        for (int x = 5; x <= 6; x++)
            for (int z = 7; z <= 8; z++)
                plot.setBlock(new BlockPos(x, 10, z), Blocks.STONE);
        plot.setBlock(new BlockPos(5, 11, 7), Blocks.STONE_SLAB);
        final HullSnapshot snapshot = HullSnapshot.capture(plot);

        assertNotNull(snapshot);
        assertEquals(5, snapshot.minX());
        assertEquals(11, snapshot.maxY());
        assertEquals(2, snapshot.sizeY());
        assertTrue(snapshot.hasPartialBlocks());
        // (6, 11, 8) is empty air above a stone and (4, 10, 7) lies outside the bounds, so both
        // give null; an x of 100 gives fraction 0 rather than failing.
        assertNull(snapshot.shapeAt(6, 11, 8));
        assertNull(snapshot.shapeAt(4, 10, 7));
        assertEquals(0.0, snapshot.volumeFractionAt(100, 10, 7));
        // Volume-weighted: four unit cubes and a half block centred 0.25 up its block.
        assertEquals((4 * 6.0 + 0.5 * 5.5) / 4.5, snapshot.materialCentre().x(), 1e-9);
        assertEquals((4 * 10.5 + 0.5 * 11.25) / 4.5, snapshot.materialCentre().y(), 1e-9);
        // The bottom slab fills only the lower half of block y 11. A box from 11.1 to 11.4
        // overlaps it, and one from 11.6 to 11.9 does not.
        assertTrue(snapshot.occupiesBox(5.2, 11.1, 7.2, 5.8, 11.4, 7.8));
        assertFalse(snapshot.occupiesBox(5.2, 11.6, 7.2, 5.8, 11.9, 7.8));
        final Matrix3d covariance = snapshot.covariance(new Matrix3d());
        assertTrue(covariance.m11 < covariance.m00, "the hull is flatter than it is long");

        // The mask has five solid cells, one per block, yet a volume of 4.5 because the slab
        // counts as half.
        final VoxelMask mask = VoxelMask.build(snapshot, 1 << 16);
        assertEquals(5, mask.solidCells());
        assertEquals(4.5, mask.volume(), 1e-6);

        final HullPanels panels = HullPanelBuilder.build(snapshot, new LongOpenHashSet(), 384);
        // Seen along y, the 2 x 2 top gives 4.0. Along x or z, the stones cast 2 units of shadow
        // and the slab adds half a unit, giving 2.5.
        assertEquals(2.5, panels.projectedArea(0), 1e-3);
        assertEquals(4.0, panels.projectedArea(1), 1e-3);
        assertEquals(2.5, panels.projectedArea(2), 1e-3);
    }

    /** Too wide for sub-block cells, so whole blocks are panelled: the slab's top and the stone's side above it stay wetted. */
    @Test
    void aLargeHullAtWholeBlockResolutionKeepsThePartialBlocksFaces() {
        final LevelPlot plot = plot();
        plot.setBlock(new BlockPos(0, 0, 0), Blocks.STONE_SLAB);
        plot.setBlock(new BlockPos(1, 0, 0), Blocks.STONE);
        // This stone stretches the bounds to 63 blocks a side (0 to 62), which the test expects to
        // force cellSize 1.0.
        plot.setBlock(new BlockPos(62, 62, 62), Blocks.STONE);

        final HullPanels panels = HullPanelBuilder.build(HullSnapshot.capture(plot), new LongOpenHashSet(), 384);
        assertEquals(1.0, panels.cellSize());
        // Along y, the three block footprints give 3.0. Along x, the slab and the stone share one
        // unit of shadow beside the far stone's one, giving 2.0.
        assertEquals(3.0, panels.projectedArea(1), 1e-3);
        assertEquals(2.0, panels.projectedArea(0), 1e-3);
    }

    @Test
    void aPlotWithoutSolidBlocksCapturesAsNull() {
        final LevelPlot plot = plot();
        assertNull(HullSnapshot.capture(plot));
        plot.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        // Setting stone and then air leaves no solid block, so the two-argument capture with true
        // must still answer null.
        plot.setBlock(new BlockPos(0, 0, 0), Blocks.AIR);
        assertNull(HullSnapshot.capture(plot, true));
    }
}
