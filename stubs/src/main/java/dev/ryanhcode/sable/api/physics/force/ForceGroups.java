/* Stand-in for Sable's ForceGroups: the registry with sable:drag and sable:lift. */
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class ForceGroups {
    public static final Registry<ForceGroup> REGISTRY = new Registry<>();
    public static final ForceGroup DRAG = register("drag");
    public static final ForceGroup LIFT = register("lift");

    private ForceGroups() {}

    private static ForceGroup register(final String name) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("sable", name);
        return REGISTRY.register(id, new ForceGroup(id));
    }
}
