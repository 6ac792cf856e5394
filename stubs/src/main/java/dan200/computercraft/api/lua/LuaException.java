// Stand-in for dan200.computercraft.api.lua.LuaException (CC:Tweaked API): an error raised to the calling Lua code.
package dan200.computercraft.api.lua;

import javax.annotation.Nullable;

public class LuaException extends Exception {
    public LuaException(@Nullable String message) {
        super(message);
    }
}
