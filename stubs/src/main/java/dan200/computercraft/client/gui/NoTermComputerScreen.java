// Stand-in for dan200.computercraft.client.gui.NoTermComputerScreen (CC:Tweaked): a computer screen that shows no terminal.
package dan200.computercraft.client.gui;

import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;

/**
 * Only keeps the menu; CC's screen also passes keyboard input on to the computer.
 */
public class NoTermComputerScreen<T extends AbstractComputerMenu> extends Screen implements MenuAccess<T> {
    private final T menu;

    public NoTermComputerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public T getMenu() {
        return menu;
    }
}
