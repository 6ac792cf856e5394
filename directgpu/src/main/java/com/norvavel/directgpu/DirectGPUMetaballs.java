/*
 * Keeps a static registry of metaball systems, each bound to a display by its global id, and
 * drives them in three steps: callers create a system, add balls addressed by their list index,
 * then call update each step and render to draw a frame. Update moves balls only when physics is
 * enabled, bouncing them inside the display bounds and pushing overlapping pairs apart. Render
 * sums every live ball's inverse-square field at each pixel and paints pixels whose sum reaches
 * the threshold, choosing a colour by render mode. Both look the display up again on every call
 * through DirectGPUBlockScopedManager, so a removed display stops bouncing and makes render throw.
 */
package com.norvavel.directgpu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metaball/blob rendering engine for DirectGPU displays.
 * Simulates merging blobs and renders them by field threshold.
 */
public class DirectGPUMetaballs {
    
    /**
     * Keyed by system id; the display each system draws on is stored inside the system, not used
     * as the key.
     */
    private static final Map<Integer, MetaballSystem> systems = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only grow, so an id freed by removeSystem is not handed out again.
     */
    private static int nextSystemId = 1;
    
    public static class Metaball {
        public double x, y;          // Position
        public double vx, vy;        // Velocity
        public double radius;
        public double strength;
        public int color;
        public boolean alive = true;
        
        public Metaball(double x, double y, double radius, double strength) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.strength = strength;
            this.vx = 0.0;
            this.vy = 0.0;
            // Colour is packed as 0xRRGGBB, the layout render mode 2 unpacks; the default is
            // white.
            this.color = 0xFFFFFF;
        }
        
        /**
         * Calculate influence of this metaball at a point (x, y)
         */
        public double valueAt(double px, double py) {
            // Inverse-square falloff: at a distance equal to the radius the value equals strength,
            // e.g. radius 10 and strength 1 give 100/400 = 0.25 at distance 20.
            double dx = px - x;
            double dy = py - y;
            double distSq = dx * dx + dy * dy;
            
            // Clamping the squared distance avoids dividing by zero at the centre and caps the
            // value at radius² × strength × 1000.
            if (distSq < 0.001) distSq = 0.001;
            
            // Metaball formula: strength * radius^2 / distance^2
            return (radius * radius * strength) / distSq;
        }
    }
    
    public static class MetaballSystem {
        public int id;
        public int displayId;
        public List<Metaball> metaballs = new ArrayList<>();
        public double threshold = 1.0;
        public double gravity = 0.0;
        /**
         * Drag scales velocity once per update call regardless of dt, so damping depends on the
         * call rate: 0.99 applied 100 times leaves about 37% of the speed.
         */
        public double drag = 0.99;
        public boolean enablePhysics = false;
        public int[] colorMap = null;
        
        public MetaballSystem(int id, int displayId) {
            this.id = id;
            this.displayId = displayId;
        }
        
        /**
         * Each live ball takes gravity, then drag, then moves by velocity × dt, then is clamped to
         * the display; collisions run afterwards on the moved positions.
         */
        public void update(double dt) {
            if (enablePhysics) {
                for (Metaball ball : metaballs) {
                    if (!ball.alive) continue;
                    
                    // Apply gravity
                    ball.vy += gravity * dt;
                    
                    // Apply drag
                    ball.vx *= drag;
                    ball.vy *= drag;
                    
                    // Update position
                    ball.x += ball.vx * dt;
                    ball.y += ball.vy * dt;
                    
                    // Bounce off edges
                    DirectGPUDisplay d = DirectGPUBlockScopedManager.getDisplayByGlobalId(displayId);
                    if (d != null) {
                        // Each edge puts the ball's rim on the border and reverses velocity with
                        // 20% loss, e.g. vx of -5 past the left edge becomes 4.
                        if (ball.x - ball.radius < 0) {
                            ball.x = ball.radius;
                            ball.vx = -ball.vx * 0.8;
                        }
                        if (ball.x + ball.radius > d.getPixelWidth()) {
                            ball.x = d.getPixelWidth() - ball.radius;
                            ball.vx = -ball.vx * 0.8;
                        }
                        if (ball.y - ball.radius < 0) {
                            ball.y = ball.radius;
                            ball.vy = -ball.vy * 0.8;
                        }
                        if (ball.y + ball.radius > d.getPixelHeight()) {
                            ball.y = d.getPixelHeight() - ball.radius;
                            ball.vy = -ball.vy * 0.8;
                        }
                    }
                }
                
                // Handle metaball collisions
                for (int i = 0; i < metaballs.size(); i++) {
                    for (int j = i + 1; j < metaballs.size(); j++) {
                        Metaball b1 = metaballs.get(i);
                        Metaball b2 = metaballs.get(j);
                        if (!b1.alive || !b2.alive) continue;
                        
                        double dx = b2.x - b1.x;
                        double dy = b2.y - b1.y;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        
                        // Overlapping centres have no direction to push along
                        if (dist > 0 && dist < b1.radius + b2.radius) {
                            // Collision - apply repulsion
                            double force = 0.1;
                            // A fixed impulse of 0.1 along the unit vector from b1 to b2,
                            // independent of overlap depth and dt, e.g. dx 3, dy 4, dist 5 gives
                            // fx 0.06, fy 0.08; b1 gets the negative share, b2 the positive.
                            double fx = (dx / dist) * force;
                            double fy = (dy / dist) * force;
                            b1.vx -= fx;
                            b1.vy -= fy;
                            b2.vx += fx;
                            b2.vy += fy;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Create a new metaball system
     */
    public static int createSystem(int displayId) {
        int systemId = nextSystemId++;
        MetaballSystem system = new MetaballSystem(systemId, displayId);
        systems.put(systemId, system);
        DirectGPUMod.log("Created metaball system " + systemId + " for display " + displayId);
        return systemId;
    }
    
    /**
     * Add a metaball to the system
     */
    public static int addMetaball(int systemId, double x, double y, double radius, double strength) {
        MetaballSystem system = systems.get(systemId);
        if (system == null) return -1;
        
        Metaball ball = new Metaball(x, y, radius, strength);
        system.metaballs.add(ball);
        
        // The returned id is the list index; after clear, indices restart at 0, so an old id then
        // names a different ball.
        return system.metaballs.size() - 1;
    }
    
    /**
     * Set metaball velocity
     */
    public static void setMetaballVelocity(int systemId, int ballId, double vx, double vy) {
        MetaballSystem system = systems.get(systemId);
        // An unknown system or out-of-range index is ignored without any error.
        if (system != null && ballId >= 0 && ballId < system.metaballs.size()) {
            Metaball ball = system.metaballs.get(ballId);
            ball.vx = vx;
            ball.vy = vy;
        }
    }
    
    /**
     * Set metaball color
     */
    public static void setMetaballColor(int systemId, int ballId, int r, int g, int b) {
        MetaballSystem system = systems.get(systemId);
        if (system != null && ballId >= 0 && ballId < system.metaballs.size()) {
            Metaball ball = system.metaballs.get(ballId);
            // Components are shifted into 0xRRGGBB without masking, e.g. (255, 128, 0) gives
            // 0xFF8000.
            ball.color = (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Enable/disable physics for the system
     */
    public static void setPhysics(int systemId, boolean enabled, double gravity, double drag) {
        // All three settings are replaced together, so switching physics on or off also resets
        // gravity and drag to the passed values.
        MetaballSystem system = systems.get(systemId);
        if (system != null) {
            system.enablePhysics = enabled;
            system.gravity = gravity;
            system.drag = drag;
        }
    }
    
    /**
     * Update the system
     */
    public static void update(int systemId, double deltaTime) {
        MetaballSystem system = systems.get(systemId);
        if (system != null) {
            system.update(deltaTime);
        }
    }
    
    /**
     * Render the metaball system
     */
    public static void render(int systemId, double threshold, int renderMode) throws Exception {
        MetaballSystem system = systems.get(systemId);
        // Cost is width × height × ball count field evaluations per call; the threshold passed
        // here is also stored on the system.
        if (system == null) throw new Exception("Metaball system not found");
        
        DirectGPUDisplay d = DirectGPUBlockScopedManager.getDisplayByGlobalId(system.displayId);
        if (d == null) throw new Exception("Display not found");
        
        int width = d.getPixelWidth();
        int height = d.getPixelHeight();
        
        system.threshold = threshold;
        
        // The field is sampled at integer pixel coordinates, not pixel centres.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Calculate field value from all metaballs
                double fieldValue = 0.0;
                // Colour ownership goes to the nearest centre, not to the ball contributing the
                // most field.
                Metaball closestBall = null;
                double minDist = Double.MAX_VALUE;
                
                for (Metaball ball : system.metaballs) {
                    if (!ball.alive) continue;
                    
                    double value = ball.valueAt(x, y);
                    fieldValue += value;
                    
                    // Track closest ball for color assignment
                    double dx = x - ball.x;
                    double dy = y - ball.y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (dist < minDist) {
                        minDist = dist;
                        closestBall = ball;
                    }
                }
                
                // Render based on threshold
                if (fieldValue >= threshold) {
                    int r, g, b;
                    
                    switch (renderMode) {
                        case 0: // Simple threshold (solid color)
                            r = 255; g = 255; b = 255;
                            break;
                        case 1: // Gradient based on field value
                            // Intensity is 0 at the threshold and reaches 1 at twice it, e.g.
                            // threshold 1 and field 1.5 give 0.5, so r 127, g 100, b 191.
                            double intensity = Math.min(1.0, (fieldValue - threshold) / threshold);
                            r = (int)(255 * intensity);
                            g = (int)(200 * intensity);
                            b = (int)(255 * (1 - intensity * 0.5));
                            break;
                        case 2: // Color by closest ball
                            if (closestBall != null) {
                                r = (closestBall.color >> 16) & 0xFF;
                                g = (closestBall.color >> 8) & 0xFF;
                                b = closestBall.color & 0xFF;
                            } else {
                                // Reached only when no live ball exists, which can pass the
                                // threshold test only if the threshold is 0 or below.
                                r = 255; g = 255; b = 255;
                            }
                            break;
                        case 3: // Heat-based coloring
                            // Glow reaches 1 at three times the threshold, e.g. threshold 1 and
                            // field 1.5 give 0.5, so r 127, g 75, blue always 255.
                            double glow = Math.min(1.0, fieldValue / (threshold * 3));
                            r = (int)(255 * glow);
                            g = (int)(150 * glow);
                            b = 255;
                            break;
                        // Any unlisted mode draws white, like mode 0.
                        default:
                            r = 255; g = 255; b = 255;
                    }
                    
                    d.setPixel(x, y, r, g, b);
                }
            }
        }
    }
    
    /**
     * Clear all metaballs from a system
     */
    public static void clear(int systemId) {
        MetaballSystem system = systems.get(systemId);
        if (system != null) {
            // Only the balls go; the system, its display binding and its physics settings remain.
            system.metaballs.clear();
        }
    }
    
    /**
     * Delete a metaball system
     */
    public static void removeSystem(int systemId) {
        systems.remove(systemId);
    }
    
    /**
     * Get metaball count
     */
    public static int getMetaballCount(int systemId) {
        MetaballSystem system = systems.get(systemId);
        // An unknown system reports 0 rather than failing.
        return system != null ? system.metaballs.size() : 0;
    }
    
    /**
     * Get metaball info
     */
    public static Map<String, Object> getMetaballInfo(int systemId, int ballId) {
        MetaballSystem system = systems.get(systemId);
        // Returns null for an unknown system or an index outside the list; the ball's colour is
        // not included.
        if (system == null || ballId < 0 || ballId >= system.metaballs.size()) {
            return null;
        }
        
        Metaball ball = system.metaballs.get(ballId);
        Map<String, Object> info = new HashMap<>();
        info.put("x", ball.x);
        info.put("y", ball.y);
        info.put("vx", ball.vx);
        info.put("vy", ball.vy);
        info.put("radius", ball.radius);
        info.put("strength", ball.strength);
        info.put("alive", ball.alive);
        
        return info;
    }
}
