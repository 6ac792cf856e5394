// Stand-in for dan200.computercraft.shared.ModRegistry (CC:Tweaked): CC's blocks, block entity types, items and data
// components. Each entry is created, and put in its game registry, the first time it is used.
package dan200.computercraft.shared;

import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;
import dan200.computercraft.shared.computer.blocks.ComputerBlock;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlock;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import dan200.computercraft.shared.platform.RegistryEntry;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;
import dan200.computercraft.shared.util.NonNegativeId;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModRegistry {
    private ModRegistry() {
    }

    public static final class Blocks {
        /**
         * These blocks get default properties here, while CC:Tweaked sets strength, sound and
         * other behaviour on them.
         */
        public static final RegistryEntry<ComputerBlock<ComputerBlockEntity>> COMPUTER_NORMAL =
            entry(BuiltInRegistries.BLOCK, "computer_normal", () -> new ComputerBlock<>(BlockBehaviour.Properties.of(), BlockEntities.COMPUTER_NORMAL));
        public static final RegistryEntry<ComputerBlock<ComputerBlockEntity>> COMPUTER_ADVANCED =
            entry(BuiltInRegistries.BLOCK, "computer_advanced", () -> new ComputerBlock<>(BlockBehaviour.Properties.of(), BlockEntities.COMPUTER_ADVANCED));
        public static final RegistryEntry<ComputerBlock<ComputerBlockEntity>> COMPUTER_COMMAND =
            entry(BuiltInRegistries.BLOCK, "computer_command", () -> new ComputerBlock<>(BlockBehaviour.Properties.of(), BlockEntities.COMPUTER_COMMAND));
        public static final RegistryEntry<MonitorBlock> MONITOR_NORMAL =
            entry(BuiltInRegistries.BLOCK, "monitor_normal", () -> new MonitorBlock(BlockBehaviour.Properties.of(), BlockEntities.MONITOR_NORMAL));
        public static final RegistryEntry<MonitorBlock> MONITOR_ADVANCED =
            entry(BuiltInRegistries.BLOCK, "monitor_advanced", () -> new MonitorBlock(BlockBehaviour.Properties.of(), BlockEntities.MONITOR_ADVANCED));

        private Blocks() {
        }
    }

    public static class BlockEntities {
        public static final RegistryEntry<BlockEntityType<ComputerBlockEntity>> COMPUTER_NORMAL =
            computer("computer_normal", Blocks.COMPUTER_NORMAL, ComputerFamily.NORMAL);
        public static final RegistryEntry<BlockEntityType<ComputerBlockEntity>> COMPUTER_ADVANCED =
            computer("computer_advanced", Blocks.COMPUTER_ADVANCED, ComputerFamily.ADVANCED);
        public static final RegistryEntry<BlockEntityType<ComputerBlockEntity>> COMPUTER_COMMAND =
            computer("computer_command", Blocks.COMPUTER_COMMAND, ComputerFamily.COMMAND);
        public static final RegistryEntry<BlockEntityType<MonitorBlockEntity>> MONITOR_NORMAL =
            monitor("monitor_normal", Blocks.MONITOR_NORMAL);
        public static final RegistryEntry<BlockEntityType<MonitorBlockEntity>> MONITOR_ADVANCED =
            monitor("monitor_advanced", Blocks.MONITOR_ADVANCED);

        private static RegistryEntry<BlockEntityType<ComputerBlockEntity>> computer(String name, RegistryEntry<? extends ComputerBlock<?>> block, ComputerFamily family) {
            return new Entry<>(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(name), self -> BlockEntityType.Builder.<ComputerBlockEntity>of(
                (pos, state) -> new ComputerBlockEntity(self.get(), pos, state, family), block.get()).build(null));
        }

        private static RegistryEntry<BlockEntityType<MonitorBlockEntity>> monitor(String name, RegistryEntry<MonitorBlock> block) {
            return new Entry<>(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(name), self -> BlockEntityType.Builder.<MonitorBlockEntity>of(
                (pos, state) -> new MonitorBlockEntity(self.get(), pos, state), block.get()).build(null));
        }
    }

    public static final class DataComponents {
        /**
         * These component types are never put in a registry here because the registry argument is
         * null, while CC:Tweaked registers its data component types.
         */
        public static final RegistryEntry<DataComponentType<NonNegativeId>> COMPUTER_ID =
            entry(null, "computer_id", () -> DataComponentType.<NonNegativeId>builder().build());
        public static final RegistryEntry<DataComponentType<UpgradeData<IPocketUpgrade>>> POCKET_UPGRADE =
            entry(null, "pocket_upgrade", () -> DataComponentType.<UpgradeData<IPocketUpgrade>>builder().build());

        private DataComponents() {
        }
    }

    public static final class Items {
        public static final RegistryEntry<PocketComputerItem> POCKET_COMPUTER_NORMAL =
            entry(BuiltInRegistries.ITEM, "pocket_computer_normal", () -> new PocketComputerItem(new Item.Properties(), ComputerFamily.NORMAL));
        public static final RegistryEntry<PocketComputerItem> POCKET_COMPUTER_ADVANCED =
            entry(BuiltInRegistries.ITEM, "pocket_computer_advanced", () -> new PocketComputerItem(new Item.Properties(), ComputerFamily.ADVANCED));

        private Items() {
        }
    }

    private static <R, T extends R> Entry<T> entry(@Nullable Registry<R> registry, String name, Supplier<T> factory) {
        return new Entry<>(registry, id(name), self -> factory.get());
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("computercraft", name);
    }

    private static final class Entry<T> implements RegistryEntry<T> {
        @Nullable
        private final Registry<? super T> registry;
        private final ResourceLocation id;
        private final Function<RegistryEntry<T>, T> factory;
        @Nullable
        private T value;

        Entry(@Nullable Registry<? super T> registry, ResourceLocation id, Function<RegistryEntry<T>, T> factory) {
            this.registry = registry;
            this.id = id;
            this.factory = factory;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public synchronized T get() {
            if (value == null) {
                value = factory.apply(this);
                if (registry != null) Registry.register(registry, id, value);
            }
            return value;
        }
    }
}
