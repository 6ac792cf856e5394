// Stand-in for net.neoforged.bus.api.Event: base class of every event posted on an IEventBus.
package net.neoforged.bus.api;

public abstract class Event {
    boolean isCanceled;

    protected Event() {
    }
}
