/* Stand-in for Sable's SubLevel: a construction with its own plot of blocks and its pose in the level. */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

public abstract class SubLevel {
    private final Level level;
    private final UUID id;
    private final LevelPlot plot = new LevelPlot(this);
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();

    protected SubLevel(final Level level, final UUID id) {
        this.level = level;
        this.id = id;
    }

    public UUID getUniqueId() {
        return this.id;
    }

    public Level getLevel() {
        return this.level;
    }

    public LevelPlot getPlot() {
        return this.plot;
    }

    public Pose3d logicalPose() {
        return this.logicalPose;
    }

    /** The pose at the previous tick. */
    public Pose3d lastPose() {
        return this.lastPose;
    }

    /** World box around the plot's blocks under the logical pose. */
    public BoundingBox3dc boundingBox() {
        final BoundingBox3i bounds = this.plot.getBoundingBox();
        final Vector3d low = new Vector3d(Double.MAX_VALUE);
        final Vector3d high = new Vector3d(-Double.MAX_VALUE);
        final Vector3d corner = new Vector3d();
        for (int i = 0; i < 8 && bounds != null; i++) {
            this.logicalPose.transformPosition(corner.set(
                    (i & 1) == 0 ? bounds.minX() : bounds.maxX() + 1,
                    (i & 2) == 0 ? bounds.minY() : bounds.maxY() + 1,
                    (i & 4) == 0 ? bounds.minZ() : bounds.maxZ() + 1));
            low.min(corner);
            high.max(corner);
        }
        if (bounds == null) low.set(high.set(this.logicalPose.position()));
        final AABB box = new AABB(low.x, low.y, low.z, high.x, high.y, high.z);
        return () -> box;
    }
}
