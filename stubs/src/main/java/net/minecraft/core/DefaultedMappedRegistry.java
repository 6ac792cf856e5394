// Stand-in for net.minecraft.core.DefaultedMappedRegistry: MappedRegistry with a default entry (e.g. air).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public T get(ResourceLocation name) {
        T value = name == null ? null : super.get(name);
        return value == null ? super.get(defaultKey) : value;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation name = super.getKey(value);
        return name == null ? defaultKey : name;
    }
}
