/*
 * Rasterizes printable ASCII characters 32–126 of an AWT font once into a 512x512 RGB atlas. It
 * then draws text by using the atlas red channel as coverage, tinted with a caller colour.
 * getRenderer shares instances per font name, size and style through a static registry. The static
 * drawText entry points either queue a text command on the display, blend glyphs straight into the
 * display's backBuffer field read by reflection, or fall back to per-pixel setPixel calls.
 * renderText and renderTextToDisplay draw into caller-owned RGB byte arrays instead, and
 * renderText keeps a short-lived result cache.
 */
package com.norvavel.directgpu.render;

import com.norvavel.directgpu.DirectGPUMod;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font rendering engine.
 * Pre-rasterizes font atlases for fast text rendering.
 * 
 * Features:
 * - System font loading (Java AWT)
 * - Font atlas generation with glyph caching
 * - Text measurement and layout
 * - Word wrapping
 * - Multi-line text support
 */
public class DirectGPUFontRenderer {
    
    // Font atlas size
    private static final int ATLAS_WIDTH = 512;
    private static final int ATLAS_HEIGHT = 512;
    /**
     * Inclusive range, so up to 95 glyphs are laid out.
     */
    private static final int CHAR_START = 32; // Space
    private static final int CHAR_END = 126;  // Tilde
    
    private final Font font;
    
    /**
     * Filled once by initializeAtlas and only read afterwards. Characters outside 32–126, or ones
     * cut off when the atlas fills up, have no entry.
     */
    private final Map<Character, GlyphInfo> glyphMap = new ConcurrentHashMap<>();
    /**
     * Row-major RGB with alpha already premultiplied: 512*512*3 = 786432 bytes.
     */
    private byte[] atlasData;
    private int atlasTexture = -1;
    /**
     * Set only at the end of initializeAtlas. Until then renderText returns a blank canvas and
     * renderTextToDisplay does nothing.
     */
    private boolean atlasInitialized = false;
    
    // Text cache: text + size + position + color -> rendered buffer
    private final Map<String, CachedText> textCache = new HashMap<>();
    private static final int MAX_CACHE_SIZE = 1000;
    
    // Renderer registry
    private static final Map<String, DirectGPUFontRenderer> rendererCache = new ConcurrentHashMap<>();
    
    // Cached reflection field for ULTRA-FAST rendering (bypasses setPixel overhead)
    private static Field cachedBackBufferField = null;
    private static boolean fastPathEnabled = false;
    private static boolean diagnosticLogged = false;
    
    // Pre-computed lookup tables for instant alpha blending
    private static final byte[][] INTENSITY_TABLE_R = new byte[256][256]; // [color][intensity] -> result
    private static final byte[][] INTENSITY_TABLE_G = new byte[256][256];
    private static final byte[][] INTENSITY_TABLE_B = new byte[256][256];
    
    // Initialize fast path on class load
    static {
        try {
            cachedBackBufferField = com.norvavel.directgpu.DirectGPUDisplay.class.getDeclaredField("backBuffer");
            cachedBackBufferField.setAccessible(true);
            fastPathEnabled = true;
            DirectGPUMod.log("DirectGPUFontRenderer: ULTRA-FAST path enabled (cached reflection)");
            
            // Build intensity lookup tables for instant color blending
            DirectGPUMod.log("DirectGPUFontRenderer: Building intensity lookup tables...");
            for (int color = 0; color < 256; color++) {
                for (int intensity = 0; intensity < 256; intensity++) {
                    INTENSITY_TABLE_R[color][intensity] = (byte)((color * intensity) >> 8);
                    INTENSITY_TABLE_G[color][intensity] = (byte)((color * intensity) >> 8);
                    INTENSITY_TABLE_B[color][intensity] = (byte)((color * intensity) >> 8);
                }
            }
            DirectGPUMod.log("DirectGPUFontRenderer: Lookup tables ready!");
        } catch (Exception e) {
            DirectGPUMod.error("Failed to cache backBuffer field, using slow path: " + e.getMessage());
            fastPathEnabled = false;
        }
    }
    
    public DirectGPUFontRenderer(String fontName, int fontSize) {
        // Always uses the plain style. getRenderer is the route for bold or italic.
        this(new Font(fontName, Font.PLAIN, fontSize));
    }
    
    public DirectGPUFontRenderer(Font font) {
        this.font = font;
        initializeAtlas();
    }
    
    public DirectGPUFontRenderer(int fontSize) {
        this("Monospaced", fontSize);
    }
    
    /**
     * Generate font atlas with all printable ASCII characters.
     */
    private void initializeAtlas() {
        DirectGPUMod.log("Initializing font atlas for " + font.getFontName() + " size " + font.getSize());
        
        // Create temporary image for text rendering
        BufferedImage tempImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tempG = tempImg.createGraphics();
        tempG.setFont(font);
        FontMetrics fm = tempG.getFontMetrics();
        
        // Create atlas image
        BufferedImage atlasImg = new BufferedImage(ATLAS_WIDTH, ATLAS_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlasImg.createGraphics();
        
        // High quality anti-aliasing
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        // Glyphs are drawn white on a transparent background, so after premultiplying, every
        // colour channel equals the coverage.
        g.setColor(Color.WHITE);
        
        // Layout glyphs in atlas
        int x = 0;
        // y tracks the baseline, not the top of the row.
        int y = fm.getAscent();
        int rowHeight = fm.getHeight();
        
        for (int i = CHAR_START; i <= CHAR_END; i++) {
            char c = (char) i;
            String str = String.valueOf(c);
            int charWidth = fm.stringWidth(str);
            int charHeight = fm.getHeight();
            
            // Check if we need to wrap to next row
            if (x + charWidth > ATLAS_WIDTH) {
                x = 0;
                y += rowHeight;
                
                // Check if we're out of atlas space
                if (y + rowHeight > ATLAS_HEIGHT) {
                    DirectGPUMod.error("Font atlas too small! Some characters may not render.");
                    break;
                }
            }
            
            // Draw glyph
            g.drawString(str, x, y);
            
            // Store glyph info
            GlyphInfo info = new GlyphInfo(
                x, y - fm.getAscent(), charWidth, charHeight,
                (float) x / ATLAS_WIDTH,
                (float) (y - fm.getAscent()) / ATLAS_HEIGHT,
                (float) (x + charWidth) / ATLAS_WIDTH,
                (float) (y - fm.getAscent() + charHeight) / ATLAS_HEIGHT,
                charWidth
            );
            glyphMap.put(c, info);
            
            // The 2 px gap keeps neighbouring anti-aliased glyphs apart in the atlas. advanceX
            // does not include it, so drawn text is packed tighter than the atlas.
            x += charWidth + 2; // 2px spacing
        }
        
        g.dispose();
        tempG.dispose();
        
        // Convert to byte array (RGB)
        atlasData = new byte[ATLAS_WIDTH * ATLAS_HEIGHT * 3];
        for (int py = 0; py < ATLAS_HEIGHT; py++) {
            for (int px = 0; px < ATLAS_WIDTH; px++) {
                int rgb = atlasImg.getRGB(px, py);
                int idx = (py * ATLAS_WIDTH + px) * 3;
                int alpha = (rgb >> 24) & 0xFF;
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                
                // Pre-multiply alpha
                atlasData[idx] = (byte)((red * alpha) / 255);
                atlasData[idx + 1] = (byte)((green * alpha) / 255);
                atlasData[idx + 2] = (byte)((blue * alpha) / 255);
            }
        }
        
        atlasInitialized = true;
        DirectGPUMod.log("Font atlas initialized with " + glyphMap.size() + " glyphs");
    }
    
    /**
     * Render text to a byte array buffer (RGB format).
     * @param text Text to render
     * @param canvasWidth Target canvas width
     * @param canvasHeight Target canvas height
     * @param x Start X position
     * @param y Start Y position
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param wordWrap Enable word wrapping
     * @param maxWidth Max width for wrapping (0 = no wrap)
     * @return RGB byte array
     */
    public byte[] renderText(String text, int canvasWidth, int canvasHeight, 
                            int x, int y, int r, int g, int b, 
                            boolean wordWrap, int maxWidth) {
        if (!atlasInitialized || text == null || text.isEmpty()) {
            // The returned canvas is all zeros (black), sized canvasWidth*canvasHeight*3.
            return new byte[canvasWidth * canvasHeight * 3];
        }
        
        // Check cache
        String cacheKey = text + "|" + canvasWidth + "|" + canvasHeight + "|" + x + "|" + y + "|" + r + "|" + g + "|" + b + "|" + wordWrap + "|" + maxWidth;
        CachedText cached = textCache.get(cacheKey);
        if (cached != null && (System.currentTimeMillis() - cached.timestamp) < 1000) {
            // Hands out a copy so a caller writing into the result cannot alter the cached bytes.
            // Entries older than 1000 ms are rendered again and overwritten.
            return cached.data.clone();
        }
        
        // Create output buffer
        byte[] canvas = new byte[canvasWidth * canvasHeight * 3];
        
        int currentX = x;
        int currentY = y;
        // Without wordWrap, '\n' is not split: code 10 has no glyph, so it is drawn as '?'.
        String[] lines = wordWrap ? wrapText(text, maxWidth) : new String[]{text};
        
        for (String line : lines) {
            currentX = x;
            
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                GlyphInfo glyph = glyphMap.get(c);
                
                // A missing character is drawn as '?'. If '?' itself is missing, the character is
                // skipped without advancing.
                if (glyph == null) {
                    // Unknown char, use '?'
                    glyph = glyphMap.get('?');
                    if (glyph == null) continue;
                }
                
                // Copy glyph to canvas
                copyGlyph(canvas, canvasWidth, canvasHeight, currentX, currentY, glyph, r, g, b);
                
                currentX += glyph.advanceX;
            }
            
            // Lines step by getLineHeight. Drawing stops as soon as the next line would start at
            // or below the canvas bottom.
            currentY += getLineHeight();
            if (currentY >= canvasHeight) {
                break; // Canvas full
            }
        }
        
        // Cache result
        if (textCache.size() > MAX_CACHE_SIZE) {
            textCache.clear(); // Simple cache eviction
        }
        textCache.put(cacheKey, new CachedText(canvas.clone(), System.currentTimeMillis()));
        
        return canvas;
    }
    
    /**
     * Copy glyph from atlas to canvas with color tint.
     */
    private void copyGlyph(byte[] canvas, int canvasWidth, int canvasHeight, 
                          int destX, int destY, GlyphInfo glyph, int r, int g, int b) {
        for (int py = 0; py < glyph.height; py++) {
            int canvasY = destY + py;
            if (canvasY < 0 || canvasY >= canvasHeight) continue;
            
            for (int px = 0; px < glyph.width; px++) {
                int canvasX = destX + px;
                if (canvasX < 0 || canvasX >= canvasWidth) continue;
                
                // Sample from atlas
                int atlasX = glyph.x + px;
                int atlasY = glyph.y + py;
                int atlasIdx = (atlasY * ATLAS_WIDTH + atlasX) * 3;
                
                if (atlasIdx < 0 || atlasIdx + 2 >= atlasData.length) continue;
                
                // Get alpha from atlas (using R channel as alpha because we rendered white text)
                int intensity = atlasData[atlasIdx] & 0xFF;
                // Zero-coverage pixels are left alone, so a glyph's empty cell does not erase a
                // neighbour that overlaps it.
                if (intensity == 0) continue;
                
                // Blend with canvas
                int canvasIdx = (canvasY * canvasWidth + canvasX) * 3;
                
                // Alpha blend with color tint
                float alpha = intensity / 255.0f;
                canvas[canvasIdx] = (byte)(r * alpha);
                canvas[canvasIdx + 1] = (byte)(g * alpha);
                canvas[canvasIdx + 2] = (byte)(b * alpha);
            }
        }
    }
    
    /**
     * Render text directly into a display buffer.
     */
    public void renderTextToDisplay(byte[] displayBuffer, int displayWidth, int displayHeight,
                                   String text, int x, int y, int r, int g, int b) {
        if (!atlasInitialized || text == null || text.isEmpty()) {
            return;
        }
        
        int currentX = x;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c == '\n') {
                currentX = x;
                y += getLineHeight();
                continue;
            }
            
            GlyphInfo glyph = glyphMap.get(c);
            if (glyph == null) continue;
            
            for (int py = 0; py < glyph.height; py++) {
                int canvasY = y + py;
                // Later rows only go further down, so the first row past the bottom ends the
                // glyph. Rows above the top give a negative destIdx and are dropped by the check
                // below.
                if (canvasY >= displayHeight) break;
                
                for (int px = 0; px < glyph.width; px++) {
                    int canvasX = currentX + px;
                    if (canvasX >= displayWidth) break;
                    if (canvasX < 0) continue;
                    
                    // Sample alpha from atlas
                    int atlasX = glyph.x + px;
                    int atlasY = glyph.y + py;
                    int atlasIdx = (atlasY * ATLAS_WIDTH + atlasX) * 3;
                    
                    if (atlasIdx < 0 || atlasIdx + 2 >= atlasData.length) continue;
                    
                    int intensity = atlasData[atlasIdx] & 0xFF;
                    // Coverage of 10 or less is treated as transparent. This same cutoff is used
                    // in drawText and drawTextSlow.
                    if (intensity <= 10) continue; // Skip mostly transparent pixels
                    
                    // Direct write to display buffer (CANVAS ORDER: R, G, B)
                    int destIdx = (canvasY * displayWidth + canvasX) * 3;
                    
                    if (destIdx < 0 || destIdx + 2 >= displayBuffer.length) continue;
                    
                    // Fast alpha blend with color tint
                    float alpha = intensity / 255.0f;
                    displayBuffer[destIdx] = (byte)(r * alpha + (displayBuffer[destIdx] & 0xFF) * (1 - alpha));
                    displayBuffer[destIdx + 1] = (byte)(g * alpha + (displayBuffer[destIdx + 1] & 0xFF) * (1 - alpha));
                    displayBuffer[destIdx + 2] = (byte)(b * alpha + (displayBuffer[destIdx + 2] & 0xFF) * (1 - alpha));
                }
            }
            
            currentX += glyph.advanceX;
        }
    }
    
    /**
     * Measure text width in pixels.
     */
    public int getStringWidth(String text) {
        int width = 0;
        for (char c : text.toCharArray()) {
            GlyphInfo glyph = glyphMap.get(c);
            if (glyph != null) {
                width += glyph.advanceX;
            }
        }
        return width;
    }
    
    /**
     * Get line height in pixels.
     */
    public int getLineHeight() {
        // Use height of 'A' as reference
        GlyphInfo sample = glyphMap.get('A');
        return sample != null ? sample.height + 2 : 12;
    }
    
    /**
     * Word-wrap text to fit max width.
     */
    private String[] wrapText(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return new String[]{text};
        }
        
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            int width = getStringWidth(testLine);
            
            if (width <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                }
                currentLine = new StringBuilder(word);
            }
        }
        
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines.toArray(new String[0]);
    }
    
    /**
     * Get or create cached font renderer.
     */
    public static DirectGPUFontRenderer getRenderer(String fontName, int fontSize, String style) {
        String key = fontName + "|" + fontSize + "|" + style;
        return rendererCache.computeIfAbsent(key, k -> {
            int fontStyle = Font.PLAIN;
            if (style != null) {
                switch (style.toLowerCase()) {
                    case "bold": fontStyle = Font.BOLD; break;
                    case "italic": fontStyle = Font.ITALIC; break;
                    case "bold_italic": fontStyle = Font.BOLD | Font.ITALIC; break;
                }
            }
            
            Font f = new Font(fontName, fontStyle, fontSize);
            return new DirectGPUFontRenderer(f);
        });
    }
    
    /**
     * Render text API call - high level wrapper.
     * Uses cached reflection to write straight into the display back buffer.
     */
    public static Map<String, Object> drawText(com.norvavel.directgpu.DirectGPUDisplay display,
                                              String text, int x, int y, int r, int g, int b,
                                              String fontName, int fontSize, String style) {
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        // Runs before both the queueing path and the raster path.
        display.flushPending3D();
        
        // In this branch the text is only queued, and any exception from queueing is swallowed.
        // The width and height are still returned and the display is marked dirty.
        if (display.canSkipServerRasterizationForCommands()) {
            try {
                display.queueTextCommand(text, x, y, r, g, b, fontName, fontSize, style);
            } catch (Throwable t) {
                // Queue failures are ignored
            }
            
            Map<String, Object> result = new HashMap<>();
            result.put("width", renderer.getStringWidth(text));
            result.put("height", renderer.getLineHeight());
            display.setNeedsUpdate(true);
            return result;
        }
        
        // One-time diagnostic log
        if (!diagnosticLogged) {
            DirectGPUMod.log("DirectGPUFontRenderer.drawText called - fast path: " + fastPathEnabled);
            diagnosticLogged = true;
        }
        
        try {
            if (!fastPathEnabled || cachedBackBufferField == null) {
                // Fallback to slow path
                return drawTextSlow(display, text, x, y, r, g, b, fontName, fontSize, style);
            }
            
            // ULTRA-FAST path: Direct pixel access with INLINE blending
            byte[] backBuffer = (byte[]) cachedBackBufferField.get(display);
            int displayWidth = display.getPixelWidth();
            int displayHeight = display.getPixelHeight();
            int bufferLength = backBuffer.length;
            
            // Pre-compute ONCE (not per pixel!)
            byte rByte = (byte)r;
            byte gByte = (byte)g;
            byte bByte = (byte)b;
            int currentX = x;
            int currentY = y;
            int textLen = text.length();
            
            // Pre-extract cache values as local vars
            // NO bounds checking - assume valid pixel data
            byte[] atlasData = renderer.atlasData;
            Map<Character, GlyphInfo> glyphMap = renderer.glyphMap;
            
            // Pre-compute bounds for safe checking
            final int maxDisplayX = displayWidth - 1;
            final int maxDisplayY = displayHeight - 1;
            final int displayWidth3 = displayWidth * 3;
            
            for (int i = 0; i < textLen; i++) {
                char c = text.charAt(i);
                
                if (c == '\n') {
                    currentX = x;
                    currentY += renderer.getLineHeight();
                    if (currentY > maxDisplayY) break;
                    continue;
                }
                
                GlyphInfo glyph = glyphMap.get(c);
                if (glyph == null) {
                    // An unknown character still moves 8 px here, although getStringWidth counts
                    // it as 0.
                    currentX += 8;
                    continue;
                }
                
                // Early exit for glyphs past the right edge
                if (currentX > maxDisplayX) {
                    currentX += glyph.advanceX;
                    continue;
                }
                
                final int glyphHeight = glyph.height;
                final int glyphWidth = glyph.width;
                final int glyphX = glyph.x;
                final int glyphY = glyph.y;
                
                // PRE-CALCULATE visible region (no per-pixel bounds checking!)
                int startY = Math.max(0, -currentY);
                int endY = Math.min(glyphHeight, maxDisplayY - currentY + 1);
                int startX = Math.max(0, -currentX);
                int endX = Math.min(glyphWidth, maxDisplayX - currentX + 1);
                
                // Skip if nothing visible
                if (startY >= endY || startX >= endX) {
                    currentX += glyph.advanceX;
                    continue;
                }
                
                // INLINE blend for each pixel - minimize function call overhead
                for (int py = startY; py < endY; py++) {
                    final int destY = currentY + py;
                    final int atlasY = glyphY + py;
                    
                    // Pre-calculate row indices
                    final int destRowIdx = destY * displayWidth3 + currentX * 3;
                    final int atlasRowIdx = atlasY * ATLAS_WIDTH * 3 + glyphX * 3;
                    
                    for (int px = startX; px < endX; px++) {
                        final int atlasIdx = atlasRowIdx + (px * 3);
                        final int intensity = atlasData[atlasIdx] & 0xFF;
                        
                        if (intensity <= 10) continue; // Skip near-transparent
                        
                        final int destIdx = destRowIdx + (px * 3);
                        
                        // INLINE lookup table blend (no function call!)
                        // Direct FORMAT: atlas is RGB, display is RGB, so no swap needed
                        backBuffer[destIdx] = (byte) (INTENSITY_TABLE_R[r][intensity] + INTENSITY_TABLE_R[backBuffer[destIdx] & 0xFF][255 - intensity]);
                        backBuffer[destIdx + 1] = (byte) (INTENSITY_TABLE_G[g][intensity] + INTENSITY_TABLE_G[backBuffer[destIdx + 1] & 0xFF][255 - intensity]);
                        backBuffer[destIdx + 2] = (byte) (INTENSITY_TABLE_B[b][intensity] + INTENSITY_TABLE_B[backBuffer[destIdx + 2] & 0xFF][255 - intensity]);
                    }
                }
                
                currentX += glyph.advanceX;
                // Breaking here ends the whole call, including any lines after a later newline.
                if (currentX > maxDisplayX + 100) break; // Stop if way off-screen
            }
            
            // Sets the flag DirectGPUTextureCache.getTexture checks, so the next call re-uploads
            // the display pixels.
            display.setNeedsUpdate(true);
        } catch (Exception e) {
            // Fallback on any error
            DirectGPUMod.error("Ultra-fast text rendering failed, falling back: " + e.getMessage());
            return drawTextSlow(display, text, x, y, r, g, b, fontName, fontSize, style);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("width", renderer.getStringWidth(text));
        result.put("height", renderer.getLineHeight());
        
        return result;
    }
    
    /**
     * SLOW path fallback using setPixel.
     */
    private static Map<String, Object> drawTextSlow(com.norvavel.directgpu.DirectGPUDisplay display,
                                                  String text, int x, int y, int r, int g, int b,
                                                  String fontName, int fontSize, String style) {
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        int currentX = x;
        int currentY = y;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c == '\n') {
                currentX = x;
                currentY += renderer.getLineHeight();
                continue;
            }
            
            GlyphInfo glyph = renderer.glyphMap.get(c);
            if (glyph != null) {
                // Render glyph with color tint
                for (int py = 0; py < glyph.height; py++) {
                    for (int px = 0; px < glyph.width; px++) {
                        int atlasX = glyph.x + px;
                        int atlasY = glyph.y + py;
                        int atlasIdx = (atlasY * ATLAS_WIDTH + atlasX) * 3;
                        
                        if (atlasIdx < 0 || atlasIdx + 2 >= renderer.atlasData.length) continue;
                        
                        int intensity = renderer.atlasData[atlasIdx] & 0xFF;
                        if (intensity <= 10) continue;
                        
                        float alpha = intensity / 255.0f;
                        int pixelR = (int)(r * alpha);
                        int pixelG = (int)(g * alpha);
                        int pixelB = (int)(b * alpha);
                        
                        display.setPixel(currentX + px, currentY + py, pixelR, pixelG, pixelB);
                    }
                }
                
                currentX += glyph.advanceX;
            }
        }
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", renderer.getStringWidth(text));
        result.put("height", renderer.getLineHeight());
        
        return result;
    }
    
    /**
     * Measure text dimensions without rendering.
     */
    public static Map<String, Object> measureText(String text, String fontName, int fontSize, String style) {
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", renderer.getStringWidth(text));
        result.put("height", renderer.getLineHeight());
        
        return result;
    }
    
    /**
     * Draw text with background.
     */
    public static Map<String, Object> drawTextWithBg(com.norvavel.directgpu.DirectGPUDisplay display,
                                                     String text, int x, int y,
                                                     int fgR, int fgG, int fgB,
                                                     int bgR, int bgG, int bgB,
                                                     int padding, String fontName, int fontSize, String style) {
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        int textWidth = renderer.getStringWidth(text);
        int textHeight = renderer.getLineHeight();
        
        // Draw background using fillRect
        int bgX = Math.max(0, x - padding);
        int bgY = Math.max(0, y - padding);
        int bgWidth = x + textWidth + padding - bgX;
        int bgHeight = y + textHeight + padding - bgY;
        
        display.fillRect(bgX, bgY, bgWidth, bgHeight, bgR, bgG, bgB);
        
        // Draw text
        drawText(display, text, x, y, fgR, fgG, fgB, fontName, fontSize, style);
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", textWidth);
        result.put("height", textHeight);
        
        return result;
    }
    
    /**
     * Draw text with word wrapping.
     */
    public static Map<String, Object> drawTextWrapped(com.norvavel.directgpu.DirectGPUDisplay display,
                                                      String text, int x, int y, int maxWidth,
                                                      int r, int g, int b,
                                                      int lineSpacing, String fontName, int fontSize, String style) {
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        String[] lines = renderer.wrapText(text, maxWidth);
        
        int lineHeight = renderer.getLineHeight();
        int currentY = y;
        int maxLineWidth = 0;
        
        for (String line : lines) {
            drawText(display, line, x, currentY, r, g, b, fontName, fontSize, style);
            maxLineWidth = Math.max(maxLineWidth, renderer.getStringWidth(line));
            currentY += lineHeight + lineSpacing;
        }
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", maxLineWidth);
        result.put("height", currentY - y - lineSpacing);
        result.put("lines", lines.length);
        
        return result;
    }
    
    /**
     * Get list of available system fonts.
     */
    public static String[] getAvailableFonts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return ge.getAvailableFontFamilyNames();
    }
    
    /**
     * Clear font cache.
     */
    public static void clearCache() {
        rendererCache.clear();
        DirectGPUMod.log("Font renderer cache cleared");
    }
    
    /**
     * x and y are the top-left of the glyph cell in atlas pixels. advanceX is how far the pen
     * moves after drawing it.
     */
    private static class GlyphInfo {
        final int x, y, width, height;
        final float u1, v1, u2, v2; // Texture coordinates
        final int advanceX;
        
        GlyphInfo(int x, int y, int width, int height, float u1, float v1, float u2, float v2, int advanceX) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.u1 = u1;
            this.v1 = v1;
            this.u2 = u2;
            this.v2 = v2;
            this.advanceX = advanceX;
        }
    }
    
    /**
     * The timestamp is System.currentTimeMillis() at insert and is compared against a 1000 ms
     * freshness window.
     */
    private static class CachedText {
        final byte[] data;
        final long timestamp;
        
        CachedText(byte[] data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }
}
