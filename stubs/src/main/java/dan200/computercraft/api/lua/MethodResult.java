// Stand-in for dan200.computercraft.api.lua.MethodResult (CC:Tweaked API): the values a Lua-callable method returns.
package dan200.computercraft.api.lua;

import javax.annotation.Nullable;

public final class MethodResult {
    private static final MethodResult EMPTY = new MethodResult(null);

    @Nullable
    private final Object[] result;

    private MethodResult(@Nullable Object[] result) {
        this.result = result;
    }

    public static MethodResult of() {
        return EMPTY;
    }

    public static MethodResult of(@Nullable Object value) {
        return new MethodResult(new Object[]{ value });
    }

    public static MethodResult of(@Nullable Object... values) {
        return values == null || values.length == 0 ? EMPTY : new MethodResult(values);
    }

    @Nullable
    public Object[] getResult() {
        return result;
    }
}
