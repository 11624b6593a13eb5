/* Stand-in for Sable's physics system of one level: each game tick it runs SUBSTEPS substeps,
 * posting ForgeSablePrePhysicsTickEvent on the game bus before each and then integrating every body. */
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

public final class SubLevelPhysicsSystem {
    public static final int SUBSTEPS = 4;
    private static final double TICK_SECONDS = 0.05;

    private final ServerLevel level;

    public SubLevelPhysicsSystem(final ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    public void tick(final List<ServerSubLevel> subLevels) {
        subLevels.forEach(subLevel -> subLevel.lastPose().set(subLevel.logicalPose()));
        final double step = TICK_SECONDS / SUBSTEPS;
        for (int substep = 0; substep < SUBSTEPS; substep++) {
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, step));
            subLevels.forEach(subLevel -> RigidBodyHandle.of(subLevel).integrate(step));
        }
    }
}
