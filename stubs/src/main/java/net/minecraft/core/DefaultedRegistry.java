// Stand-in for net.minecraft.core.DefaultedRegistry: a registry that answers unknown names with its default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
