/* Stand-in for Minecraft 1.21.1's EmptyBlockGetter: a world with nothing in it. */
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
