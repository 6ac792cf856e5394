// Stand-in for dan200.computercraft.shared.computer.terminal.NetworkedTerminal (CC:Tweaked): a terminal that is synced to clients.
package dan200.computercraft.shared.computer.terminal;

import dan200.computercraft.core.terminal.Terminal;
import javax.annotation.Nullable;

public class NetworkedTerminal extends Terminal {
    public NetworkedTerminal(int width, int height, boolean colour) {
        super(width, height, colour);
    }

    public NetworkedTerminal(int width, int height, boolean colour, @Nullable Runnable changedCallback) {
        super(width, height, colour, changedCallback);
    }
}
