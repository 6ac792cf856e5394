// Stand-in for dan200.computercraft.shared.util.NonNegativeId (CC:Tweaked): a computer ID stored on an item.
package dan200.computercraft.shared.util;

import javax.annotation.Nullable;

public record NonNegativeId(int id) {
    public NonNegativeId {
        if (id < 0) throw new IllegalArgumentException("ID must be >= 0");
    }

    public static int getId(@Nullable NonNegativeId id) {
        return id == null ? -1 : id.id();
    }
}
