// Stand-in for dan200.computercraft.shared.lectern.CustomLecternBlockEntity (CC:Tweaked): a lectern holding a CC item.
package dan200.computercraft.shared.lectern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class CustomLecternBlockEntity extends BlockEntity {
    /**
     * Nothing in this stub ever assigns this field, so getItem always returns ItemStack.EMPTY.
     */
    private ItemStack item = ItemStack.EMPTY;

    public CustomLecternBlockEntity(BlockEntityType<? extends CustomLecternBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getItem() {
        return item;
    }
}
