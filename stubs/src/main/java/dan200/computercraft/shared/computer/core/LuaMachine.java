// Stand-in glue for CC:Tweaked's Lua machine: a LuaJ state with the globals CC programs use here (print, write,
// sleep, os, peripheral, fs) bound to one ServerComputer.
package dan200.computercraft.shared.computer.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import javax.annotation.Nullable;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseMathLib;

final class LuaMachine {
    private final ServerComputer computer;
    private final Globals globals = new Globals();

    LuaMachine(ServerComputer computer) {
        this.computer = computer;
        // No coroutine or bit32 library is loaded, and os and fs hold only the few functions set
        // below, while CC:Tweaked programs get those libraries and the full os and fs APIs.
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());
        LoadState.install(globals);
        LuaC.install(globals);
        // CC:Tweaked defines dofile and loadfile on top of its fs API, but here both are nil.
        globals.set("dofile", LuaValue.NIL);
        globals.set("loadfile", LuaValue.NIL);

        globals.set("print", function(args -> {
            var text = new StringBuilder();
            for (var i = 1; i <= args.narg(); i++) {
                if (i > 1) text.append('\t');
                text.append(tostring(args.arg(i)));
            }
            return LuaValue.valueOf(write(text.append('\n').toString()));
        }));
        globals.set("write", function(args -> {
            var value = args.arg1();
            if (value.type() != LuaValue.TSTRING && value.type() != LuaValue.TNUMBER) {
                throw new LuaError(LuaValue.valueOf("bad argument #1 (string expected, got " + value.typename() + ")"));
            }
            return LuaValue.valueOf(write(tostring(value)));
        }));
        globals.set("sleep", function(args -> {
            var timer = computer.startTimer(args.optdouble(1, 0));
            while (true) {
                var event = computer.takeEvent();
                var name = event.arg1().tojstring();
                if (name.equals("terminate")) throw new LuaError(LuaValue.valueOf("Terminated"));
                if (name.equals("timer") && event.arg(2).toint() == timer) return LuaValue.NONE;
            }
        }));

        var os = new LuaTable();
        os.set("pullEventRaw", function(args -> pullEventRaw(args.arg1())));
        os.set("pullEvent", function(args -> {
            var event = pullEventRaw(args.arg1());
            if (event.arg1().tojstring().equals("terminate")) throw new LuaError(LuaValue.valueOf("Terminated"));
            return event;
        }));
        os.set("queueEvent", function(args -> {
            args.checkstring(1);
            var values = new LuaValue[args.narg()];
            for (var i = 0; i < values.length; i++) values[i] = args.arg(i + 1);
            computer.queueEvent(LuaValue.varargsOf(values));
            return LuaValue.NONE;
        }));
        os.set("startTimer", function(args -> LuaValue.valueOf(computer.startTimer(args.checkdouble(1)))));
        os.set("clock", function(args -> LuaValue.valueOf(computer.getClock())));
        os.set("getComputerID", function(args -> LuaValue.valueOf(computer.getID())));
        os.set("epoch", function(args -> {
            var kind = args.optjstring(1, "ingame");
            // Only "utc" works here, so a call with no argument, which defaults to "ingame",
            // fails; CC:Tweaked also accepts "ingame" and "local".
            if (!kind.equals("utc")) throw new LuaError(LuaValue.valueOf("Unsupported operation"));
            return LuaValue.valueOf((double) System.currentTimeMillis());
        }));
        globals.set("os", os);

        var peripheral = new LuaTable();
        peripheral.set("getNames", function(args -> {
            var names = new LuaTable();
            var i = 1;
            for (var name : computer.getPeripheralNames()) names.set(i++, LuaValue.valueOf(name));
            return names;
        }));
        peripheral.set("getType", function(args -> {
            var attachment = computer.getAttachment(args.checkjstring(1));
            return attachment == null ? LuaValue.NIL : LuaConversions.toLuaString(attachment.peripheral.getType());
        }));
        peripheral.set("wrap", function(args -> wrap(args.checkjstring(1))));
        peripheral.set("find", function(args -> {
            var type = args.checkjstring(1);
            var filter = args.arg(2);
            var found = new ArrayList<LuaValue>();
            for (var name : computer.getPeripheralNames()) {
                var attachment = computer.getAttachment(name);
                // Only the main type is matched here, while CC:Tweaked's find and getType also
                // cover a peripheral's additional types.
                if (attachment == null || !type.equals(attachment.peripheral.getType())) continue;
                var wrapped = wrap(name);
                if (filter.isnil() || filter.call(LuaValue.valueOf(name), wrapped).toboolean()) found.add(wrapped);
            }
            return LuaValue.varargsOf(found.toArray(new LuaValue[0]));
        }));
        globals.set("peripheral", peripheral);

        var fs = new LuaTable();
        fs.set("exists", function(args -> {
            var path = resolve(args.checkjstring(1));
            return LuaValue.valueOf(path != null && Files.exists(path));
        }));
        fs.set("open", function(args -> {
            var name = args.checkjstring(1);
            var mode = args.checkjstring(2);
            if (!mode.equals("r") && !mode.equals("rb")) throw new LuaError(LuaValue.valueOf("Unsupported mode"));
            var path = resolve(name);
            if (path == null || !Files.isRegularFile(path)) return LuaValue.varargsOf(LuaValue.NIL, LuaValue.valueOf("/" + name + ": No such file"));
            byte[] contents;
            try {
                contents = Files.readAllBytes(path);
            } catch (IOException e) {
                return LuaValue.varargsOf(LuaValue.NIL, LuaValue.valueOf("/" + name + ": " + e.getMessage()));
            }
            // The handle offers only readAll and close, while CC:Tweaked's read handles also have
            // read and readLine.
            var handle = new LuaTable();
            var open = new boolean[]{ true };
            handle.set("readAll", function(a -> {
                if (!open[0]) throw new LuaError(LuaValue.valueOf("attempt to use a closed file"));
                return LuaString.valueOf(contents);
            }));
            handle.set("close", function(a -> {
                open[0] = false;
                return LuaValue.NONE;
            }));
            return handle;
        }));
        globals.set("fs", fs);
    }

    void run(String source, String chunkName) {
        globals.load(source, chunkName).call();
    }

    private interface Body {
        Varargs call(Varargs args);
    }

    private LuaValue function(Body body) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                computer.checkStopped();
                return body.call(args);
            }
        };
    }

    private String tostring(LuaValue value) {
        var string = globals.get("tostring").call(value);
        return string.isstring() ? LuaConversions.toJavaString(string.checkstring()) : string.tojstring();
    }

    // Writes to the output and to the terminal, wrapping at its width; returns the number of new lines.
    private int write(String text) {
        computer.appendOutput(text);
        var terminal = computer.getTerminal();
        var lines = 0;
        synchronized (terminal) {
            for (var i = 0; i < text.length(); i++) {
                var c = text.charAt(i);
                // This wraps mid-word at the terminal edge, while CC:Tweaked's write moves a word
                // that does not fit onto the next line.
                if (c == '\n' || terminal.getCursorX() >= terminal.getWidth()) {
                    lines++;
                    var y = terminal.getCursorY() + 1;
                    if (y >= terminal.getHeight()) {
                        terminal.scroll(1);
                        y = terminal.getHeight() - 1;
                    }
                    terminal.setCursorPos(0, y);
                    if (c == '\n') continue;
                }
                terminal.write(String.valueOf(c));
                terminal.setCursorPos(terminal.getCursorX() + 1, terminal.getCursorY());
            }
        }
        return lines;
    }

    private Varargs pullEventRaw(LuaValue filter) {
        var wanted = filter.isnil() ? null : filter.tojstring();
        while (true) {
            var event = computer.takeEvent();
            var name = event.arg1().tojstring();
            if (wanted == null || wanted.equals(name) || name.equals("terminate")) return event;
        }
    }

    private LuaValue wrap(String name) {
        var attachment = computer.getAttachment(name);
        if (attachment == null) return LuaValue.NIL;
        return LuaConversions.wrapPeripheral(attachment.peripheral, attachment, computer.getContext(), computer);
    }

    // A path relative to the computer's file root; null if it leaves that folder.
    @Nullable
    private Path resolve(String name) {
        var root = computer.getFileRoot();
        var path = root.resolve(name.replaceFirst("^/+", "")).normalize();
        return path.startsWith(root) ? path : null;
    }
}
