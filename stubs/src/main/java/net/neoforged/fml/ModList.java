// Stand-in for net.neoforged.fml.ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    /**
     * Fixed ids here, not the mods the loader found.
     */
    private volatile Set<String> loadedMods = Set.of("minecraft", "neoforge", "computercraft", "directgpu");

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loadedMods.contains(modId);
    }

    public void setLoadedMods(Collection<String> modIds) {
        loadedMods = Set.copyOf(modIds);
    }
}
