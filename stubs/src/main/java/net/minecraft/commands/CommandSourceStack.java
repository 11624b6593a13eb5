/* Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, with which permission
 * level, and where its answers are printed. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(final MinecraftServer server, final int permissionLevel, final Consumer<String> output) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(final int level) {
        return this.permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /**
     * broadcastToAdmins is ignored, while the real class also relays a broadcast success to
     * operators.
     */
    public void sendSuccess(final Supplier<Component> message, final boolean broadcastToAdmins) {
        this.output.accept(message.get().getString());
    }

    public void sendFailure(final Component message) {
        this.output.accept("[failure] " + message.getString());
    }
}
