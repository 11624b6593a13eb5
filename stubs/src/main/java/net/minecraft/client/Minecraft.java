/* Stand-in for Minecraft 1.21.1's client (net.minecraft.client.Minecraft): the level it shows and its frame timer. */
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public ClientLevel level;
    /**
     * Always partial tick 1, unlike Minecraft's timer, which gives the frame's fraction of a tick.
     */
    private final DeltaTracker timer = DeltaTracker.ONE;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public DeltaTracker getTimer() {
        return this.timer;
    }
}
