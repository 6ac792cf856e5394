/*
 * Builds a 512x512 atlas of the printable ASCII glyphs of one AWT font when constructed, stores it
 * as 3-byte-per-pixel premultiplied RGB, and records each character's atlas rectangle and advance
 * in glyphMap. Every drawing path walks the string, looks up each glyph, reads its coverage from
 * the atlas's first byte, and writes or alpha-blends the text colour into an RGB byte buffer. The
 * static entry points take renderers from a shared cache keyed by name, size and style. drawText
 * then either queues a text command on the display, blends straight into the display's back buffer
 * through a reflected field, or falls back to per-pixel setPixelAlpha calls. Width and height
 * results everywhere come from getStringWidth and getLineHeight.
 */
package com.norvavel.directgpu.render;

import com.norvavel.directgpu.DirectGPUDisplay;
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
 * Font renderer for DirectGPU.
 * Features:
 * - System font support (any Java font)
 * - Font caching for performance
 * - Anti-aliasing
 * - Text wrapping
 * - Multi-line support
 * - Background support
 */
public class DirectGPUFontRenderer {
    
    /**
     * Glyph rectangles and UVs are expressed against these sizes; glyphs that do not fit are never
     * added to glyphMap.
     */
    private static final int ATLAS_WIDTH = 512;
    private static final int ATLAS_HEIGHT = 512;
    /**
     * Inclusive range of 95 characters; any other char has no entry in glyphMap.
     */
    private static final int CHAR_START = 32;  // Space
    private static final int CHAR_END = 126;   // Tilde
    
    /**
     * Set once in the constructor; all metrics and atlas pixels come from this font.
     */
    private final Font font;
    /**
     * Filled only by initializeAtlas, so its contents never change after construction.
     */
    private final Map<Character, GlyphInfo> glyphMap = new ConcurrentHashMap<>();

    /**
     * Row-major, ATLAS_WIDTH*ATLAS_HEIGHT*3 bytes; pixel (px, py) starts at (py*ATLAS_WIDTH+px)*3,
     * the indexing every drawing method repeats.
     */
    private byte[] atlasData;
    private int atlasTexture = -1;
    /**
     * Set only after atlasData is fully written; renderText and renderTextToDisplay return early
     * while it is false.
     */
    private boolean atlasInitialized = false;
    
    // Text cache for performance
    private final Map<String, CachedText> textCache = new HashMap<>();
    /**
     * renderText clears the whole text cache once it holds more than this many entries, rather
     * than evicting single ones.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    
    // Font cache
    private static final Map<String, DirectGPUFontRenderer> rendererCache = new ConcurrentHashMap<>();
    
    /**
     * Create font renderer with system font
     */
    public DirectGPUFontRenderer(String fontName, int fontSize) {
        // Defaults the style to Font.PLAIN.
        this(fontName, fontSize, Font.PLAIN);
    }
    
    /**
     * Create font renderer with style
     */
    public DirectGPUFontRenderer(String fontName, int fontSize, int fontStyle) {
        // The atlas is built synchronously here, so each new renderer costs a full 512x512
        // rasterisation.
        this.font = new Font(fontName, fontStyle, fontSize);
        initializeAtlas();
    }
    
    /**
     * Create font renderer with default font
     */
    public DirectGPUFontRenderer(int fontSize) {
        // Uses the Java logical font family "Monospaced".
        this("Monospaced", fontSize);
    }
    
    /**
     * Initialize font atlas
     */
    private void initializeAtlas() {
        DirectGPUMod.log("Initializing font atlas for " + font.getFontName() + " size " + font.getSize());
        
        // Create temporary image to measure fonts
        BufferedImage tempImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1x1 image exists only to obtain FontMetrics for the same font; those metrics drive
        // all layout below, and its Graphics carries none of the atlas rendering hints.
        Graphics2D tempG = tempImg.createGraphics();
        tempG.setFont(font);
        FontMetrics fm = tempG.getFontMetrics();
        
        // Create atlas image
        BufferedImage atlasImg = new BufferedImage(ATLAS_WIDTH, ATLAS_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        // A new TYPE_INT_ARGB image starts fully transparent, so every pixel not touched by
        // drawString ends up as 0 in atlasData.
        Graphics2D g = atlasImg.createGraphics();
        
        // High quality rendering - enhanced anti-aliasing
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        g.setFont(font);
        // Drawing in white makes the premultiplied red, green and blue bytes all equal the glyph
        // coverage, which is why later code reads only the first byte.
        g.setColor(Color.WHITE);

        int x = 0;
        // y is the baseline for drawString; starting at the ascent puts the first row's top at
        // atlas y 0.
        int y = fm.getAscent();
        int rowHeight = fm.getHeight();
        
        // Render all printable ASCII characters
        for (int i = CHAR_START; i <= CHAR_END; i++) {
            char c = (char) i;
            String str = String.valueOf(c);
            
            int charWidth = fm.stringWidth(str);
            // Every glyph gets the same height, the font's full line height
            // (ascent+descent+leading), so all cells in a row line up.
            int charHeight = fm.getHeight();
            
            // Check if we fit on current row
            if (x + charWidth > ATLAS_WIDTH) {
                x = 0;
                y += rowHeight;
                
                // Check if we have space
                if (y + rowHeight > ATLAS_HEIGHT) {
                    DirectGPUMod.error("Font atlas too small! Some characters may not render.");
                    break;
                }
            }
            
            // Draw character
            g.drawString(str, x, y);
            
            // Store glyph info
            GlyphInfo info = new GlyphInfo(
                x, y - fm.getAscent(), 
                charWidth, charHeight,
                x / (float) ATLAS_WIDTH,
                (y - fm.getAscent()) / (float) ATLAS_HEIGHT,
                (x + charWidth) / (float) ATLAS_WIDTH,
                (y - fm.getAscent() + charHeight) / (float) ATLAS_HEIGHT,
                charWidth // Advance width
            );
            // Stores the cell's top-left (baseline minus ascent), size, normalised UVs, and an
            // advance equal to the measured width, so the 2-pixel padding added below only
            // separates cells in the atlas.
            glyphMap.put(c, info);
            
            // Move to next position
            x += charWidth + 2; // Add small padding
        }
        
        // Both Graphics contexts are released once all glyphs are drawn and measured.
        g.dispose();
        tempG.dispose();
        
        // Convert to RGB
        atlasData = new byte[ATLAS_WIDTH * ATLAS_HEIGHT * 3];
        
        // Converts ARGB to premultiplied RGB; a white pixel with alpha 128 becomes 255*128/255 =
        // 128 in each channel.
        for (int py = 0; py < ATLAS_HEIGHT; py++) {
            for (int px = 0; px < ATLAS_WIDTH; px++) {
                int rgb = atlasImg.getRGB(px, py);
                int idx = (py * ATLAS_WIDTH + px) * 3;
                
                // Font is white on transparent
                int alpha = (rgb >> 24) & 0xFF;
                // Only alpha matters for white glyphs, but all channels are premultiplied the same
                // way.
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                
                // Pre-multiply alpha
                atlasData[idx] = (byte) ((red * alpha / 255));
                atlasData[idx + 1] = (byte) ((green * alpha / 255));
                atlasData[idx + 2] = (byte) ((blue * alpha / 255));
            }
        }
        
        // Marked ready only after the conversion loop has filled atlasData.
        atlasInitialized = true;
        DirectGPUMod.log("Font atlas initialized with " + glyphMap.size() + " glyphs");
    }
    
    /** Coverage lookup tables; light text colours use a gamma-boosted curve. */
    private static final int[] COVERAGE_NORMAL = new int[256];
    /**
     * 0 and 255 map to themselves while partial coverage is raised, e.g. 128 becomes
     * round(255*(128/255)^0.72) = 155, thickening anti-aliased edges of light text.
     */
    private static final int[] COVERAGE_LIGHT = new int[256];

    static {
        // Both tables are filled in the static initialiser before any renderer can use them.
        for (int i = 0; i < 256; i++) {
            COVERAGE_NORMAL[i] = i;
            COVERAGE_LIGHT[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, 0.72));
        }
    }

    /**
     * Picks a table by integer luma with 0.299/0.587/0.114 weights: white gives 255 and takes the
     * light table, pure red gives 76 and takes the normal one; the threshold is 140.
     */
    private static int[] coverageTableFor(int r, int g, int b) {
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        return lum >= 140 ? COVERAGE_LIGHT : COVERAGE_NORMAL;
    }

    /**
     * Computes (d*(255-a) + src*a)/255 rounded to nearest without a division: for d=0, src=255,
     * a=128, t=32768 and (32768+128)>>8 = 128.
     */
    private static byte blend(byte dst, int src, int a) {
        int d = dst & 0xFF;
        // round-to-nearest /255
        int t = d * (255 - a) + src * a + 128;
        return (byte) ((t + (t >> 8)) >> 8);
    }

    /**
     * Full coverage writes the colour directly; src values are expected in 0..255 because only the
     * low byte of each is stored.
     */
    private static void blendPixel(byte[] buf, int idx, int r, int g, int b, int a) {
        if (a >= 255) {
            buf[idx] = (byte) r;
            buf[idx + 1] = (byte) g;
            buf[idx + 2] = (byte) b;
        } else {
            buf[idx] = blend(buf[idx], r, a);
            buf[idx + 1] = blend(buf[idx + 1], g, a);
            buf[idx + 2] = blend(buf[idx + 2], b, a);
        }
    }

    /**
     * Render text to a byte buffer
     */
    public byte[] renderText(String text, int canvasWidth, int canvasHeight,
                             int x, int y, int r, int g, int b,
                             boolean wordWrap, int maxWidth) {
        // Uninitialised, null or empty text yields an all-zero canvas of the requested size
        // instead of null.
        if (!atlasInitialized || text == null || text.isEmpty()) {
            return new byte[canvasWidth * canvasHeight * 3];
        }

        // The key joins every argument that affects the output, so any change in text, size,
        // position, colour or wrapping misses the cache.
        String cacheKey = text + "|" + canvasWidth + "|" + canvasHeight + "|" +
                          x + "|" + y + "|" + r + "|" + g + "|" + b + "|" +
                          wordWrap + "|" + maxWidth;
        CachedText cached = textCache.get(cacheKey);
        // A hit counts only within 1000 ms of being stored; a copy is returned so callers cannot
        // alter the cached bytes.
        if (cached != null && System.currentTimeMillis() - cached.timestamp < 1000) {
            return cached.data.clone();
        }

        // Glyph pixels are written into a zeroed canvas, not blended, so the background is black.
        byte[] canvas = new byte[canvasWidth * canvasHeight * 3];
        int currentX = x;
        int currentY = y;

        // Without wordWrap the text is one line and '\n' is not special; it has no glyph and falls
        // back to '?' below.
        String[] lines = wordWrap ? wrapText(text, maxWidth) : new String[] { text };
        for (String line : lines) {
            currentX = x;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                GlyphInfo glyph = glyphMap.get(c);
                if (glyph == null) {
                    // Characters outside the atlas draw as '?' and are dropped only if '?' itself
                    // is missing.
                    glyph = glyphMap.get('?');
                    if (glyph == null) continue;
                }

                copyGlyph(canvas, canvasWidth, canvasHeight, currentX, currentY, glyph, r, g, b);
                currentX += glyph.advanceX;
            }
            // Each line moves down by getLineHeight; drawing stops once the next line's top would
            // be at or below the canvas bottom.
            currentY += getLineHeight();
            if (currentY >= canvasHeight) break;
        }

        // Clearing happens before the put, so the map can reach MAX_CACHE_SIZE + 1 entries before
        // the next clear.
        if (textCache.size() > MAX_CACHE_SIZE) textCache.clear();
        // The cache keeps its own copy so the returned array can be modified freely.
        textCache.put(cacheKey, new CachedText(canvas.clone(), System.currentTimeMillis()));
        return canvas;
    }
    
    /**
     * Copy glyph from atlas to canvas
     */
    private void copyGlyph(byte[] canvas, int canvasWidth, int canvasHeight,
                          int destX, int destY, GlyphInfo glyph,
                          int r, int g, int b) {
        
        // Rows and columns outside the canvas are skipped per pixel, so glyphs partly off-canvas
        // are clipped rather than rejected.
        for (int py = 0; py < glyph.height; py++) {
            int canvasY = destY + py;
            if (canvasY < 0 || canvasY >= canvasHeight) continue;
            
            for (int px = 0; px < glyph.width; px++) {
                int canvasX = destX + px;
                if (canvasX < 0 || canvasX >= canvasWidth) continue;
                
                // Calculate atlas position
                int atlasX = glyph.x + px;
                int atlasY = glyph.y + py;
                int atlasIdx = (atlasY * ATLAS_WIDTH + atlasX) * 3;
                
                // Keeps reads inside the atlas even if a glyph rectangle runs past its edge.
                if (atlasIdx < 0 || atlasIdx + 2 >= atlasData.length) continue;
                
                // Get intensity from atlas (grayscale)
                int intensity = atlasData[atlasIdx] & 0xFF;
                // Zero-coverage pixels are skipped, so pixels already written by an overlapping
                // glyph survive.
                if (intensity <= 0) continue;
                
                // Calculate canvas position
                int canvasIdx = (canvasY * canvasWidth + canvasX) * 3;
                
                // Scale the colour by the glyph intensity
                float alpha = intensity / 255.0f;
                // Replaces the pixel with the colour scaled by coverage, e.g. r=200 at intensity
                // 128 gives (byte)(200*0.502) = 100.
                canvas[canvasIdx] = (byte) (r * alpha);
                canvas[canvasIdx + 1] = (byte) (g * alpha);
                canvas[canvasIdx + 2] = (byte) (b * alpha);
            }
        }
    }
    
    /**
     * Render text directly into a display buffer
     */
    public void renderTextToDisplay(byte[] displayBuffer, int displayWidth, int displayHeight,
                                   String text, int x, int y, int r, int g, int b) {
        // Uses the whole display as the clip rectangle.
        renderTextToDisplay(displayBuffer, displayWidth, displayHeight, text, x, y, r, g, b,
                            0, 0, displayWidth, displayHeight);
    }

    /** Alpha-blends text onto the buffer, clipped to the display and the given clip rect. */
    public void renderTextToDisplay(byte[] displayBuffer, int displayWidth, int displayHeight,
            String text, int x, int y, int r, int g, int b,
            int clipX0, int clipY0, int clipX1, int clipY1) {
        // The clip rectangle is half-open [clipX0, clipX1) x [clipY0, clipY1) and is first clamped
        // to the display; an empty result draws nothing.
        if (!atlasInitialized || text == null || text.isEmpty()) return;
        clipX0 = Math.max(0, clipX0);
        clipY0 = Math.max(0, clipY0);
        clipX1 = Math.min(displayWidth, clipX1);
        clipY1 = Math.min(displayHeight, clipY1);
        if (clipX0 >= clipX1 || clipY0 >= clipY1) return;

        // One coverage table is chosen per call from the text colour.
        int[] cov = coverageTableFor(r, g, b);
        int currentX = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline returns to the start x and moves down one line height; this method does no
            // wrapping.
            if (c == '\n') {
                currentX = x;
                y += getLineHeight();
                continue;
            }
            GlyphInfo glyph = glyphMap.get(c);
            // Unlike renderText there is no '?' fallback: unknown characters are skipped without
            // advancing x.
            if (glyph == null) continue;

            // Loops end at the clip's far edges and skip pixels before its near edges, so each
            // glyph is clipped per pixel.
            for (int py = 0; py < glyph.height && (y + py) < clipY1; py++) {
                if ((y + py) < clipY0) continue;
                for (int px = 0; px < glyph.width && (currentX + px) < clipX1; px++) {
                    if ((currentX + px) < clipX0) continue;
                    int atlasX = glyph.x + px;
                    int atlasY = glyph.y + py;
                    int atlasIdx = (atlasY * ATLAS_WIDTH + atlasX) * 3;
                    if (atlasIdx < 0 || atlasIdx + 2 >= atlasData.length) continue;
                    // Coverage from the atlas goes through the luminance-dependent table before
                    // blending.
                    int alpha = cov[atlasData[atlasIdx] & 0xFF];
                    if (alpha <= 0) continue;

                    int destX = currentX + px;
                    int destY = y + py;
                    int destIdx = (destY * displayWidth + destX) * 3;
                    // A further bound check against the buffer length, so an undersized buffer
                    // does not throw.
                    if (destIdx < 0 || destIdx + 2 >= displayBuffer.length) continue;
                    blendPixel(displayBuffer, destIdx, r, g, b, alpha);
                }
            }
            currentX += glyph.advanceX;
        }
    }
    
    /**
     * Measure text width
     */
    public int getStringWidth(String text) {
        // Sums advances of glyphs in the atlas only; '\n' and other unknown characters add 0, so
        // multi-line text measures as one joined line.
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
     * Get line height
     */
    public int getLineHeight() {
        // Get from a sample glyph
        GlyphInfo sample = glyphMap.get('A');
        // 'A' height plus 2, e.g. a 15-pixel glyph gives 17; 12 is used if 'A' is missing from the
        // atlas.
        return sample != null ? sample.height + 2 : 12;
    }
    
    /**
     * Wrap text to fit width
     */
    private String[] wrapText(String text, int maxWidth) {
        // A maxWidth of 0 or less turns wrapping off and keeps the text as one line.
        if (maxWidth <= 0) return new String[] { text };
        
        List<String> lines = new ArrayList<>();
        // Splits on single spaces; repeated spaces produce empty words that are joined back with a
        // space, and trailing empty words are dropped by split.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 
                ? word 
                : currentLine + " " + word;
            
            // Greedy fill: a word joins the line while the joined width fits, e.g. with 10-pixel
            // characters "aa bb" is 50 and fits maxWidth 50.
            if (getStringWidth(testLine) <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                // A word wider than maxWidth is put on its own line and never broken.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                }
                currentLine = new StringBuilder(word);
            }
        }
        
        // Flushes the last line; empty text therefore produces zero lines.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines.toArray(new String[0]);
    }
    
    /**
     * Get or create font renderer from cache
     */
    public static DirectGPUFontRenderer getRenderer(String fontName, int fontSize, String style) {
        // The style string is used as given in the key, so "Bold" and "bold" are separate entries
        // even though both give Font.BOLD; null or unknown styles give PLAIN.
        String key = fontName + "|" + fontSize + "|" + style;
        // computeIfAbsent builds the atlas only the first time a key is requested.
        return rendererCache.computeIfAbsent(key, k -> {
            int fontStyle = Font.PLAIN;
            if (style != null) {
                switch (style.toLowerCase()) {
                    case "bold": fontStyle = Font.BOLD; break;
                    case "italic": fontStyle = Font.ITALIC; break;
                    case "bold_italic": fontStyle = Font.BOLD | Font.ITALIC; break;
                }
            }
            return new DirectGPUFontRenderer(fontName, fontSize, fontStyle);
        });
    }
    
    /**
     * Draw text using DirectGPUDisplay
     */
    public static Map<String, Object> drawText(DirectGPUDisplay display, String text,
                                              int x, int y, int r, int g, int b,
                                              String fontName, int fontSize, String style) {

        // Fetched first because every path reports width and height from this renderer.
        final DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);

        display.flushPending3D();
        // In command mode text is only queued, failures of the queue call are swallowed, and the
        // measured size is still returned with the display marked for update.
        if (display.canSkipServerRasterizationForCommands()) {
            try {
                display.queueTextCommand(text, x, y, r, g, b, fontName, fontSize, style);
            } catch (Throwable ignored) {
            }
            Map<String, Object> result = new HashMap<>();
            result.put("width", renderer.getStringWidth(text));
            result.put("height", renderer.getLineHeight());
            display.setNeedsUpdate(true);
            return result;
        }

        // Logs the path choice only once, since diagnosticLogged is static.
        if (!diagnosticLogged) {
            DirectGPUMod.log("DirectGPUFontRenderer.drawText called - fast path: " + fastPathEnabled);
            diagnosticLogged = true;
        }

        try {
            // Without the reflected field the slow per-pixel path is used.
            if (!fastPathEnabled || cachedBackBufferField == null) {
                return drawTextSlow(display, text, x, y, r, g, b, fontName, fontSize, style);
            }

            // Treats the display's backBuffer as row-major RGB, 3 bytes per pixel, getPixelWidth
            // pixels per row.
            byte[] backBuffer = (byte[]) cachedBackBufferField.get(display);
            int displayWidth = display.getPixelWidth();
            int displayHeight = display.getPixelHeight();
            int bufferLength = backBuffer.length;
            int[] cov = coverageTableFor(r, g, b);
            int currentX = x;
            int currentY = y;
            int textLen = text.length();
            byte[] atlasData = renderer.atlasData;
            Map<Character, GlyphInfo> glyphMap = renderer.glyphMap;
            // Inclusive last pixel coordinates used for all clipping below.
            int maxDisplayX = displayWidth - 1;
            int maxDisplayY = displayHeight - 1;
            int displayWidth3 = displayWidth * 3;

            for (int i = 0; i < textLen; i++) {
                char c = text.charAt(i);

                // A newline resets x, moves down one line, and ends drawing once the line starts
                // below the display.
                if (c == '\n') {
                    currentX = x;
                    currentY += renderer.getLineHeight();
                    if (currentY > maxDisplayY) break;
                    continue;
                }

                GlyphInfo glyph = glyphMap.get(c);
                if (glyph == null) {
                    // Unknown character: skip a fixed gap
                    currentX += 8;
                    continue;
                }
                // A glyph starting right of the display is not drawn, but x still advances.
                if (currentX > maxDisplayX) {
                    currentX += glyph.advanceX;
                    continue;
                }

                int glyphHeight = glyph.height;
                int glyphWidth = glyph.width;
                int glyphX = glyph.x;
                int glyphY = glyph.y;

                // Visible part of the glyph within the display
                int startY = Math.max(0, -currentY);
                int endY = Math.min(glyphHeight, maxDisplayY - currentY + 1);
                int startX = Math.max(0, -currentX);
                int endX = Math.min(glyphWidth, maxDisplayX - currentX + 1);

                // Fully clipped glyphs only advance x.
                if (startY >= endY || startX >= endX) {
                    currentX += glyph.advanceX;
                    continue;
                }

                for (int py = startY; py < endY; py++) {
                    int destY = currentY + py;
                    int atlasY = glyphY + py;
                    // With negative currentX this index starts left of the row, but px begins at
                    // startX, so every written index stays inside the row.
                    int destRowIdx = destY * displayWidth3 + currentX * 3;
                    // Atlas indices here have no bounds check; they rely on glyph rectangles lying
                    // inside the atlas.
                    int atlasRowIdx = atlasY * ATLAS_WIDTH * 3 + glyphX * 3;
                    for (int px = startX; px < endX; px++) {
                        int atlasIdx = atlasRowIdx + px * 3;
                        int alpha = cov[atlasData[atlasIdx] & 0xFF];
                        if (alpha > 0) {
                            blendPixel(backBuffer, destRowIdx + px * 3, r, g, b, alpha);
                        }
                    }
                }

                currentX += glyph.advanceX;
                // Once x passes the right edge by more than 100 pixels the loop ends, so nothing
                // after that point, including later lines, is drawn.
                if (currentX > maxDisplayX + 100) break;
            }

            // Marks the display dirty only after the whole string has been processed.
            display.setNeedsUpdate(true);
        } catch (Exception e) {
            DirectGPUMod.error("Ultra-fast text rendering failed, falling back: " + e.getMessage());
            return drawTextSlow(display, text, x, y, r, g, b, fontName, fontSize, style);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("width", renderer.getStringWidth(text));
        result.put("height", renderer.getLineHeight());
        return result;
    }
    
    /**
     * Measure text dimensions
     */
    public static Map<String, Object> measureText(String text, String fontName, int fontSize, String style) {
        // Measurement only; it still creates and caches a renderer, atlas included, when none
        // exists.
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", renderer.getStringWidth(text));
        result.put("height", renderer.getLineHeight());
        
        return result;
    }
    
    /**
     * Draw text with background
     */
    public static Map<String, Object> drawTextWithBg(DirectGPUDisplay display, String text,
                                                    int x, int y, int fgR, int fgG, int fgB,
                                                    int bgR, int bgG, int bgB, int padding,
                                                    String fontName, int fontSize, String style) {
        
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        // Measure text
        int textWidth = renderer.getStringWidth(text);
        int textHeight = renderer.getLineHeight();
        
        // Draw background
        int bgX = Math.max(0, x - padding);
        // Left and top are clamped to 0 while width and height are measured from the clamped
        // origin, so the right edge stays at x+textWidth+padding: x=3, padding 5, width 40 gives
        // bgX 0 and bgWidth 48.
        int bgY = Math.max(0, y - padding);
        int bgWidth = x + textWidth + padding - bgX;
        int bgHeight = y + textHeight + padding - bgY;
        
        // The background is filled first so the text is blended over it.
        display.fillRect(bgX, bgY, bgWidth, bgHeight, bgR, bgG, bgB);
        
        // Draw text
        drawText(display, text, x, y, fgR, fgG, fgB, fontName, fontSize, style);
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", textWidth);
        result.put("height", textHeight);
        
        return result;
    }
    
    /**
     * Draw multi-line text
     */
    public static Map<String, Object> drawTextWrapped(DirectGPUDisplay display, String text,
                                                     int x, int y, int maxWidth,
                                                     int r, int g, int b, int lineSpacing,
                                                     String fontName, int fontSize, String style) {
        
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        // Each wrapped line is drawn by a separate drawText call at its own y.
        String[] lines = renderer.wrapText(text, maxWidth);
        int lineHeight = renderer.getLineHeight();
        int currentY = y;
        int maxLineWidth = 0;
        
        for (String line : lines) {
            drawText(display, line, x, currentY, r, g, b, fontName, fontSize, style);
            maxLineWidth = Math.max(maxLineWidth, renderer.getStringWidth(line));
            // Lines step by lineHeight plus lineSpacing.
            currentY += lineHeight + lineSpacing;
        }
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", maxLineWidth);
        // Drops the spacing after the last line: 3 lines of 17 with spacing 4 give 63 - 4 = 59;
        // with no lines the result is -lineSpacing.
        result.put("height", currentY - y - lineSpacing);
        result.put("lines", lines.length);
        
        return result;
    }
    
    /**
     * Get available system fonts
     */
    public static String[] getAvailableFonts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Returns family names, not individual face names.
        return ge.getAvailableFontFamilyNames();
    }
    
    /**
     * Clear font cache
     */
    public static void clearCache() {
        // Only drops the cache entries; renderers already held elsewhere keep working, and the
        // next getRenderer for a key rebuilds its atlas.
        rendererCache.clear();
        DirectGPUMod.log("Font renderer cache cleared");
    }
    
    /**
     * Glyph information
     */
    private static class GlyphInfo {
        /**
         * Top-left corner and size of the glyph cell in atlas pixels; height is always the font's
         * line height.
         */
        final int x, y, width, height;
        /**
         * Cell corners normalised to the atlas size, 0..1.
         */
        final float u1, v1, u2, v2;
        /**
         * Equal to the glyph's measured width.
         */
        final int advanceX;
        
        GlyphInfo(int x, int y, int width, int height, 
                 float u1, float v1, float u2, float v2, int advanceX) {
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
     * Cached text
     */
    private static class CachedText {
        /**
         * Holds its own copy of a rendered canvas; renderText returns clones of it.
         */
        final byte[] data;
        final long timestamp;
        
        CachedText(byte[] data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    /** 
     * Cached reflective access to the display's back buffer for the fast text path.
     */
    private static Field cachedBackBufferField = null;
    /**
     * Both flags are set in the static block below, which must stay after these declarations
     * because static initialisers run in source order and would otherwise reset the values.
     */
    private static boolean fastPathEnabled = false;
    private static boolean diagnosticLogged = false;
    
    static {
        try {
            // If DirectGPUDisplay has no field named backBuffer, or access cannot be granted, the
            // fast path stays off.
            cachedBackBufferField = DirectGPUDisplay.class.getDeclaredField("backBuffer");
            cachedBackBufferField.setAccessible(true);
            fastPathEnabled = true;
            DirectGPUMod.log("DirectGPUFontRenderer: ULTRA-FAST path enabled (cached reflection)");
        } catch (Exception e) {
            DirectGPUMod.error("Failed to cache backBuffer field, using slow path: " + e.getMessage());
            fastPathEnabled = false;
        }
    }
    
    /**
     * Draws through display.setPixelAlpha one pixel at a time, with no clipping of its own;
     * unknown characters are skipped without advancing x.
     */
    private static Map<String, Object> drawTextSlow(DirectGPUDisplay display, String text,
                                                    int x, int y, int r, int g, int b,
                                                    String fontName, int fontSize, String style) {
        DirectGPUFontRenderer renderer = getRenderer(fontName, fontSize, style);
        
        int[] cov = coverageTableFor(r, g, b);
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
            if (glyph == null) continue;
            
            // Render glyph pixels
            for (int py = 0; py < glyph.height; py++) {
                for (int px = 0; px < glyph.width; px++) {
                    // Get pixel from atlas
                    int atlasX = glyph.x + px;
                    int atlasY = glyph.y + py;
                    int atlasIdx = (atlasY * ATLAS_WIDTH + atlasX) * 3;
                    
                    // The same atlas bound check the other per-pixel paths use.
                    if (atlasIdx < 0 || atlasIdx + 2 >= renderer.atlasData.length) continue;
                    
                    int a = cov[renderer.atlasData[atlasIdx] & 0xFF];
                    if (a > 0) {
                        display.setPixelAlpha(currentX + px, currentY + py, r, g, b, a);
                    }
                }
            }
            
            currentX += glyph.advanceX;
        }
        
        Map<String, Object> result = new HashMap<>();
        result.put("width", renderer.getStringWidth(text));
        result.put("height", renderer.getLineHeight());
        return result;
    }
}
