// Stand-in for net.minecraft.core.Registry: maps ResourceLocations to values and back.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation name);

    ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    HolderLookup.RegistryLookup<T> asLookup();

    static <T> T register(Registry<? super T> registry, ResourceLocation name, T value) {
        registerForHolder(registry, name, value);
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> Holder.Reference<T> registerForHolder(Registry<? super T> registry, ResourceLocation name, T value) {
        // Only a MappedRegistry is accepted here; Minecraft casts to WritableRegistry.
        MappedRegistry<Object> writable = (MappedRegistry<Object>) registry;
        return (Holder.Reference) writable.register(ResourceKey.create((ResourceKey) registry.key(), name), value);
    }
}
