/* Stand-in for FML's ModContainer: one loaded mod, its bus and the configs it registered. */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(final String modId, final IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public void registerConfig(final ModConfig.Type type, final ModConfigSpec spec) {
        // Only keeps the spec in memory; FML's registerConfig also ties it to a config file on
        // disk.
        this.configs.add(new ModConfig(type, spec));
    }

    public String getModId() {
        return this.modId;
    }

    public IEventBus getEventBus() {
        return this.eventBus;
    }

    public List<ModConfig> getConfigs() {
        return this.configs;
    }
}
