/* Stand-in for Minecraft 1.21.1's Camera: where the eye is. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public final class Camera {
    private final Vec3 position;

    /**
     * Position is fixed at construction; Minecraft's camera sets it each frame.
     */
    public Camera(final Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return this.position;
    }
}
