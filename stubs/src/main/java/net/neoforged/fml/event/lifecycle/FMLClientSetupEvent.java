// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: client setup, fired on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
