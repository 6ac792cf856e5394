package com.norvavel.directgpu.network;

/**
 * Makes the unimported {@code NetworkEvent.Context} of this package the same
 * class as {@link net.minecraftforge.network.NetworkEvent.Context}, so every
 * packet handler fits the packet table.
 */
public class NetworkEvent extends net.minecraftforge.network.NetworkEvent {
}
