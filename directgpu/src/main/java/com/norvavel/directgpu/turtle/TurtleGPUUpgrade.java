package com.norvavel.directgpu.turtle;

import com.norvavel.directgpu.DirectGPUPeripheral;
import com.norvavel.directgpu.DirectGPURegistry;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.turtle.ITurtleAccess;
import dan200.computercraft.api.turtle.ITurtleUpgrade;
import dan200.computercraft.api.turtle.TurtleSide;
import dan200.computercraft.api.turtle.TurtleUpgradeType;
import dan200.computercraft.api.upgrades.UpgradeType;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Turtle upgrade that gives a turtle a GPU peripheral.
 * <p>
 * Each turtle+side pair gets a deterministic <b>synthetic position</b> derived from
 * the turtle's location at the time the peripheral is created. That position is
 * handed to {@link DirectGPUPeripheral} as its origin. Right and Left upgrades
 * derive different positions, so a turtle carrying both gets two independent GPUs.
 */
public class TurtleGPUUpgrade implements ITurtleUpgrade {
    private final ResourceLocation id;
    private final ItemStack craftingStack;
    private final UpgradeType<? extends ITurtleUpgrade> type;

    public TurtleGPUUpgrade(ResourceLocation id, ItemStack craftingStack, UpgradeType<? extends ITurtleUpgrade> type) {
        this.id = id;
        this.craftingStack = craftingStack;
        this.type = type;
    }

    public TurtleGPUUpgrade(ResourceLocation id, ItemStack craftingStack) {
        // A null type is looked up from the registry on each getType call, not at construction.
        this(id, craftingStack, null);
    }

    public ResourceLocation getUpgradeID() {
        return id;
    }

    // Falls back to the registered upgrade type when none was given.
    public UpgradeType<? extends ITurtleUpgrade> getType() {
        return type != null ? type : DirectGPURegistry.DIRECTGPU_TURTLE_UPGRADE_TYPE.get();
    }

    @Override
    public TurtleUpgradeType getUpgradeType() {
        return TurtleUpgradeType.PERIPHERAL;
    }

    @Override
    public Component getAdjective() {
        return Component.translatable("upgrade.directgpu.gpu_block.adjective");
    }

    @Override
    public ItemStack getCraftingItem() {
        return craftingStack;
    }

    @Nullable
    @Override
    public IPeripheral createPeripheral(ITurtleAccess turtle, TurtleSide side) {
        return new TurtleGPUPeripheral(turtle, side);
    }

    /**
     * A GPU peripheral whose position <em>tracks the turtle</em>. {@code getPos()} and
     * {@code getWorld()} return the turtle's live position and level, falling back to
     * the synthetic origin (see {@link #syntheticTurtlePos}) and the level passed at
     * construction when the turtle reports none.
     */
    public static final class TurtleGPUPeripheral extends DirectGPUPeripheral {
        private final ITurtleAccess turtle;
        private final TurtleSide side;

        private TurtleGPUPeripheral(ITurtleAccess turtle, TurtleSide side) {
            // The origin is fixed from where the turtle stands when the peripheral is created.
            // Later moves don't change it.
            super(syntheticTurtlePos(turtle, side), turtle.getLevel());
            this.turtle = turtle;
            this.side = side;
        }

        @Override
        public BlockPos getPos() {
            // Read on every call because the turtle can move. The stored origin only serves when
            // the turtle reports no position.
            BlockPos live = turtle.getPosition();
            return live != null ? live : super.getPos();
        }

        @Override
        public Level getWorld() {
            Level live = turtle.getLevel();
            return live != null ? live : super.getWorld();
        }

        @Override
        public boolean equals(@Nullable IPeripheral other) {
            // Equality ignores the origin, so peripherals re-created for the same turtle and side
            // after a move still compare equal.
            return other instanceof TurtleGPUPeripheral o
                    && turtle == o.turtle && side == o.side;
        }
    }

    /**
     * Deterministic synthetic origin for a turtle+side GPU. The key is the turtle's
     * current position (or its identity hash when it has none) plus the side, hashed
     * into a name-based UUID whose bits are mapped to coordinates far above any real
     * build height.
     */
    private static BlockPos syntheticTurtlePos(ITurtleAccess turtle, TurtleSide side) {
        BlockPos livePos = turtle.getPosition();
        // Without a position, the identity hash ties the key to this turtle object rather than a
        // place. Including the side keeps Left and Right apart.
        String key = "turtle:" + (livePos != null ? livePos.asLong() : System.identityHashCode(turtle)) + ":" + side;
        // The same key always yields the same UUID, and therefore the same origin.
        UUID uuid = UUID.nameUUIDFromBytes(("directgpu-turtle-scope:" + key).getBytes(StandardCharsets.UTF_8));
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        int x = (int) ((msb >>> 32) & 0x3FFFFF) - 0x1FFFFF; // [-(2^21 - 1), 2^21]
        int z = (int) ((lsb >>> 32) & 0x3FFFFF) - 0x1FFFFF;
        // 14 bits give 0..16383, so y spans 2,000,000 to 2,016,383. These bits (16-29) don't
        // overlap those used for z (32-53).
        int y = 2_000_000 + (int) ((lsb >>> 16) & 0x3FFF);    // well above any real build height
        return new BlockPos(x, y, z);
    }
}
