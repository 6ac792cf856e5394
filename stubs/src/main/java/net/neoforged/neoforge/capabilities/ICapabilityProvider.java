// Stand-in for net.neoforged.neoforge.capabilities.ICapabilityProvider: supplies a capability for an object and context.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
