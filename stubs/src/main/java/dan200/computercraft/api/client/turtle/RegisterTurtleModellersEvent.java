// Stand-in for dan200.computercraft.api.client.turtle.RegisterTurtleModellersEvent (CC:Tweaked API): mod-bus event to
// register turtle upgrade modellers; the host passes the consumer that records them.
package dan200.computercraft.api.client.turtle;

import dan200.computercraft.api.turtle.ITurtleUpgrade;
import dan200.computercraft.api.upgrades.UpgradeType;
import java.util.function.BiConsumer;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTurtleModellersEvent extends Event implements IModBusEvent {
    private final BiConsumer<UpgradeType<?>, TurtleUpgradeModeller<?>> dispatch;

    public RegisterTurtleModellersEvent(BiConsumer<UpgradeType<?>, TurtleUpgradeModeller<?>> dispatch) {
        this.dispatch = dispatch;
    }

    public <T extends ITurtleUpgrade> void register(UpgradeType<T> type, TurtleUpgradeModeller<T> modeller) {
        dispatch.accept(type, modeller);
    }
}
