// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu: an open container, known by its id.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;

    /**
     * The menu type is dropped here, while the game keeps it.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }
}
