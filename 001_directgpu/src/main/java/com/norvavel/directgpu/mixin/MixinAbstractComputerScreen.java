package com.norvavel.directgpu.mixin;

import com.norvavel.directgpu.client.DirectGPUScreenDisplayHolder;

import dan200.computercraft.client.gui.AbstractComputerScreen;
import dan200.computercraft.shared.computer.core.ServerComputer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets CC:T computer screens hold a bound DirectGPU display.
 */
@Mixin(value = AbstractComputerScreen.class, remap = false)
public abstract class MixinAbstractComputerScreen implements DirectGPUScreenDisplayHolder {

    // Track the display ID bound to this screen session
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
    
    /**
     * Returns the container ID for this screen's menu.
     */
    @Override
    public int directgpu$getDirectGPUContainerId() {
        return ((AbstractComputerScreen<?>)(Object)this).getMenu().containerId;
    }
    
    /**
     * Returns the CC:Tweaked computer ID for this screen's menu, or -1 if it is unavailable.
     */
    @Override
    public int directgpu$getDirectGPUComputerId() {
        try {
            ServerComputer computer = 
                ((AbstractComputerScreen<?>)(Object)this).getMenu().getComputer();
            return computer != null ? computer.getID() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }
}
