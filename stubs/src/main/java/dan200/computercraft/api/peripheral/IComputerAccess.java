// Stand-in for dan200.computercraft.api.peripheral.IComputerAccess (CC:Tweaked API): a computer as seen by an attached peripheral.
package dan200.computercraft.api.peripheral;

import java.util.Map;
import javax.annotation.Nullable;

public interface IComputerAccess {
    int getID();

    void queueEvent(String event, @Nullable Object... arguments);

    String getAttachmentName();

    Map<String, IPeripheral> getAvailablePeripherals();

    @Nullable
    IPeripheral getAvailablePeripheral(String name);
}
