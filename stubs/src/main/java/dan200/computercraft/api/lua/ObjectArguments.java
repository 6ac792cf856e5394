// Stand-in for dan200.computercraft.api.lua.ObjectArguments (CC:Tweaked API): IArguments over a list of Java values.
package dan200.computercraft.api.lua;

import java.util.Arrays;
import java.util.List;
import javax.annotation.Nullable;

public final class ObjectArguments implements IArguments {
    private final List<Object> args;

    public ObjectArguments(@Nullable Object... args) {
        this.args = args == null ? List.of() : Arrays.asList(args);
    }

    public ObjectArguments(List<Object> args) {
        this.args = args;
    }

    @Override
    public int count() {
        return args.size();
    }

    @Nullable
    @Override
    public Object get(int index) {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }
}
