/* Stand-in for Minecraft 1.21.1's ChunkPos. */
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
