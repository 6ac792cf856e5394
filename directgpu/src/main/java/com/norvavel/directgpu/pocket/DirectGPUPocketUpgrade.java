/*
 * Gives pocket computers a GPU peripheral: the upgrade returns one PocketGPUPeripheral per pocket
 * access, and that peripheral reports the holder's current position and level. The base peripheral
 * needs a position and a level when it is built, so the constructor passes a synthetic, far-off
 * block position and the holder's level, or else the server overworld. The position is keyed on
 * the held computer id, else the holder's UUID, else the access object's identity. A separate
 * instance id comes from hashing the computer id into a name-based UUID.
 */
package com.norvavel.directgpu.pocket;

import com.norvavel.directgpu.DirectGPUPeripheral;
import com.norvavel.directgpu.DirectGPURegistry;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeType;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;
import dan200.computercraft.shared.util.NonNegativeId;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Pocket-computer upgrade that gives a pocket computer the DirectGPU
 * peripheral.
 */
public class DirectGPUPocketUpgrade implements IPocketUpgrade {
	private final ResourceLocation id;
	private final ItemStack craftingStack;
	private final UpgradeType<? extends IPocketUpgrade> type;

	/**
	 * A null type is allowed; getType then falls back to the registered upgrade type on each call.
	 */
	public DirectGPUPocketUpgrade(ResourceLocation id, ItemStack craftingStack, UpgradeType<? extends IPocketUpgrade> type) {
		this.id = id;
		this.craftingStack = craftingStack;
		this.type = type;
	}

	public DirectGPUPocketUpgrade(ResourceLocation id, ItemStack craftingStack) {
		this(id, craftingStack, null);
	}

	@Override
	public ResourceLocation getUpgradeID() { return id; }

	@Override
	public UpgradeType<? extends IPocketUpgrade> getType() {
		return type != null ? type : DirectGPURegistry.DIRECTGPU_POCKET_UPGRADE_TYPE.get();
	}

	@Override
	public Component getAdjective() {
		return Component.translatable("upgrade.directgpu.gpu_block.adjective");
	}

	@Override public ItemStack getCraftingItem() { return craftingStack; }

	@Override public ItemStack getUpgradeItem() { return craftingStack; }

	@Override
	@Nullable
	public IPeripheral createPeripheral(IPocketAccess access) {
		return new PocketGPUPeripheral(access);
	}

	/**
	 * Peripheral for a pocket computer. {@link #getPos()} and {@link #getWorld()}
	 * follow the entity holding the pocket computer.
	 */
	public static final class PocketGPUPeripheral extends DirectGPUPeripheral {
		private final IPocketAccess pocket;

		private PocketGPUPeripheral(IPocketAccess pocket) {
			// Both arguments are computed from the parameter because the pocket field can only be
			// assigned after super returns; safeLevel passes null when there is neither a holder
			// entity nor a running server.
			super(syntheticPocketPos(pocket), safeLevel(pocket));
			this.pocket = pocket;
		}

		@Override
		public BlockPos getPos() {
			Entity e = pocket.getEntity();
			// With no holder entity this is the origin, not the synthetic position given to super.
			return e == null ? BlockPos.ZERO : e.blockPosition();
		}

		@Override
		public Level getWorld() {
			Entity e = pocket.getEntity();
			return e != null ? e.level() : super.getWorld();
		}

		@Override
		public boolean equals(@Nullable IPeripheral other) {
			// Equality is identity of the pocket access, so two peripherals built from the same
			// access compare equal.
			return other instanceof PocketGPUPeripheral o && pocket == o.pocket;
		}

		@Override
		protected String getPocketInstanceId() {
			int id = getComputerId();
			if (id < 0) return null;
			// Name-based UUIDs are deterministic, so computer 5 always maps to the UUID of
			// "directgpu-pocket-computer:5" and every peripheral for that computer reports the
			// same id.
			UUID uuid = UUID.nameUUIDFromBytes(("directgpu-pocket-computer:" + id).getBytes(StandardCharsets.UTF_8));
			return uuid.toString();
		}

		/** No-op. */
		public static void invalidateSavedDisplays(int computerId, boolean removedGui, boolean removedMap) {}
	}

	private static BlockPos syntheticPocketPos(IPocketAccess pocket) {
		String key = null;

		try {
			Entity entity = pocket.getEntity();
			if (entity instanceof LivingEntity living) {
				// Prefer the pocket item held in main hand, falling back to offhand.
				ItemStack stack = living.getMainHandItem();
				// The offhand stack is read whatever it holds; only the cid >= 0 test decides
				// whether a computer key is made.
				if (!(stack.getItem() instanceof PocketComputerItem)) {
					stack = living.getOffhandItem();
				}
				NonNegativeId compId = stack.get(ModRegistry.DataComponents.COMPUTER_ID.get());
				int cid = NonNegativeId.getId(compId);
				if (cid >= 0) key = "computer:" + cid;
			}
		} catch (Throwable ignored) {}

		if (key == null) {
			Entity entity = pocket.getEntity();
			// The identity-hash key belongs to this access object, so different access objects for
			// one computer get different positions.
			key = entity != null ? "entity:" + entity.getUUID() : "pocket:" + System.identityHashCode(pocket);
		}

		// Derive a stable, far-away position from the key.
		UUID uuid = UUID.nameUUIDFromBytes(("directgpu-pocket-scope:" + key).getBytes(StandardCharsets.UTF_8));
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		// Each axis keeps 22 bits (0 to 4194303) minus 2097151, so x and z lie in -2097151 to
		// 2097152.
		int x = (int) ((msb >>> 32) & 0x3fffffL) - 2097151;
		int z = (int) ((lsb >>> 32) & 0x3fffffL) - 2097151;
		// Bits 16 to 29 of the low half give 0 to 16383, so y lies in 2000000 to 2016383; they do
		// not overlap bits 32 to 53 used for z.
		int y = 2000000 + (int) ((uuid.getLeastSignificantBits() >>> 16) & 0x3fffL);
		return new BlockPos(x, y, z);
	}

	private static Level safeLevel(IPocketAccess pocket) {
		Entity e = pocket.getEntity();
		if (e != null) return e.level();
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server == null ? null : server.getLevel(Level.OVERWORLD);
	}
}
