/* Stand-in for Minecraft 1.21.1's HolderLookup; saved data is handed a Provider (here null). */
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
