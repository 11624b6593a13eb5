/* Stand-in for Minecraft 1.21.1's AABB: an axis-aligned box. */
package net.minecraft.world.phys;

/**
 * Corners are kept as given, unlike Minecraft, which sorts each min and max pair.
 */
public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public AABB inflate(final double value) {
        return new AABB(this.minX - value, this.minY - value, this.minZ - value,
                this.maxX + value, this.maxY + value, this.maxZ + value);
    }
}
