/*
 * Cancels MonitorBlockEntity.read at its head on every monitor block that is not its grid's
 * origin, so only the block at index (0, 0) applies incoming terminal state.
 */
package com.norvavel.directgpu.mixin;

import dan200.computercraft.shared.computer.terminal.TerminalState;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips terminal state reads on non-origin monitor block entities,
 * while still allowing origin monitors to process updates.
 */
@Mixin(value = MonitorBlockEntity.class, remap = false)
public abstract class MixinMonitorBlockEntityNoSpam {

    /**
     * This block's position within the monitor grid; (0, 0) is the origin.
     */
    @Shadow private int xIndex;
    @Shadow private int yIndex;

    @Inject(method = "read", at = @At("HEAD"), cancellable = true, remap = false)
    private void directgpu$silenceNonOriginRead(TerminalState state, CallbackInfo ci) {
        // For example, a block at (1, 0) or (0, 2) cancels the read, and only (0, 0) proceeds.
        if (xIndex != 0 || yIndex != 0) ci.cancel();
    }
}
