// Stand-in for net.neoforged.neoforge.registries.DeferredHolder: an entry of a DeferredRegister, bound when the registry event fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * NeoForge's DeferredHolder is also a Holder and can look up its value in the registry by key, but
 * this one is only a Supplier that holds what bind hands it.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        return (T) value();
    }

    public R value() {
        R bound = value;
        if (bound == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return bound;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    /**
     * Here DeferredRegister passes the registered object in directly, while NeoForge's holder
     * binds by looking itself up in the registry.
     */
    void bind(R registered) {
        value = registered;
    }
}
