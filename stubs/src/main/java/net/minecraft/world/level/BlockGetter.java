/* Stand-in for Minecraft 1.21.1's BlockGetter (type only). */
package net.minecraft.world.level;

public interface BlockGetter {
}
