// Stand-in launcher: finds the client's DirectGPU displays and their GL textures, to write them out as pictures.
package standin.launcher;

import java.lang.reflect.Method;

/** The mod's client display registry, reached by name: the launcher is built before the mod and knows it only at run time. */
public final class ClientDisplays {
    private final Method ids;
    private final Method display;

    private ClientDisplays(Method ids, Method display) {
        this.ids = ids;
        this.display = display;
    }

    public static ClientDisplays find() throws ReflectiveOperationException {
        Class<?> manager = Class.forName("com.norvavel.directgpu.DirectGPUClientManager");
        return new ClientDisplays(manager.getMethod("getAllDisplayIds"), manager.getMethod("getDisplay", int.class));
    }

    @SuppressWarnings("unchecked")
    public Iterable<Integer> ids() {
        try {
            return (Iterable<Integer>) ids.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The display's GL texture: the PBO display's own texture, else the one the renderer made for it. */
    public Integer textureOf(int displayId) {
        try {
            Object display = this.display.invoke(null, displayId);
            if (display == null) {
                return null;
            }
            try {
                return (Integer) display.getClass().getMethod("getGLTextureId").invoke(display);
            } catch (NoSuchMethodException e) {
                return display.getClass().getField("textureId").getInt(display);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
