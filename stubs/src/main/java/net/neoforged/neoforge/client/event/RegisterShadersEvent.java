/* Stand-in for NeoForge 21.1's RegisterShadersEvent: hands each loaded shader to its consumer. */
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(final ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return this.resourceProvider;
    }

    public void registerShader(final ShaderInstance shader, final Consumer<ShaderInstance> onLoaded) {
        // Calls back at once, whereas NeoForge runs onLoaded only after all shaders are registered
        // and loaded.
        onLoaded.accept(shader);
    }
}
