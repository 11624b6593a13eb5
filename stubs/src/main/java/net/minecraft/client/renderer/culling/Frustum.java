/* Stand-in for Minecraft 1.21.1's Frustum. The renderer is not rebuilt: this one sees every box. */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public final class Frustum {
    public boolean isVisible(final AABB box) {
        return true;
    }
}
