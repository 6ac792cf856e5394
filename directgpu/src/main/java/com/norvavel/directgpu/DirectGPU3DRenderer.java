/*
 * Queues 3D draw calls per display id and rasterises them in software when a flush is asked for.
 * Each setter edits a per-id State under that State's monitor and drops its cached Scene. queue()
 * builds a Scene snapshot once and shares it with every later draw until the next change, so a
 * camera or light change between draws only affects the draws queued after it. flushPending swaps
 * out the pending list, hashes the draws, and rasterises into a reused target unless the frame
 * cache is on, the target is valid and the hash matches; the result is then composited into the
 * display. Models, textures and sphere meshes live in global maps shared by every display.
 */
package com.norvavel.directgpu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server-side software 3D renderer. Per global display id it keeps a camera, lights, flags and a
 * queue of draws; {@link #flushPending} rasterises the queue with a depth buffer into a
 * {@link DirectGPU3DTarget} and merges the drawn pixels into the display.
 * <p>
 * Conventions: right-handed, Y up, the camera looks down -Z at zero rotation; angles are in
 * degrees; pitch turns about X (positive looks up), yaw about Y (positive turns left), roll about
 * Z; the field of view is vertical. Object rotations apply X, then Y, then Z. A directional
 * light's direction is the way its light travels. While a display has no light, a white ambient
 * light (0.2) and a white directional light (0.8) along (-1, -2, -3) are used.
 * </p>
 */
public final class DirectGPU3DRenderer {

    /**
     * Immutable 3-component value, used for both OBJ positions and normals.
     */
    static final class Vec3 {
        final double x, y, z;

        Vec3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Texture coordinate; the sphere builder sets v to 1 at the top pole.
     */
    static final class Vec2 {
        final double u, v;

        Vec2(double u, double v) {
            this.u = u;
            this.v = v;
        }
    }

    /** Parsed OBJ geometry; all indices are 0-based, a missing index is -1. */
    static final class OBJModel {
        final List<Vec3> vertices = new ArrayList<>();
        final List<Vec3> normals = new ArrayList<>();
        final List<Vec2> texCoords = new ArrayList<>();
        final List<Face> faces = new ArrayList<>();

        /**
         * Each array has one entry per face corner, so a face may have any number of corners; when
         * only some corners carry a texture or normal index, the others hold -1.
         */
        static final class Face {
            final int[] vertexIndices, texCoordIndices, normalIndices; // the last two may be null

            Face(int[] vertexIndices, int[] texCoordIndices, int[] normalIndices) {
                this.vertexIndices = vertexIndices;
                this.texCoordIndices = texCoordIndices;
                this.normalIndices = normalIndices;
            }
        }
    }

    /**
     * The parsed OBJ is kept only for the counts in getModelInfo; rendering uses the compiled
     * mesh.
     */
    private record Model(OBJModel obj, DirectGPU3DMesh mesh) {}

    /**
     * The id is mixed into each draw's frame hash, so swapping one texture for another forces a
     * re-render.
     */
    private record Texture(int id, int width, int height, byte[] rgb) {}

    /** Camera and lights as they were when a draw was queued (lights in camera space). */
    private static final class Scene {
        final double fov, near, far, cx, cy, cz;
        /**
         * Not final because the constructor accumulates every ambient entry into these sums; they
         * stay 0 when no ambient light is present.
         */
        double ar, ag, ab;
        final double[] view; // world -> camera rotation, row-major
        final double[] lights; // per directional light: travel direction xyz, colour rgb
        final boolean cull, phong;
        final long hash;

        /**
         * Folds the camera and light settings into camera-space values and a hash, so render() and
         * the frame cache need no further access to State.
         */
        Scene(State s) {
            fov = s.fov; near = s.near; far = s.far;
            cx = s.x; cy = s.y; cz = s.z;
            cull = s.cull; phong = s.phong;
            // The camera's orientation is Ry(yaw)·Rx(pitch)·Rz(roll); its transpose is the inverse
            // rotation, which takes world vectors into camera space.
            view = transpose(mul(mul(axis(1, s.yaw), axis(0, s.pitch)), axis(2, s.roll)));
            // The defaults apply only while the list is empty, so adding just one ambient light
            // also removes the default directional light.
            List<double[]> src = s.lights.isEmpty() ? DEFAULT_LIGHTS : s.lights;
            // Sized for every entry; ambient entries leave their slots unused, and the array is
            // trimmed to n values at the end.
            double[] l = new double[src.size() * 6];
            int n = 0;
            for (double[] e : src) {
                // A zero direction marks an ambient light; directional entries are never zero
                // because addDirectionalLight rejects zero length and normalises.
                if (e[0] == 0 && e[1] == 0 && e[2] == 0) {
                    ar += e[3]; ag += e[4]; ab += e[5];
                    continue;
                }
                // Rotates the travel direction into camera space, where render() also computes
                // normals and surface points.
                for (int i = 0; i < 3; i++) l[n + i] = view[i * 3] * e[0] + view[i * 3 + 1] * e[1] + view[i * 3 + 2] * e[2];
                System.arraycopy(e, 3, l, n + 3, 3);
                n += 6;
            }
            lights = Arrays.copyOf(l, n);
            // The hash covers every value that affects projection or shading, so two equal
            // settings give equal draw hashes; the booleans enter as 1 or 2.
            long h = mix(mix(mix(mix(mix(mix(cull ? 1 : 2, phong ? 1 : 2), fov), near), far), cx), cy);
            h = mix(mix(mix(mix(h, cz), ar), ag), ab);
            for (double v : view) h = mix(h, v);
            for (double v : lights) h = mix(h, v);
            hash = h;
        }
    }

    /** One queued draw: mesh, model matrix (3x3 rotation*scale, then translation), colour or texture. */
    private record Draw(Scene scene, DirectGPU3DMesh mesh, long key, double[] m, int r, int g, int b, Texture tex) {
        /**
         * The key tells meshes apart: -1 cube, -2 pyramid, -1000-n sphere, or the model id, which
         * starts at 1 and so never meets the negative keys; 0 stands for "no texture".
         */
        long frameHash() {
            long h = mix(mix(mix(mix(mix(scene.hash, key), r), g), b), tex == null ? 0 : tex.id);
            for (double v : m) h = mix(h, v);
            return h;
        }
    }

    /**
     * Each instance is guarded by its own monitor; every method that touches it synchronises on
     * it.
     */
    private static final class State {
        double fov = 60, near = 0.1, far = 1000;
        double x, y, z, pitch, yaw, roll;
        double[] target; // look-at point, or null
        final List<double[]> lights = new ArrayList<>(); // direction xyz (zero = ambient), colour rgb * intensity
        boolean cull = true, phong;
        /**
         * Not final: flushPending replaces it with a fresh list instead of clearing it.
         */
        List<Draw> pending = new ArrayList<>();
        Scene scene; // cached snapshot, null after any change
        DirectGPU3DTarget surface; // used under the display's lock only
    }

    /**
     * Dividing by sqrt(14), the length of (-1, -2, -3), makes the default direction a unit vector,
     * like the ones addDirectionalLight stores.
     */
    private static final List<double[]> DEFAULT_LIGHTS = List.of(new double[] { 0, 0, 0, 0.2, 0.2, 0.2 },
        new double[] { -1 / Math.sqrt(14), -2 / Math.sqrt(14), -3 / Math.sqrt(14), 0.8, 0.8, 0.8 });

    /**
     * Keyed by global display id; state() creates an entry on first use, so any setter or draw
     * call creates default state.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
    private static final Map<Integer, Model> MODELS = new ConcurrentHashMap<>();
    private static final Map<Integer, Texture> TEXTURES = new ConcurrentHashMap<>();
    /**
     * One sphere mesh per segment count after clamping to 3..64, shared by all displays.
     */
    private static final Map<Integer, DirectGPU3DMesh> SPHERES = new ConcurrentHashMap<>();
    /**
     * These counters are never reset, even by the clear methods, so the id of a removed model or
     * texture is not handed out again.
     */
    private static final AtomicInteger NEXT_MODEL = new AtomicInteger(1);
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);

    /**
     * A cube centred at the origin with edge 1, so the size argument of drawCube is the edge
     * length; each face lists its corners counter-clockwise when seen from outside.
     */
    private static final DirectGPU3DMesh CUBE = DirectGPU3DMesh.compile(parseOBJ(
        "v -0.5 -0.5 -0.5\nv 0.5 -0.5 -0.5\nv 0.5 0.5 -0.5\nv -0.5 0.5 -0.5\n"
        + "v -0.5 -0.5 0.5\nv 0.5 -0.5 0.5\nv 0.5 0.5 0.5\nv -0.5 0.5 0.5\n"
        + "f 5 6 7 8\nf 2 1 4 3\nf 6 2 3 7\nf 1 5 8 4\nf 8 7 3 4\nf 1 2 6 5\n"));
    /**
     * Square base of side 1 at y = -0.5 with the apex at (0, 0.5, 0); faces use the same outside
     * counter-clockwise winding as the cube.
     */
    private static final DirectGPU3DMesh PYRAMID = DirectGPU3DMesh.compile(parseOBJ(
        "v -0.5 -0.5 -0.5\nv 0.5 -0.5 -0.5\nv 0.5 -0.5 0.5\nv -0.5 -0.5 0.5\nv 0 0.5 0\n"
        + "f 1 2 3 4\nf 4 3 5\nf 3 2 5\nf 2 1 5\nf 1 4 5\n"));

    private DirectGPU3DRenderer() {}

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first calls for one id get the
     * same State and lock the same monitor.
     */
    private static State state(int id) {
        return STATES.computeIfAbsent(id, k -> new State());
    }

    // ===== Camera =====

    public static Map<String, Object> setupCamera(int id, double fov, double near, double far) {
        // The condition is written negated so that NaN arguments also fail it.
        if (!(fov > 0 && fov < 180 && near > 0 && far > near)) {
            throw new IllegalArgumentException("Need 0 < fov < 180 and 0 < near < far");
        }
        State s = state(id);
        synchronized (s) {
            s.fov = fov; s.near = near; s.far = far;
            s.scene = null;
        }
        // The info is read in a separate locked section, so another thread's change in between can
        // show up in the returned map.
        return getCameraInfo(id);
    }

    public static void setCameraPosition(int id, double x, double y, double z) {
        State s = state(id);
        synchronized (s) {
            s.x = x; s.y = y; s.z = z;
            // aim() re-derives pitch and yaw when a look-at target is set, so moving the camera
            // keeps it facing that target.
            aim(s);
        }
    }

    public static void setCameraRotation(int id, double pitch, double yaw, double roll) {
        State s = state(id);
        synchronized (s) {
            s.pitch = pitch; s.yaw = yaw; s.roll = roll;
            // Dropping the target stops later position changes from overriding these explicit
            // angles.
            s.target = null;
            s.scene = null;
        }
    }

    /** Turns the camera to face the point, and keeps facing it when the camera moves. */
    public static void lookAt(int id, double x, double y, double z) {
        State s = state(id);
        synchronized (s) {
            s.target = new double[] { x, y, z };
            aim(s);
        }
    }

    public static void setCameraTarget(int id, double x, double y, double z) {
        lookAt(id, x, y, z);
    }

    private static void aim(State s) {
        s.scene = null;
        if (s.target == null) return;
        // Example: camera at the origin and target (-1, 0, 0) give dx = -1, dz = 0, so yaw =
        // atan2(1, 0) = 90° (turned left) and pitch = 0; roll is never changed here.
        double dx = s.target[0] - s.x, dy = s.target[1] - s.y, dz = s.target[2] - s.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the camera sits on the target no direction exists, so the previous angles are kept;
        // the scene is still invalidated.
        if (len < 1e-12) return;
        s.pitch = Math.toDegrees(Math.asin(dy / len));
        s.yaw = Math.toDegrees(Math.atan2(-dx, -dz));
    }

    public static Map<String, Object> getCameraInfo(int id) {
        State s = state(id);
        Map<String, Object> info = new HashMap<>();
        synchronized (s) {
            info.put("fov", s.fov);
            info.put("near", s.near);
            info.put("far", s.far);
            info.put("x", s.x);
            info.put("y", s.y);
            info.put("z", s.z);
            info.put("pitch", s.pitch);
            info.put("yaw", s.yaw);
            info.put("roll", s.roll);
            // Target keys appear only while a look-at target is active.
            if (s.target != null) {
                info.put("targetX", s.target[0]);
                info.put("targetY", s.target[1]);
                info.put("targetZ", s.target[2]);
            }
            info.put("backfaceCulling", s.cull);
            info.put("phongShading", s.phong);
        }
        return info;
    }

    // ===== Lights and flags =====

    public static void addDirectionalLight(int id, double dirX, double dirY, double dirZ, int r, int g, int b, double intensity) {
        double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // Written as !(len > 1e-12) so that a NaN length is rejected as well.
        if (!(len > 1e-12)) throw new IllegalArgumentException("Light direction must not be zero");
        // The direction is normalised, and colour and intensity fold into one factor per channel:
        // r = 255 with intensity 0.5 gives 0.5.
        addLight(id, new double[] { dirX / len, dirY / len, dirZ / len, r / 255.0 * intensity, g / 255.0 * intensity, b / 255.0 * intensity });
    }

    public static void addAmbientLight(int id, int r, int g, int b, double intensity) {
        // The zero direction is what makes Scene treat this entry as ambient.
        addLight(id, new double[] { 0, 0, 0, r / 255.0 * intensity, g / 255.0 * intensity, b / 255.0 * intensity });
    }

    private static void addLight(int id, double[] light) {
        State s = state(id);
        synchronized (s) {
            s.lights.add(light);
            // Invalidating the scene makes the next queued draw snapshot the new lights; draws
            // already queued keep the lights they were queued with.
            s.scene = null;
        }
    }

    public static void clearLights(int id) {
        State s = state(id);
        synchronized (s) {
            s.lights.clear();
            s.scene = null;
        }
    }

    public static void setBackfaceCulling(int id, boolean enabled) {
        State s = state(id);
        synchronized (s) {
            s.cull = enabled;
            s.scene = null;
        }
    }

    public static void setPhongShading(int id, boolean enabled) {
        State s = state(id);
        synchronized (s) {
            s.phong = enabled;
            s.scene = null;
        }
    }

    // ===== Draw calls (queued) =====

    public static void drawCube(int id, double x, double y, double z, double size, double rotX, double rotY, double rotZ, int r, int g, int b) {
        queue(id, CUBE, -1, x, y, z, euler(rotX, rotY, rotZ), size, r, g, b, null);
    }

    public static void drawPyramid(int id, double x, double y, double z, double size, double rotX, double rotY, double rotZ, int r, int g, int b) {
        queue(id, PYRAMID, -2, x, y, z, euler(rotX, rotY, rotZ), size, r, g, b, null);
    }

    /** {@code textureName} is a texture id as text (null or empty: plain colour). */
    public static void drawSphere(int id, double x, double y, double z, double radius, int segments, int r, int g, int b, String textureName) {
        Texture tex = null;
        if (textureName != null && !textureName.isEmpty()) {
            try {
                // A non-numeric name leaves tex null and falls through to the same "not found"
                // exception as an unknown id.
                tex = TEXTURES.get(Integer.parseInt(textureName.trim()));
            } catch (NumberFormatException ignored) {
            }
            if (tex == null) throw new IllegalArgumentException("Texture " + textureName + " not found");
        }
        // Clamps the segment count: 100 becomes 64 and 0 becomes 3.
        int n = Math.max(3, Math.min(64, segments));
        // The unit sphere is scaled by the radius with no rotation; the key -1000 - n separates
        // sphere meshes of different detail in the frame hash.
        queue(id, SPHERES.computeIfAbsent(n, DirectGPU3DRenderer::sphere), -1000 - n, x, y, z, euler(0, 0, 0), radius, r, g, b, tex);
    }

    public static void drawModel(int id, int modelId, double x, double y, double z, double rotX, double rotY, double rotZ,
            double scale, int r, int g, int b) {
        queue(id, model(modelId).mesh, modelId, x, y, z, euler(rotX, rotY, rotZ), scale, r, g, b, null);
    }

    /** Quaternion form: the rotation comes from (qx, qy, qz, qw); rotX..rotZ are not used. */
    public static void drawModel(int id, int modelId, double x, double y, double z, double rotX, double rotY, double rotZ,
            double scale, int r, int g, int b, double qx, double qy, double qz, double qw) {
        queue(id, model(modelId).mesh, modelId, x, y, z, quaternion(qx, qy, qz, qw), scale, r, g, b, null);
    }

    public static void drawModelTextured(int id, int modelId, double x, double y, double z, double rotX, double rotY, double rotZ,
            double scale, int textureId) {
        // Textured draws are shaded from the light factors alone, so the white colour only enters
        // the frame hash.
        queue(id, model(modelId).mesh, modelId, x, y, z, euler(rotX, rotY, rotZ), scale, 255, 255, 255, texture(textureId));
    }

    /** Quaternion form: the rotation comes from (qx, qy, qz, qw); rotX..rotZ are not used. */
    public static void drawModelTextured(int id, int modelId, double x, double y, double z, double rotX, double rotY, double rotZ,
            double scale, int textureId, double qx, double qy, double qz, double qw) {
        queue(id, model(modelId).mesh, modelId, x, y, z, quaternion(qx, qy, qz, qw), scale, 255, 255, 255, texture(textureId));
    }

    private static void queue(int id, DirectGPU3DMesh mesh, long key, double x, double y, double z, double[] rot, double scale,
            int r, int g, int b, Texture tex) {
        // Layout: entries 0..8 are the rotation times the uniform scale, and 9..11 are the world
        // position.
        double[] m = new double[12];
        for (int i = 0; i < 9; i++) m[i] = rot[i] * scale;
        m[9] = x; m[10] = y; m[11] = z;
        State s = state(id);
        synchronized (s) {
            // The Scene is built lazily and reused by every draw until a setter nulls it, so
            // unchanged draws share one snapshot and one scene hash.
            if (s.scene == null) s.scene = new Scene(s);
            // Colour channels are clamped to 0..255 here, so later shading can rely on byte-range
            // inputs.
            s.pending.add(new Draw(s.scene, mesh, key, m, clamp(r), clamp(g), clamp(b), tex));
        }
    }

    // ===== Frame control =====

    /** Rasterises the queued draws (one shared depth buffer) and merges them into the display. */
    public static void flushPending(int id) {
        // Uses get rather than state() so that flushing an unknown id does not create state.
        State s = STATES.get(id);
        if (s == null) return;
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplayByGlobalId(id);
        if (display == null) {
            // Without a display the queue is dropped, so draws aimed at a vanished display do not
            // pile up.
            discardPending(id);
            return;
        }
        // The display lock is taken before the state lock here; the setters take only the state
        // lock.
        synchronized (display) {
            List<Draw> draws;
            synchronized (s) {
                // With nothing queued the method returns before compositing, so the display keeps
                // what it shows.
                if (s.pending.isEmpty()) return;
                draws = s.pending;
                // Swapping lists keeps the state lock short: draws queued during rasterisation go
                // into the new list and wait for the next flush.
                s.pending = new ArrayList<>();
            }
            int w = display.getPixelWidth(), h = display.getPixelHeight();
            DirectGPU3DTarget t = s.surface;
            // The target is kept between flushes while the size is unchanged; its buffers hold the
            // last frame for the cache check below.
            if (t == null || t.w != w || t.h != h) s.surface = t = new DirectGPU3DTarget(w, h);
            // Seeding with the count and mixing in order makes the hash depend on both the number
            // and the sequence of draws.
            long hash = draws.size();
            for (Draw d : draws) hash = mix(hash, d.frameHash());
            // Rasterising is skipped only when the cache is enabled, the target holds a finished
            // frame, and that frame came from identical draws.
            if (!(DirectGPUConfig.is3DFrameCacheEnabled() && t.valid && t.hash == hash)) {
                t.reset();
                boolean occlusion = DirectGPUConfig.is3DOcclusionCullingEnabled();
                for (Draw d : draws) render(t, d, occlusion);
                t.valid = true;
                t.hash = hash;
            }
            // Compositing runs on cache hits as well, because the display receives the target's
            // pixels on every flush.
            display.composite3D(t.color, t.depth, t.rowMin, t.rowMax, t.bx0, t.by0, t.bx1, t.by1, null);
        }
    }

    public static void discardPending(int id) {
        State s = STATES.get(id);
        if (s == null) return;
        synchronized (s) {
            s.pending.clear();
        }
    }

    /** Draws queued so far are rasterised now, so later draws are not hidden behind them. */
    public static void clearZBuffer(int id) {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplayByGlobalId(id);
        if (display != null) display.flushPending3D();
    }

    /** Resets one display's camera, lights, flags and queue. */
    public static void clear3D(int id) {
        // Also drops the cached target; the next call for this id starts from defaults.
        STATES.remove(id);
    }

    public static void clearAll3D() {
        STATES.clear();
        MODELS.clear();
        TEXTURES.clear();
    }

    // ===== Models =====

    public static int loadModel(String objText) {
        OBJModel obj = parseOBJ(objText);
        // Malformed numbers make parseOBJ throw before this check; a file that parses but has no
        // faces is rejected here.
        if (obj.faces.isEmpty()) throw new IllegalArgumentException("OBJ data has no faces");
        int id = NEXT_MODEL.getAndIncrement();
        MODELS.put(id, new Model(obj, DirectGPU3DMesh.compile(obj)));
        return id;
    }

    public static boolean unloadModel(int modelId) {
        return MODELS.remove(modelId) != null;
    }

    public static Map<String, Object> getModelInfo(int modelId) {
        Model m = MODELS.get(modelId);
        // Returns null rather than throwing for an unknown id, unlike model().
        if (m == null) return null;
        Map<String, Object> info = new HashMap<>();
        info.put("id", modelId);
        info.put("vertices", m.obj.vertices.size());
        info.put("normals", m.obj.normals.size());
        info.put("texCoords", m.obj.texCoords.size());
        info.put("faces", m.obj.faces.size());
        info.put("triangles", m.mesh.triCount);
        return info;
    }

    public static void clearAllModels() {
        MODELS.clear();
    }

    private static Model model(int modelId) {
        Model m = MODELS.get(modelId);
        if (m == null) throw new IllegalArgumentException("Model " + modelId + " not found");
        return m;
    }

    /** Parses OBJ text: v, vn, vt and f (v, v/vt, v//vn, v/vt/vn; negative indices count back). */
    static OBJModel parseOBJ(String text) {
        OBJModel m = new OBJModel();
        // \R matches any line break, including \n, \r\n and \r.
        for (String line : text.split("\\R")) {
            // An empty line yields [""] and falls into the default branch, as do comments and any
            // keyword other than v, vn, vt and f.
            String[] p = line.trim().split("\\s+");
            switch (p[0]) {
                case "v" -> m.vertices.add(new Vec3(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])));
                case "vn" -> m.normals.add(new Vec3(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])));
                // A vt line with only one value gets v = 0.
                case "vt" -> m.texCoords.add(new Vec2(Double.parseDouble(p[1]), p.length > 2 ? Double.parseDouble(p[2]) : 0));
                case "f" -> {
                    int n = p.length - 1;
                    int[] vi = new int[n], ti = new int[n], ni = new int[n];
                    boolean hasT = false, hasN = false;
                    for (int k = 0; k < n; k++) {
                        // The -1 limit keeps empty fields: "3//5" splits into ["3", "", "5"], so
                        // an empty texture slot is told apart from a missing one.
                        String[] q = p[k + 1].split("/", -1);
                        // Indices resolve against the counts read so far, so a negative index
                        // refers back from the elements before this line.
                        vi[k] = objIndex(q[0], m.vertices.size());
                        boolean t = q.length > 1 && !q[1].isEmpty(), nn = q.length > 2 && !q[2].isEmpty();
                        ti[k] = t ? objIndex(q[1], m.texCoords.size()) : -1;
                        ni[k] = nn ? objIndex(q[2], m.normals.size()) : -1;
                        hasT |= t;
                        hasN |= nn;
                    }
                    // A texture or normal array is stored only if at least one corner supplied
                    // that index; otherwise it is null.
                    m.faces.add(new OBJModel.Face(vi, hasT ? ti : null, hasN ? ni : null));
                }
                default -> {
                }
            }
        }
        return m;
    }

    private static int objIndex(String s, int count) {
        int i = Integer.parseInt(s);
        // Example: with 8 vertices read, "1" gives 0 and "-1" gives 7.
        return i < 0 ? count + i : i - 1;
    }

    /** Unit-radius UV sphere with {@code n} slices and {@code n} bands, normals and texture coordinates. */
    private static DirectGPU3DMesh sphere(int n) {
        OBJModel m = new OBJModel();
        // Builds an (n+1) x (n+1) grid; the first and last columns coincide in space but keep
        // separate u values (0 and 1), so the texture does not wrap back across the seam.
        for (int i = 0; i <= n; i++) {
            double th = Math.PI * i / n;
            for (int j = 0; j <= n; j++) {
                double ph = 2 * Math.PI * j / n;
                // th = 0 is the top pole (0, 1, 0) and ph = 0 points along +Z.
                Vec3 p = new Vec3(Math.sin(th) * Math.sin(ph), Math.cos(th), Math.sin(th) * Math.cos(ph));
                m.vertices.add(p);
                // On a unit sphere the position is already the unit outward normal.
                m.normals.add(p);
                m.texCoords.add(new Vec2((double) j / n, 1 - (double) i / n));
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Row stride is n + 1 because of the duplicated seam column.
                int a = i * (n + 1) + j;
                // The vertex, normal and texture lists are aligned, so one index array serves all
                // three; quads in the first and last bands have two corners at the same pole
                // point.
                int[] f = { a, a + n + 1, a + n + 2, a + 1 };
                m.faces.add(new OBJModel.Face(f, f, f));
            }
        }
        return DirectGPU3DMesh.compile(m);
    }

    // ===== Textures =====

    public static int loadTexture(int width, int height, byte[] rgb) {
        // The product is computed as a long so it cannot overflow; since an array length is an
        // int, passing this check also means width*height*3 fits in an int below.
        if (width <= 0 || height <= 0 || rgb == null || rgb.length < (long) width * height * 3) {
            throw new IllegalArgumentException("Texture needs width*height*3 bytes of RGB data");
        }
        int id = NEXT_TEXTURE.getAndIncrement();
        // Stores a copy trimmed to exactly width*height*3 bytes, so later changes to the caller's
        // array do not affect the texture.
        TEXTURES.put(id, new Texture(id, width, height, Arrays.copyOf(rgb, width * height * 3)));
        return id;
    }

    public static boolean unloadTexture(int textureId) {
        return TEXTURES.remove(textureId) != null;
    }

    public static Map<String, Object> getTextureInfo(int textureId) {
        Texture t = TEXTURES.get(textureId);
        if (t == null) return null;
        Map<String, Object> info = new HashMap<>();
        info.put("id", textureId);
        info.put("width", t.width);
        info.put("height", t.height);
        return info;
    }

    private static Texture texture(int textureId) {
        Texture t = TEXTURES.get(textureId);
        if (t == null) throw new IllegalArgumentException("Texture " + textureId + " not found");
        return t;
    }

    // ===== Rasterisation =====

    private static void render(DirectGPU3DTarget t, Draw d, boolean occlusion) {
        // Transforms the mesh into camera space, culls whole clusters by their bounding spheres,
        // then shades, clips, projects and fills each remaining triangle into the shared colour
        // and depth buffers.
        Scene sc = d.scene;
        DirectGPU3DMesh mesh = d.mesh;
        double[] a = d.m, v = sc.view;
        double[] mv = mul(v, a); // model -> camera rotation*scale
        // The translation is taken relative to the camera and then rotated, giving the model
        // origin in camera space.
        double px = a[9] - sc.cx, py = a[10] - sc.cy, pz = a[11] - sc.cz;
        double tx = v[0] * px + v[1] * py + v[2] * pz, ty = v[3] * px + v[4] * py + v[5] * pz, tz = v[6] * px + v[7] * py + v[8] * pz;
        // Every rotation column has unit length, so the first column's length recovers the uniform
        // scale; size 2 gives 2.
        double scale = Math.sqrt(a[0] * a[0] + a[3] * a[3] + a[6] * a[6]);
        // f is the focal length in pixels: fov 90 on a 200-pixel-high target gives 100 / tan(45°)
        // = 100; the -0.5 puts pixel centres at integer coordinates.
        double f = t.h / 2.0 / Math.tan(Math.toRadians(sc.fov) / 2), ox = t.w / 2.0 - 0.5, oy = t.h / 2.0 - 0.5;
        // With near 1 and far 2, zk = 2, and the depth (1/near - 1/d) * zk gives 0 at d = 1, 0.5
        // at d = 4/3 and 1 at d = 2.
        double zk = 1 / (1 / sc.near - 1 / sc.far);

        t.ensureVertexScratch(mesh.vertexCount);
        for (int i = 0; i < mesh.vertexCount; i++) {
            double x = mesh.vx[i], y = mesh.vy[i], z = mesh.vz[i];
            t.vx[i] = mv[0] * x + mv[1] * y + mv[2] * z + tx;
            t.vy[i] = mv[3] * x + mv[4] * y + mv[5] * z + ty;
            t.vz[i] = -(mv[6] * x + mv[7] * y + mv[8] * z + tz); // distance in front of the camera
        }
        // The texture fields are left as they were for solid draws; the solid flag decides which
        // of them are used.
        t.solid = d.tex == null;
        if (d.tex != null) {
            t.texPix = d.tex.rgb; t.texW = d.tex.width; t.texH = d.tex.height;
        }
        // 40 values hold 8 corners of (x, y, z, u, v); a triangle clipped by two planes has at
        // most 5 corners.
        double[] poly = new double[40], tmp = new double[40];

        for (int c = 0; c < mesh.clusterCount; c++) {
            // Skip clusters outside the depth range or the screen, or hidden behind drawn pixels.
            int k = c * 4;
            // The cluster's bounding sphere is scaled like the mesh so it still encloses the
            // transformed triangles.
            double sx = mesh.cSphere[k], sy = mesh.cSphere[k + 1], sz = mesh.cSphere[k + 2], rad = mesh.cSphere[k + 3] * scale;
            double cx = mv[0] * sx + mv[1] * sy + mv[2] * sz + tx, cy = mv[3] * sx + mv[4] * sy + mv[5] * sz + ty;
            double dist = -(mv[6] * sx + mv[7] * sy + mv[8] * sz + tz);
            // The cluster is skipped when its whole sphere lies in front of the near plane or
            // behind the far plane.
            if (dist + rad < sc.near || dist - rad > sc.far) continue;
            double dn = dist - rad, df = dist + rad;
            // The screen box and occlusion test run only when the whole sphere lies beyond the
            // near plane; otherwise the cluster is drawn without them.
            if (dn > sc.near) {
                // Dividing each extent by both the nearest and the farthest depth and taking the
                // wider result gives a conservative box whichever sign the extent has.
                int x0 = (int) Math.floor(ox + f * Math.min((cx - rad) / dn, (cx - rad) / df));
                int x1 = (int) Math.ceil(ox + f * Math.max((cx + rad) / dn, (cx + rad) / df));
                int y0 = (int) Math.floor(oy - f * Math.max((cy + rad) / dn, (cy + rad) / df));
                int y1 = (int) Math.ceil(oy - f * Math.min((cy - rad) / dn, (cy - rad) / df));
                if (x1 < 0 || y1 < 0 || x0 >= t.w || y0 >= t.h) continue;
                if (occlusion) {
                    if (t.hasDirtyTiles()) t.refreshTiles();
                    // The box is tested against the sphere's nearest depth, in the same 0..1 scale
                    // that is written to the depth buffer; tile data are refreshed first when the
                    // target reports dirty tiles.
                    if (t.isOccluded(x0, y0, x1, y1, (1 / sc.near - 1 / dn) * zk)) continue;
                }
            }
            for (int tri = mesh.cStart[c]; tri < mesh.cStart[c + 1]; tri++) {
                int i3 = tri * 3;
                double gx = mesh.gn[i3], gy = mesh.gn[i3 + 1], gz = mesh.gn[i3 + 2];
                double nx = mv[0] * gx + mv[1] * gy + mv[2] * gz, ny = mv[3] * gx + mv[4] * gy + mv[5] * gz, nz = mv[6] * gx + mv[7] * gy + mv[8] * gz;
                // The triangle's stored point is moved into camera space without negating z; since
                // the camera is at the origin, it is also the direction from the eye to the
                // triangle.
                double ex = mesh.cen[i3], ey = mesh.cen[i3 + 1], ez = mesh.cen[i3 + 2];
                double mx = mv[0] * ex + mv[1] * ey + mv[2] * ez + tx, my = mv[3] * ex + mv[4] * ey + mv[5] * ez + ty;
                double mz = mv[6] * ex + mv[7] * ey + mv[8] * ez + tz;
                double facing = nx * mx + ny * my + nz * mz; // >= 0: the viewer sees the back
                // With culling off, back faces fall through and are drawn.
                if (sc.cull && facing >= 0) continue;
                // With Phong shading on, the pn normal replaces gn for lighting, while the facing
                // test above still used gn.
                if (sc.phong && mesh.hasN[tri]) {
                    gx = mesh.pn[i3]; gy = mesh.pn[i3 + 1]; gz = mesh.pn[i3 + 2];
                    nx = mv[0] * gx + mv[1] * gy + mv[2] * gz; ny = mv[3] * gx + mv[4] * gy + mv[5] * gz; nz = mv[6] * gx + mv[7] * gy + mv[8] * gz;
                }
                // For back faces the normal's sign is flipped so lighting uses the side the viewer
                // sees; dividing by the length removes the model scale.
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) * (facing > 0 ? -1 : 1);
                // One colour or light factor is computed per triangle and stored on the target
                // before its fill.
                shade(t, d, sc, nx / nl, ny / nl, nz / nl, mx, my, mz);

                int n = 3;
                boolean inside = true;
                for (int j = 0; j < 3; j++) {
                    int vi = mesh.idx[i3 + j], o = j * 5;
                    poly[o] = t.vx[vi]; poly[o + 1] = t.vy[vi]; poly[o + 2] = t.vz[vi];
                    poly[o + 3] = mesh.uv[tri * 6 + j * 2]; poly[o + 4] = mesh.uv[tri * 6 + j * 2 + 1];
                    // Clipping runs only when a corner lies outside the near..far range.
                    inside &= poly[o + 2] >= sc.near && poly[o + 2] <= sc.far;
                }
                if (!inside) {
                    // Clips near into tmp, then far back into poly, so poly holds the result; n
                    // may become 0.
                    n = clip(poly, n, tmp, sc.near, 1);
                    n = clip(tmp, n, poly, sc.far, -1);
                }
                double[] p = poly;
                for (int j = 0; j < n; j++) { // project to raster space: x, y pixels, z depth 0..1
                    int o = j * 5;
                    double dd = p[o + 2];
                    // Example: f = 100, ox = 99.5, and x = 1 at depth 2 projects to 149.5; y is
                    // subtracted because raster rows grow downward.
                    p[o] = ox + f * p[o] / dd;
                    p[o + 1] = oy - f * p[o + 1] / dd;
                    p[o + 2] = (1 / sc.near - 1 / dd) * zk;
                }
                // Fans the polygon from corner 0 into n - 2 triangles; n below 3 draws nothing.
                for (int j = 1; j + 1 < n; j++) {
                    int b = j * 5, e = b + 5;
                    // The cross product of two edges gives twice the signed screen area, which
                    // fillTriangle receives with the corners.
                    double area = (p[0] - p[b]) * (p[e + 1] - p[b + 1]) - (p[1] - p[b + 1]) * (p[e] - p[b]);
                    t.fillTriangle(p[0], p[1], p[2], p[3], p[4], p[b], p[b + 1], p[b + 2], p[b + 3], p[b + 4],
                        p[e], p[e + 1], p[e + 2], p[e + 3], p[e + 4], area);
                }
            }
        }
    }

    /** Ambient + Lambert per light, plus a Blinn-Phong highlight when Phong shading is on. */
    private static void shade(DirectGPU3DTarget t, Draw d, Scene sc, double nx, double ny, double nz, double mx, double my, double mz) {
        // Diffuse starts from the summed ambient light, and specular starts at zero.
        double lr = sc.ar, lg = sc.ag, lb = sc.ab, sr = 0, sg = 0, sb = 0;
        double ml = Math.sqrt(mx * mx + my * my + mz * mz);
        double[] l = sc.lights;
        for (int i = 0; i < l.length; i += 6) {
            // The light's direction is the way it travels, so a face lit head-on has its normal
            // opposite to it and a positive dot product after negation.
            double diff = -(nx * l[i] + ny * l[i + 1] + nz * l[i + 2]);
            if (diff <= 0) continue;
            lr += diff * l[i + 3]; lg += diff * l[i + 4]; lb += diff * l[i + 5];
            if (sc.phong && ml > 0) {
                // The half vector adds the direction toward the light and the direction from the
                // surface point to the camera at the origin.
                double hx = -l[i] - mx / ml, hy = -l[i + 1] - my / ml, hz = -l[i + 2] - mz / ml;
                double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
                // A zero-length half vector means light and view are exactly opposed, so no
                // highlight is added for that light.
                if (hl < 1e-12) continue;
                // Highlight strength is at most 0.5 when the normal matches the half vector, and
                // falls off with the 32nd power.
                double spec = 0.5 * Math.pow(Math.max(0, (nx * hx + ny * hy + nz * hz) / hl), 32);
                sr += spec * l[i + 3]; sg += spec * l[i + 4]; sb += spec * l[i + 5];
            }
        }
        if (d.tex != null) {
            // Textured draws keep the light factors, capped at 1, for the fill to multiply with
            // texel colours.
            t.lr = Math.min(1, lr + sr); t.lg = Math.min(1, lg + sg); t.lb = Math.min(1, lb + sb);
        } else {
            // Example: red 200 with diffuse 0.2 + 0.8 * 0.5 = 0.6 and no highlight gives 120.
            t.cr = (byte) clamp((int) Math.round(d.r * lr + 255 * sr));
            t.cg = (byte) clamp((int) Math.round(d.g * lg + 255 * sg));
            t.cb = (byte) clamp((int) Math.round(d.b * lb + 255 * sb));
        }
    }

    /** Sutherland-Hodgman against one depth plane: keeps vertices with sign * (depth - plane) >= 0. */
    private static int clip(double[] in, int n, double[] out, double plane, double sign) {
        // Writes at most n + 1 corners into out and returns their count.
        int m = 0;
        for (int i = 0; i < n; i++) {
            // The modulo closes the polygon with the edge from the last corner back to the first.
            int a = i * 5, b = (i + 1) % n * 5;
            double da = sign * (in[a + 2] - plane), db = sign * (in[b + 2] - plane);
            if (da >= 0) {
                System.arraycopy(in, a, out, m * 5, 5);
                m++;
            }
            if ((da >= 0) != (db >= 0)) {
                // All five values are interpolated in camera space. Example: near 1, a at depth
                // 0.5 (da = -0.5), b at depth 2 (db = 1): s = 1/3, giving depth 1.
                double s = da / (da - db);
                for (int k = 0; k < 5; k++) out[m * 5 + k] = in[a + k] + (in[b + k] - in[a + k]) * s;
                m++;
            }
        }
        return m;
    }

    // ===== Math =====

    private static double[] axis(int axis, double deg) {
        // Axis 0 is X, 1 is Y, any other value is Z; these are right-handed row-major rotations,
        // positive counter-clockwise when looking down the axis toward the origin.
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        return switch (axis) {
            case 0 -> new double[] { 1, 0, 0, 0, c, -s, 0, s, c };
            case 1 -> new double[] { c, 0, s, 0, 1, 0, -s, 0, c };
            default -> new double[] { c, -s, 0, s, c, 0, 0, 0, 1 };
        };
    }

    private static double[] euler(double rotX, double rotY, double rotZ) {
        return mul(mul(axis(2, rotZ), axis(1, rotY)), axis(0, rotX));
    }

    private static double[] quaternion(double x, double y, double z, double w) {
        // The input is normalised first, so a scaled quaternion gives the same rotation; (0, 0, 0,
        // 1) gives the identity.
        double n = Math.sqrt(x * x + y * y + z * z + w * w);
        x /= n; y /= n; z /= n; w /= n;
        return new double[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y) };
    }

    /** Product of the 3x3 row-major matrices held in the first nine entries of a and b. */
    private static double[] mul(double[] a, double[] b) {
        // Only the first nine entries of b are read, which lets render() pass a 12-entry model
        // array whose translation is ignored.
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    /**
     * For a rotation matrix the transpose is its inverse.
     */
    private static double[] transpose(double[] a) {
        return new double[] { a[0], a[3], a[6], a[1], a[4], a[7], a[2], a[5], a[8] };
    }

    private static long mix(long h, double v) {
        // The raw bits of the value are XORed in, then the hash is multiplied and offset, so order
        // matters and 0.0 and -0.0 hash differently.
        return (h ^ Double.doubleToLongBits(v)) * 0x100000001B3L + 0x9E3779B97F4A7C15L;
    }

    private static int clamp(int v) {
        // Clamps to the 0..255 byte range, so the casts to byte in shade() never wrap.
        return v < 0 ? 0 : Math.min(255, v);
    }
}
