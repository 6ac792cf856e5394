// Stand-in for net.minecraft.world.entity.player.Player: a named player with its open container menu.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(null, 0) {
    };
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final String name;

    protected Player(Level level, UUID uuid, String name) {
        super(level);
        this.name = name;
        setUUID(uuid);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public float getEyeHeight() {
        return isShiftKeyDown() ? 1.27F : 1.62F;
    }

    /**
     * Fixed at 4.5 here; the game reads the player's attribute, which defaults to 4.5.
     */
    public double blockInteractionRange() {
        return 4.5;
    }
}
