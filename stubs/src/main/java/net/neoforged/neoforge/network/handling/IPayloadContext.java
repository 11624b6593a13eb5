/* Stand-in for NeoForge 21.1's IPayloadContext: the client that received a payload. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
