// Stand-in for dan200.computercraft.api.turtle.TurtleUpgradeType (CC:Tweaked API): what a turtle upgrade provides.
package dan200.computercraft.api.turtle;

public enum TurtleUpgradeType {
    TOOL,
    PERIPHERAL,
    BOTH,
}
