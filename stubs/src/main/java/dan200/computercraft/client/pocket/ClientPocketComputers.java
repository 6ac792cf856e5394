// Stand-in for dan200.computercraft.client.pocket.ClientPocketComputers (CC:Tweaked): pocket computers known to the client,
// keyed by the computer ID on the stack.
package dan200.computercraft.client.pocket;

import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.util.NonNegativeId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;

public final class ClientPocketComputers {
    private static final Map<Integer, PocketComputerData> instances = new ConcurrentHashMap<>();

    private ClientPocketComputers() {
    }

    public static void set(int computerId, @Nullable PocketComputerData data) {
        if (data == null) {
            instances.remove(computerId);
        } else {
            instances.put(computerId, data);
        }
    }

    @Nullable
    public static PocketComputerData get(ItemStack stack) {
        var id = NonNegativeId.getId(stack.get(ModRegistry.DataComponents.COMPUTER_ID.get()));
        return id < 0 ? null : instances.get(id);
    }
}
