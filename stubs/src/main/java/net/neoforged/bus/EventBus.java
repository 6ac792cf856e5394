// Stand-in for net.neoforged.bus.EventBus: the event bus implementation behind IEventBus.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registered = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public EventBus() {
    }

    @Override
    public void register(Object target) {
        if (!registered.add(target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires one argument of an Event subtype");
            }
            method.trySetAccessible();
            Object instance = isClass ? null : target;
            listeners.add(new Listener(params[0].asSubclass(Event.class), event -> invoke(method, instance, event)));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, new UntypedListener(listener)));
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, event -> listener.accept(eventType.cast(event))));
    }

    /**
     * Listeners run in the order they were added, with no priorities, and posting stops at once
     * when a cancellable event is cancelled; the game's bus orders listeners by priority and still
     * calls those marked to receive cancelled events.
     */
    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                break;
            }
            if (listener.type == null || listener.type.isInstance(event)) {
                listener.invoker.accept(event);
            }
        }
        return event;
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private record Listener(Class<? extends Event> type, Consumer<Event> invoker) {
    }

    // A Consumer's event type is erased; the listener is tried once per event class and a failed argument cast
    // (thrown before the listener body runs) marks that class as not handled by it.
    private static final class UntypedListener implements Consumer<Event> {
        private final Consumer<Event> listener;
        private final Map<Class<?>, Boolean> handles = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        UntypedListener(Consumer<? extends Event> listener) {
            this.listener = (Consumer<Event>) listener;
        }

        @Override
        public void accept(Event event) {
            Boolean known = handles.get(event.getClass());
            if (known == null) {
                try {
                    listener.accept(event);
                } catch (ClassCastException e) {
                    boolean mismatch = isArgumentCast(e);
                    handles.put(event.getClass(), !mismatch);
                    if (!mismatch) {
                        throw e;
                    }
                    return;
                }
                handles.put(event.getClass(), true);
            } else if (known) {
                listener.accept(event);
            }
        }

        private boolean isArgumentCast(ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            int i = 0;
            if (i < trace.length && trace[i].getClassName().equals(listener.getClass().getName())) {
                i++;
            }
            return i < trace.length && trace[i].getClassName().equals(UntypedListener.class.getName());
        }
    }
}
