// Stand-in for net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: common setup, fired on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
