// Stand-in for dan200.computercraft.api.turtle.TurtleSide (CC:Tweaked API): the side of a turtle an upgrade sits on.
package dan200.computercraft.api.turtle;

public enum TurtleSide {
    LEFT,
    RIGHT,
}
