// Stand-in for dan200.computercraft.shared.platform.RegistryEntry (CC:Tweaked): a registered object and its id.
package dan200.computercraft.shared.platform;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public interface RegistryEntry<U> extends Supplier<U> {
    ResourceLocation id();
}
