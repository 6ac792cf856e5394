// Stand-in for net.minecraft.client.renderer.texture.TextureManager: textures by resource location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(path, texture);
        if (previous != null && previous != texture) {
            previous.releaseId();
            previous.close();
        }
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + count);
        register(path, texture);
        return path;
    }

    /**
     * An unknown path gives null here; the game loads and registers a SimpleTexture for it
     * instead.
     */
    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.get(path);
    }

    // Forgets the texture and deletes its GL texture.
    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) {
            texture.releaseId();
        }
    }
}
