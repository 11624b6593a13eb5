/* Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of a dimension, its clock set by the host. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    public ClientLevel(final ResourceKey<Level> dimension) {
        super(dimension);
    }

    public void setGameTime(final long gameTime) {
        this.gameTime = gameTime;
    }
}
