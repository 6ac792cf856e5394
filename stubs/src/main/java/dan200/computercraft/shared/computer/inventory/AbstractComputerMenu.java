// Stand-in for dan200.computercraft.shared.computer.inventory.AbstractComputerMenu (CC:Tweaked): the menu of an open computer.
package dan200.computercraft.shared.computer.inventory;

import dan200.computercraft.shared.computer.core.ServerComputer;
import javax.annotation.Nullable;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public abstract class AbstractComputerMenu extends AbstractContainerMenu {
    @Nullable
    private final ServerComputer computer;

    protected AbstractComputerMenu(@Nullable MenuType<?> type, int id, @Nullable ServerComputer computer) {
        super(type, id);
        this.computer = computer;
    }

    // The computer on the server side; null on the client.
    @Nullable
    public ServerComputer getComputer() {
        return computer;
    }
}
