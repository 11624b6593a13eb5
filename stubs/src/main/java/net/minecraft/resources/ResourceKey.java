/* Stand-in for Minecraft 1.21.1's ResourceKey: the id of a registered thing, such as a dimension. */
package net.minecraft.resources;

/**
 * Carries no registry name, unlike Minecraft's, so equal locations make equal keys.
 */
public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(final ResourceLocation location) {
        return new ResourceKey<>(location);
    }
}
