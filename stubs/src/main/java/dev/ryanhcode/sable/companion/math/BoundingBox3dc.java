/* Stand-in for Sable's BoundingBox3dc: a world-space box. */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

@FunctionalInterface
public interface BoundingBox3dc {
    AABB toMojang();
}
