package com.norvavel.directgpu.client;

/**
 * Implemented by screen classes that know their DirectGPU identity. Used by
 * {@link DirectGPUTerminalClientHooks} to find the right display for the open
 * screen.
 */
public interface DirectGPUScreenDisplayHolder {
    /** Currently-bound display id, or -1 if none. */
    int directgpu$getBoundDisplayId();
    /**
     * Pass -1 for "no display bound", matching the getter's contract.
     */
    void directgpu$setBoundDisplayId(int id);

    int directgpu$getDirectGPUContainerId();

    int directgpu$getDirectGPUComputerId();
}
