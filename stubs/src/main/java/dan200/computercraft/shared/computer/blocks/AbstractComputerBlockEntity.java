// Stand-in for dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity (CC:Tweaked): a computer block's
// entity. It owns the ServerComputer, ticks it with the level and attaches the peripherals of the neighbouring blocks
// (found through PeripheralCapability) under the side names seen from the computer's front.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.api.peripheral.PeripheralCapability;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractComputerBlockEntity extends BlockEntity {
    private final ComputerFamily family;
    protected int computerID = -1;
    @Nullable
    private ServerComputer computer;

    protected AbstractComputerBlockEntity(BlockEntityType<? extends AbstractComputerBlockEntity> type, BlockPos pos, BlockState state, ComputerFamily family) {
        super(type, pos, state);
        this.family = family;
    }

    public int getComputerID() {
        return computerID;
    }

    public void setComputerID(int id) {
        if (computerID != id) {
            computerID = id;
            setChanged();
        }
    }

    @Nullable
    public ServerComputer getServerComputer() {
        return computer;
    }

    // Creates this block's computer (the ID must be set) and attaches the neighbouring peripherals to it.
    public ServerComputer createServerComputer() {
        if (computer == null) {
            // A missing ID throws in this stub, while CC:Tweaked allocates a fresh numbered ID for
            // the computer at this point.
            if (computerID < 0) throw new IllegalStateException("Computer at " + getBlockPos() + " has no ID");
            computer = new ServerComputer(computerID, family);
            updatePeripherals();
        }
        return computer;
    }

    public void serverTick() {
        if (computer == null) return;
        // Neighbouring peripherals are looked up again on every tick here, while CC:Tweaked
        // refreshes them only when a neighbour changes.
        updatePeripherals();
        computer.tick();
    }

    private void updatePeripherals() {
        if (level == null || computer == null) return;
        var state = getBlockState();
        var front = state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        for (var dir : Direction.values()) {
            var peripheral = PeripheralCapability.get().getCapability(level, getBlockPos().relative(dir), null, null, dir.getOpposite());
            computer.setPeripheral(toLocal(front, dir), peripheral);
        }
    }

    private static String toLocal(Direction front, Direction dir) {
        if (dir == front) return "front";
        if (dir == front.getOpposite()) return "back";
        if (dir == front.getCounterClockWise()) return "left";
        if (dir == front.getClockWise()) return "right";
        if (dir == Direction.UP) return "top";
        return "bottom";
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (computer != null) computer.stop();
    }
}
