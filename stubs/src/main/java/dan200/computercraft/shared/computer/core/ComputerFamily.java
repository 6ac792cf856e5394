// Stand-in for dan200.computercraft.shared.computer.core.ComputerFamily (CC:Tweaked): the kinds of computer.
package dan200.computercraft.shared.computer.core;

public enum ComputerFamily {
    NORMAL,
    ADVANCED,
    COMMAND,
}
