// Stand-in for dan200.computercraft.api.lua.LuaValues (CC:Tweaked API): argument checking helpers.
package dan200.computercraft.api.lua;

import java.nio.ByteBuffer;
import java.util.Map;
import javax.annotation.Nullable;

public final class LuaValues {
    private LuaValues() {
    }

    public static ByteBuffer encode(String string) {
        var chars = new byte[string.length()];
        for (var i = 0; i < chars.length; i++) {
            var c = string.charAt(i);
            chars[i] = c < 256 ? (byte) c : 63;
        }
        return ByteBuffer.wrap(chars).asReadOnlyBuffer();
    }

    public static String getType(@Nullable Object value) {
        if (value == null) return "nil";
        if (value instanceof String || value instanceof byte[] || value instanceof ByteBuffer) return "string";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Number) return "number";
        if (value instanceof Map) return "table";
        return "userdata";
    }

    public static LuaException badArgumentOf(IArguments arguments, int index, String expected) {
        return badArgument(index, expected, getType(arguments.get(index)));
    }

    public static LuaException badArgument(int index, String expected, String actual) {
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + actual + ")");
    }

    public static double checkFinite(int index, double value) throws LuaException {
        if (!Double.isFinite(value)) throw badArgument(index, "number", getNumericType(value));
        return value;
    }

    // Integer parameters take only integral numbers.
    public static long checkInteger(int index, double value) throws LuaException {
        checkFinite(index, value);
        if (value != Math.floor(value)) throw badArgument(index, "number", "non-integer");
        return (long) value;
    }

    private static String getNumericType(double value) {
        if (Double.isNaN(value)) return "nan";
        if (value == Double.POSITIVE_INFINITY) return "inf";
        if (value == Double.NEGATIVE_INFINITY) return "-inf";
        return "number";
    }
}
