// Stand-in for dan200.computercraft.api.lua.IArguments (CC:Tweaked API): the arguments of a Lua call.
package dan200.computercraft.api.lua;

import java.nio.ByteBuffer;
import java.util.Map;
import javax.annotation.Nullable;

public interface IArguments {
    int count();

    @Nullable
    Object get(int index);

    default double getDouble(int index) throws LuaException {
        var value = get(index);
        if (!(value instanceof Number number)) throw LuaValues.badArgumentOf(this, index, "number");
        return number.doubleValue();
    }

    default int getInt(int index) throws LuaException {
        return (int) getLong(index);
    }

    default long getLong(int index) throws LuaException {
        var value = get(index);
        if (!(value instanceof Number number)) throw LuaValues.badArgumentOf(this, index, "number");
        return LuaValues.checkInteger(index, number.doubleValue());
    }

    default double getFiniteDouble(int index) throws LuaException {
        return LuaValues.checkFinite(index, getDouble(index));
    }

    default boolean getBoolean(int index) throws LuaException {
        var value = get(index);
        if (!(value instanceof Boolean bool)) throw LuaValues.badArgumentOf(this, index, "boolean");
        return bool;
    }

    default String getString(int index) throws LuaException {
        var value = get(index);
        if (!(value instanceof String string)) throw LuaValues.badArgumentOf(this, index, "string");
        return string;
    }

    default String getStringCoerced(int index) {
        var value = get(index);
        if (value == null) return "nil";
        if (value instanceof Boolean || value instanceof String) return value.toString();
        if (value instanceof Number number) {
            var asDouble = number.doubleValue();
            var asLong = (long) asDouble;
            return asLong == asDouble ? Long.toString(asLong) : Double.toString(asDouble);
        }
        return String.format("%s: %08x", LuaValues.getType(value), System.identityHashCode(value));
    }

    default ByteBuffer getBytes(int index) throws LuaException {
        return LuaValues.encode(getString(index));
    }

    default Map<?, ?> getTable(int index) throws LuaException {
        var value = get(index);
        if (!(value instanceof Map<?, ?> table)) throw LuaValues.badArgumentOf(this, index, "table");
        return table;
    }

    default int optInt(int index, int def) throws LuaException {
        return get(index) == null ? def : getInt(index);
    }
}
