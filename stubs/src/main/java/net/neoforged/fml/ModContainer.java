// Stand-in for net.neoforged.fml.ModContainer: a loaded mod with its event bus and registered configs.
package net.neoforged.fml;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Only stored here; the game's loader also tracks the config and loads its file.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        configs.put(type, new ModConfig(type, configSpec, this, fileName));
    }
}
