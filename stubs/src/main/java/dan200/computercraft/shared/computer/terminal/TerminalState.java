// Stand-in for dan200.computercraft.shared.computer.terminal.TerminalState (CC:Tweaked): a terminal snapshot sent to clients.
package dan200.computercraft.shared.computer.terminal;

public class TerminalState {
}
