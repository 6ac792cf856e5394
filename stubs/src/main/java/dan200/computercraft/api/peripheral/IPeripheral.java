// Stand-in for dan200.computercraft.api.peripheral.IPeripheral (CC:Tweaked API): a block or upgrade a computer can use.
package dan200.computercraft.api.peripheral;

import javax.annotation.Nullable;

public interface IPeripheral {
    String getType();

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    @Nullable
    default Object getTarget() {
        return null;
    }

    boolean equals(@Nullable IPeripheral other);
}
