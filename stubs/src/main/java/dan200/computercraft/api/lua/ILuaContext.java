// Stand-in for dan200.computercraft.api.lua.ILuaContext (CC:Tweaked API): the context a Lua call runs in.
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
