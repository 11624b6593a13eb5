/* Stand-in for Minecraft 1.21.1's Tag: the NBT type ids the mod asks about. */
package net.minecraft.nbt;

public interface Tag {
    int TAG_DOUBLE = 6;
    int TAG_ANY_NUMERIC = 99;
}
