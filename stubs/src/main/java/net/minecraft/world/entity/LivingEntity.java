// Stand-in for net.minecraft.world.entity.LivingEntity: an entity holding items in its hands.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /**
     * Never assigned here, so both hand getters always return ItemStack.EMPTY.
     */
    private volatile ItemStack mainHandItem = ItemStack.EMPTY;
    private volatile ItemStack offhandItem = ItemStack.EMPTY;

    protected LivingEntity(Level level) {
        super(level);
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return offhandItem;
    }
}
