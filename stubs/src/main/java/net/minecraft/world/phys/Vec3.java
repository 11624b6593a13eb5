/* Stand-in for Minecraft 1.21.1's Vec3. */
package net.minecraft.world.phys;

/**
 * Only the three coordinates exist here; Minecraft's Vec3 also has vector arithmetic.
 */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
