// Stand-in for net.minecraft.world.level.GameRules: the boolean rules the mod reads, with the game's defaults.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    /**
     * Only three rules exist here, where the game defines many more.
     */
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = booleanRule("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = booleanRule("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = booleanRule("doWeatherCycle", true);
    private final Map<Key<?>, Value<?>> rules = new ConcurrentHashMap<>();

    private static Key<BooleanValue> booleanRule(String id, boolean defaultValue) {
        return new Key<>(id, () -> new BooleanValue(defaultValue));
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        private Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private volatile boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored here; the game's BooleanValue.set also passes it to the
         * rule's change callback.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }
}
