/* Stand-in for Sable's ClientSubLevel: the client's copy of a construction, kept by
 * ClientSubLevelContainer.sync. Its render pose is the logical pose (the frame timer answers
 * partial tick 1). */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientSubLevel extends SubLevel {
    private final Pose3d renderPose = new Pose3d();

    public ClientSubLevel(final ClientLevel level, final UUID id) {
        super(level, id);
    }

    public boolean isFinalized() {
        return true;
    }

    public Pose3dc renderPose() {
        return this.renderPose.set(logicalPose());
    }
}
