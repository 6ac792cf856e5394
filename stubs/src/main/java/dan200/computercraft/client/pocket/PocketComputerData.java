// Stand-in for dan200.computercraft.client.pocket.PocketComputerData (CC:Tweaked): a pocket computer's state on the client.
package dan200.computercraft.client.pocket;

import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;

public final class PocketComputerData {
    private final NetworkedTerminal terminal;
    /**
     * Never changed in this stub, so always -1; CC updates it from the server.
     */
    private volatile int lightState = -1;

    public PocketComputerData(NetworkedTerminal terminal) {
        this.terminal = terminal;
    }

    public int getLightState() {
        return lightState;
    }

    public NetworkedTerminal getTerminal() {
        return terminal;
    }
}
