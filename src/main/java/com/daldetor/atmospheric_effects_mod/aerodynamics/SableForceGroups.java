/*
 * Resolves Sable's drag and lift force groups from the ForceGroups registry on first use and
 * caches them in static fields. A null result, from a missing entry or a failed lookup, is not
 * cached, so every later call tries the lookup again until one succeeds.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Lazily resolved lookups of Sable's drag and lift force groups. */
final class SableForceGroups {
    private static final ResourceLocation DRAG_ID =
            ResourceLocation.fromNamespaceAndPath("sable", "drag");
    private static final ResourceLocation LIFT_ID =
            ResourceLocation.fromNamespaceAndPath("sable", "lift");

    private static ForceGroup drag;
    private static ForceGroup lift;

    private SableForceGroups() {
    }

    @Nullable
    static ForceGroup drag() {
        if (drag == null) {
            drag = lookup(DRAG_ID);
        }
        return drag;
    }

    @Nullable
    static ForceGroup lift() {
        if (lift == null) {
            lift = lookup(LIFT_ID);
        }
        return lift;
    }

    @Nullable
    private static ForceGroup lookup(final ResourceLocation id) {
        try {
            // Catches LinkageError as well as runtime exceptions, so registry classes that fail to
            // load yield null instead of an error.
            return ForceGroups.REGISTRY.get(id);
        } catch (final RuntimeException | LinkageError failure) {
            // A failed lookup must never prevent physics setup.
            return null;
        }
    }
}
