// Stand-in for dan200.computercraft.client.gui.AbstractComputerScreen (CC:Tweaked): the screen of a computer with a terminal.
package dan200.computercraft.client.gui;

import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public abstract class AbstractComputerScreen<T extends AbstractComputerMenu> extends AbstractContainerScreen<T> {
    protected AbstractComputerScreen(T menu, Component title) {
        super(menu, title);
    }
}
