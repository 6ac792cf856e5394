/*
 * Gives CC:Tweaked's NoTermComputerScreen the same DirectGPU holder state as the main computer
 * screen. That state is a per-screen bound display id starting at -1, plus the container id and
 * computer id read from the screen's menu. No rendering or input hooks are added for this screen.
 */
package com.norvavel.directgpu.mixin;

import com.norvavel.directgpu.client.DirectGPUScreenDisplayHolder;

import dan200.computercraft.client.gui.NoTermComputerScreen;
import dan200.computercraft.shared.computer.core.ServerComputer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds DirectGPU display binding to NoTermComputerScreen.
 */
@Mixin(value = NoTermComputerScreen.class, remap = false)
public abstract class MixinNoTermComputerScreen implements DirectGPUScreenDisplayHolder {

    @Unique
    private int directgpu$boundDisplayId = -1;

    @Override
    public int directgpu$getBoundDisplayId() {
        return directgpu$boundDisplayId;
    }

    @Override
    public void directgpu$setBoundDisplayId(int displayId) {
        this.directgpu$boundDisplayId = displayId;
    }

    @Override
    public int directgpu$getDirectGPUContainerId() {
        // The cast through Object reaches the target screen's menu, because the mixin type is not
        // declared as a subtype of NoTermComputerScreen.
        return ((NoTermComputerScreen)(Object)this).getMenu().containerId;
    }

    @Override
    public int directgpu$getDirectGPUComputerId() {
        // A null computer and any Throwable raised while reading it both give -1.
        try {
            ServerComputer computer = ((NoTermComputerScreen)(Object)this).getMenu().getComputer();
            return computer != null ? computer.getID() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }
}
