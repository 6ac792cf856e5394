/*
 * Keeps an ordered table of packet definitions, where each class's id is its position in the
 * table, and sends every packet through one two-way custom payload that carries that id and the
 * packet's encoded bytes. When sending, wrap finds the table entry for the packet's class, encodes
 * the packet into a byte array and passes the payload to PacketDistributor. When receiving,
 * handlePayload looks up the entry by id, checks the direction against SERVER_BOUND, then decodes
 * the bytes and runs the handler. Ids come from position, so both sides must build the table in
 * the same order, and register must run before anything is sent or received.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUMod;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.network.NetworkEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All DirectGPU packet registrations in one place, and every send goes through
 * here.
 *
 * <p>
 * Every packet travels inside a single {@link DirectGPUPayload} that carries
 * the packet's table id (varint) and its encoded bytes; the id selects the
 * decoder and handler on the receiving side. The server handles only the
 * packets a client sends it, a client only the packets the server sends it.
 * </p>
 */
@EventBusSubscriber(modid = "directgpu", bus = EventBusSubscriber.Bus.MOD)
public class DirectGPUNetwork {
	/**
	 * Version string given to the payload registrar; the registrar is also marked optional when
	 * the payload is registered.
	 */
	private static final String PROTOCOL_VERSION = "3";
	/**
	 * A definition's index here always equals its id, because add appends and increments packetId
	 * in the same step; handlePayload relies on this when it calls PACKETS.get(id).
	 */
	private static final List<PacketDef<?>> PACKETS = new ArrayList<>();
	/**
	 * Only these classes are accepted when the receiver is a server player; every other registered
	 * class is accepted only where the context player is not a ServerPlayer.
	 */
	private static final Set<Class<?>> SERVER_BOUND = Set.of(InputEventPacket.class, ImageAppliedAckPacket.class);
	/**
	 * Next id to hand out; once register finishes it equals PACKETS.size(), which is 20.
	 */
	private static int packetId = 0;
	/**
	 * Set before any add call, so a second call to register returns early instead of appending
	 * duplicate definitions with new ids.
	 */
	private static boolean registered = false;

	public static void register() {
		if (registered) {
			return;
		}

		registered = true;
		DirectGPUMod.log("Registering DirectGPU packet table...");

		// The call order defines the ids: CreateDisplayPacket gets 0, UpdatePixelsPacket 1, and so
		// on up to UpdatePixelsRegionPacket at 19; inserting or reordering an entry shifts the ids
		// of every later entry.
		add(CreateDisplayPacket.class, CreateDisplayPacket::encode, CreateDisplayPacket::decode, CreateDisplayPacket::handle);
		add(UpdatePixelsPacket.class, UpdatePixelsPacket::encode, UpdatePixelsPacket::decode, UpdatePixelsPacket::handle);
		add(UpdatePixelsChunkPacket.class, UpdatePixelsChunkPacket::encode, UpdatePixelsChunkPacket::decode, UpdatePixelsChunkPacket::handle);
		add(RemoveDisplayPacket.class, RemoveDisplayPacket::encode, RemoveDisplayPacket::decode, RemoveDisplayPacket::handle);
		add(LoadJPEGPacket.class, LoadJPEGPacket::encode, LoadJPEGPacket::decode, LoadJPEGPacket::handle);
		add(BatchLoadJPEGPacket.class, BatchLoadJPEGPacket::encode, BatchLoadJPEGPacket::decode, BatchLoadJPEGPacket::handle);
		add(LoadGIFPacket.class, LoadGIFPacket::encode, LoadGIFPacket::decode, LoadGIFPacket::handle);
		add(LoadRGBFramePacket.class, LoadRGBFramePacket::encode, LoadRGBFramePacket::decode, LoadRGBFramePacket::handle);
		add(InputEventPacket.class, InputEventPacket::encode, InputEventPacket::decode, InputEventPacket::handle);
		add(SetRotationPacket.class, SetRotationPacket::encode, SetRotationPacket::decode, SetRotationPacket::handle);
		add(MoveDisplayPacket.class, MoveDisplayPacket::encode, MoveDisplayPacket::decode, MoveDisplayPacket::handle);
		add(UpdatePixelsDeltaPacket.class, UpdatePixelsDeltaPacket::encode, UpdatePixelsDeltaPacket::decode, UpdatePixelsDeltaPacket::handle);
		add(SetMouseInputPacket.class, SetMouseInputPacket::encode, SetMouseInputPacket::decode, SetMouseInputPacket::handle);
		add(SetTransparencyPacket.class, SetTransparencyPacket::encode, SetTransparencyPacket::decode, SetTransparencyPacket::handle);
		add(AttachComputerDisplayPacket.class, AttachComputerDisplayPacket::encode, AttachComputerDisplayPacket::decode, AttachComputerDisplayPacket::handle);
		add(DrawCommandListPacket.class, DrawCommandListPacket::encode, DrawCommandListPacket::decode, DrawCommandListPacket::handle);
		add(MirrorDisplayPacket.class, MirrorDisplayPacket::encode, MirrorDisplayPacket::decode, MirrorDisplayPacket::handle);
		add(TerminalStatePacket.class, TerminalStatePacket::encode, TerminalStatePacket::decode, TerminalStatePacket::handle);
		add(ImageAppliedAckPacket.class, ImageAppliedAckPacket::encode, ImageAppliedAckPacket::decode, ImageAppliedAckPacket::handle);
		add(UpdatePixelsRegionPacket.class, UpdatePixelsRegionPacket::encode, UpdatePixelsRegionPacket::decode, UpdatePixelsRegionPacket::handle);

		DirectGPUMod.log("Packet table registered with " + packetId + " packets.");
	}

	@SubscribeEvent
	public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
		// Builds the table here too, so it exists before the first payload can be handled even if
		// nothing else called register.
		register();

		PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();
		// One payload type is registered for both directions, and every incoming DirectGPU packet
		// goes to handlePayload.
		registrar.playBidirectional(
			DirectGPUPayload.TYPE,
			DirectGPUPayload.STREAM_CODEC,
			DirectGPUNetwork::handlePayload
		);
	}

	/**
	 * Pairs a packet class with its codec and handler under the next sequential id.
	 */
	private static <T> void add(Class<T> clazz, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
		PACKETS.add(new PacketDef<>(packetId++, clazz, encoder, decoder, handler));
	}

	/**
	 * Scans in table order and uses the first entry whose class accepts the packet through
	 * isInstance. An unregistered packet throws here, before any PacketDistributor call, so
	 * nothing is sent.
	 */
	private static DirectGPUPayload wrap(Object packet) {
		for (PacketDef<?> def : PACKETS) {
			if (def.type.isInstance(packet)) {
				return def.encodeAny(packet);
			}
		}

		throw new IllegalArgumentException("Unregistered DirectGPU packet: " + packet.getClass().getName());
	}

	private static void handlePayload(DirectGPUPayload payload, IPayloadContext ctx) {
		// The id is read from the wire as a varint, so it can be anything; for example -1 or 20 is
		// logged and dropped here instead of reaching PACKETS.get.
		if (payload.packetId < 0 || payload.packetId >= PACKETS.size()) {
			DirectGPUMod.warn("Dropped unknown DirectGPU packet id " + payload.packetId);
			return;
		}

		PacketDef<?> def = PACKETS.get(payload.packetId);
		// Example: an InputEventPacket that arrives at a client gives true from contains and false
		// from instanceof, so it is dropped; a DrawCommandListPacket that arrives at the server
		// gives false and true, so it is dropped too.
		if (SERVER_BOUND.contains(def.type) != (ctx.player() instanceof ServerPlayer)) {
			DirectGPUMod.warn("Dropped DirectGPU packet " + def.type.getSimpleName() + " sent the wrong way");
			return;
		}

		// The supplier builds a new NetworkEvent.Context around the payload context every time a
		// handler calls get().
		def.decodeAndHandle(payload.data, () -> new NetworkEvent.Context(ctx));
	}

	/**
	 * Each send helper encodes the packet through wrap first, so an unregistered packet throws
	 * before it is sent.
	 */
	public static void sendToAllPlayers(Object packet) {
		PacketDistributor.sendToAllPlayers(wrap(packet));
	}

	public static void sendToPlayer(Object packet, ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, wrap(packet));
	}

	public static void sendToServer(Object packet) {
		PacketDistributor.sendToServer(wrap(packet));
	}

	public static void sendToTrackingChunk(ServerLevel level, LevelChunk chunk, Object packet) {
		PacketDistributor.sendToPlayersTrackingChunk(level, chunk.getPos(), wrap(packet));
	}

	public static void sendToTrackingChunk(ServerLevel level, ChunkPos pos, Object packet) {
		PacketDistributor.sendToPlayersTrackingChunk(level, pos, wrap(packet));
	}

	private record PacketDef<T>(int id, Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
		DirectGPUPayload encodeAny(Object packet) {
			// Encodes into an unpooled heap buffer and then copies the readable bytes into a new
			// array, so the payload owns its own byte[].
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
			encoder.accept(type.cast(packet), buf);
			byte[] data = new byte[buf.readableBytes()];

			buf.readBytes(data);
			return new DirectGPUPayload(id, data);
		}

		void decodeAndHandle(byte[] data, Supplier<NetworkEvent.Context> ctx) {
			// Wraps the received array without copying it and gives the decoder's result to the
			// handler, together with the context supplier.
			handler.accept(decoder.apply(new FriendlyByteBuf(Unpooled.wrappedBuffer(data))), ctx);
		}
	}

	/**
	 * On the wire: the id as a varint, then the encoded packet as a length-prefixed byte array,
	 * written and read in that order by STREAM_CODEC.
	 */
	public record DirectGPUPayload(int packetId, byte[] data) implements CustomPacketPayload {
		public static final Type<DirectGPUPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("directgpu", "main"));
		public static final StreamCodec<RegistryFriendlyByteBuf, DirectGPUPayload> STREAM_CODEC = StreamCodec.of(
			(buf, payload) -> {
				buf.writeVarInt(payload.packetId);
				buf.writeByteArray(payload.data);
			},
			buf -> new DirectGPUPayload(buf.readVarInt(), buf.readByteArray())
		);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
