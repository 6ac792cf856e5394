// Stand-in for dan200.computercraft.api.lua.IDynamicLuaObject (CC:Tweaked API): a Lua object with methods known at run time.
package dan200.computercraft.api.lua;

public interface IDynamicLuaObject {
    String[] getMethodNames();

    MethodResult callMethod(ILuaContext context, int method, IArguments arguments) throws LuaException;
}
