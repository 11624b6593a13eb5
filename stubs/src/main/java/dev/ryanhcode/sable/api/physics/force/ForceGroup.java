/* Stand-in for Sable's ForceGroup: a named kind of force shown by the debug overlay. */
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.resources.ResourceLocation;

public record ForceGroup(ResourceLocation id) {
}
