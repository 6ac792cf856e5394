// Stand-in for dan200.computercraft.shared.computer.core.ServerComputer (CC:Tweaked): a computer with a terminal,
// its attached peripherals and one Lua program (LuaJ) running on its own thread.
package dan200.computercraft.shared.computer.core;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import javax.annotation.Nullable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class ServerComputer {
    static final List<String> SIDES = List.of("bottom", "top", "back", "front", "right", "left");
    private static final int MAX_EVENT_QUEUE = 256;
    private static final Varargs STOP = LuaValue.NONE;

    private final int id;
    private final NetworkedTerminal terminal;
    private final ILuaContext context = new ILuaContext() { };
    private final Map<String, Attachment> peripherals = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Varargs> events = new LinkedBlockingQueue<>();
    private final Map<Integer, Integer> timers = new HashMap<>();
    private final StringBuilder output = new StringBuilder();

    private volatile Path fileRoot = Path.of("").toAbsolutePath();
    private volatile boolean on;
    private volatile boolean stopping;
    private volatile boolean running;
    @Nullable
    private volatile String error;
    @Nullable
    private Thread thread;
    private int nextTimerId = 1;
    private long clockTicks;

    public ServerComputer(int id, ComputerFamily family) {
        this.id = id;
        terminal = new NetworkedTerminal(51, 19, family != ComputerFamily.NORMAL);
    }

    public int getID() {
        return id;
    }

    public NetworkedTerminal getTerminal() {
        return terminal;
    }

    // Folder that fs.open/fs.exists read from.
    public void setFileRoot(Path root) {
        fileRoot = root.toAbsolutePath().normalize();
    }

    Path getFileRoot() {
        return fileRoot;
    }

    ILuaContext getContext() {
        return context;
    }

    // Attaches a peripheral under a side ("top", "left", ...) or a network name; null removes it.
    public void setPeripheral(String name, @Nullable IPeripheral peripheral) {
        Attachment old;
        Attachment attachment = null;
        synchronized (peripherals) {
            old = peripherals.get(name);
            if (old != null && peripheral != null && old.peripheral.equals(peripheral)) return;
            if (peripheral == null) {
                peripherals.remove(name);
            } else {
                attachment = new Attachment(name, peripheral);
                peripherals.put(name, attachment);
            }
        }
        if (old != null && on) {
            old.peripheral.detach(old);
            queueEvent("peripheral_detach", name);
        }
        if (attachment != null && on) {
            peripheral.attach(attachment);
            queueEvent("peripheral", name);
        }
    }

    @Nullable
    public IPeripheral getPeripheral(String name) {
        var attachment = getAttachment(name);
        return attachment == null ? null : attachment.peripheral;
    }

    @Nullable
    Attachment getAttachment(String name) {
        synchronized (peripherals) {
            return peripherals.get(name);
        }
    }

    // Side names first (in CC's side order), then network names in attach order.
    List<String> getPeripheralNames() {
        var names = new ArrayList<String>();
        synchronized (peripherals) {
            for (var side : SIDES) if (peripherals.containsKey(side)) names.add(side);
            for (var name : peripherals.keySet()) if (!SIDES.contains(name)) names.add(name);
        }
        return names;
    }

    public void queueEvent(String event, @Nullable Object... arguments) {
        if (!on || events.size() >= MAX_EVENT_QUEUE) return;
        var values = new LuaValue[1 + (arguments == null ? 0 : arguments.length)];
        values[0] = LuaValue.valueOf(event);
        for (var i = 1; i < values.length; i++) values[i] = LuaConversions.toLua(arguments[i - 1], context);
        events.offer(LuaValue.varargsOf(values));
    }

    void queueEvent(Varargs event) {
        if (on && events.size() < MAX_EVENT_QUEUE) events.offer(event);
    }

    Varargs takeEvent() {
        checkStopped();
        try {
            var event = events.take();
            if (event == STOP) {
                events.offer(STOP);
                throw new Stopped();
            }
            return event;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Stopped();
        }
    }

    void checkStopped() {
        if (stopping) throw new Stopped();
    }

    synchronized int startTimer(double seconds) {
        var timerId = nextTimerId++;
        timers.put(timerId, (int) Math.ceil(seconds / 0.05));
        return timerId;
    }

    synchronized double getClock() {
        return clockTicks * 0.05;
    }

    // One server tick: the clock advances 0.05 s and due timers fire.
    public void tick() {
        if (!on) return;
        var due = new ArrayList<Integer>();
        synchronized (this) {
            clockTicks++;
            for (Iterator<Map.Entry<Integer, Integer>> it = timers.entrySet().iterator(); it.hasNext(); ) {
                var timer = it.next();
                var left = timer.getValue() - 1;
                if (left <= 0) {
                    due.add(timer.getKey());
                    it.remove();
                } else {
                    timer.setValue(left);
                }
            }
        }
        for (var timerId : due) queueEvent("timer", timerId);
    }

    // Turns the computer on (attaching its peripherals) and runs the program.
    public synchronized void start(String luaSource, String chunkName) {
        // Only the given chunk runs, on its own new daemon thread; a CC:Tweaked computer instead
        // boots its BIOS and shell and runs Lua on its shared computer threads.
        if (running) throw new IllegalStateException("Computer " + id + " is already running a program");
        if (!on) {
            stopping = false;
            events.clear();
            on = true;
            List<Attachment> attached;
            synchronized (peripherals) {
                attached = new ArrayList<>(peripherals.values());
            }
            for (var attachment : attached) attachment.peripheral.attach(attachment);
        }
        error = null;
        running = true;
        var machine = new LuaMachine(this);
        var worker = new Thread(() -> {
            try {
                machine.run(luaSource, chunkName);
            } catch (Stopped ignored) {
            } catch (org.luaj.vm2.LuaError e) {
                error = e.getMessageObject() == null ? e.getMessage() : e.getMessageObject().tojstring();
            } catch (Throwable e) {
                error = e.toString();
            } finally {
                running = false;
            }
        }, "Computer " + id);
        worker.setDaemon(true);
        thread = worker;
        worker.start();
    }

    public boolean isRunning() {
        return running;
    }

    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    void appendOutput(String text) {
        synchronized (output) {
            output.append(text);
        }
        System.out.print(text);
        System.out.flush();
    }

    @Nullable
    public String getError() {
        return error;
    }

    // Shuts the computer down: the program stops at its next event wait or API call; peripherals are detached.
    public void stop() {
        if (!on) return;
        stopping = true;
        on = false;
        events.clear();
        events.offer(STOP);
        synchronized (this) {
            timers.clear();
        }
        List<Attachment> attached;
        synchronized (peripherals) {
            attached = new ArrayList<>(peripherals.values());
        }
        for (var attachment : attached) attachment.peripheral.detach(attachment);
    }

    static final class Stopped extends Error {
        Stopped() {
            super("Computer stopped", null, false, false);
        }
    }

    final class Attachment implements IComputerAccess {
        final String name;
        final IPeripheral peripheral;

        Attachment(String name, IPeripheral peripheral) {
            this.name = name;
            this.peripheral = peripheral;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public void queueEvent(String event, @Nullable Object... arguments) {
            ServerComputer.this.queueEvent(event, arguments);
        }

        @Override
        public String getAttachmentName() {
            return name;
        }

        // A peripheral on a side sees no others; one reached by a network name sees every peripheral on that network.
        @Override
        public Map<String, IPeripheral> getAvailablePeripherals() {
            var available = new LinkedHashMap<String, IPeripheral>();
            if (SIDES.contains(name)) return available;
            synchronized (peripherals) {
                for (var entry : peripherals.entrySet()) {
                    if (!SIDES.contains(entry.getKey())) available.put(entry.getKey(), entry.getValue().peripheral);
                }
            }
            return available;
        }

        @Nullable
        @Override
        public IPeripheral getAvailablePeripheral(String name) {
            return getAvailablePeripherals().get(name);
        }
    }
}
