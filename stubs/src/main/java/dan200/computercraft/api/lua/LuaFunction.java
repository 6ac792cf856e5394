// Stand-in for dan200.computercraft.api.lua.LuaFunction (CC:Tweaked API): marks a method callable from Lua.
package dan200.computercraft.api.lua;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    String[] value() default {};

    boolean mainThread() default false;

    boolean unsafe() default false;
}
