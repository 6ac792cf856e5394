/*
 * Rasterizes vector shapes onto a DirectGPUDisplay through its pixel methods: Bezier curves, a
 * subset of SVG path commands, rounded rectangles and stars. Every public entry point first checks
 * the display with validateDisplay, then converts its input to pixel coordinates. Curves and SVG
 * segments are broken into short straight chords. Each chord goes to a Wu-style line routine,
 * which plots pixels through plotAA with an alpha taken from their coverage of the ideal line.
 * Rounded corners use a midpoint circle walk or a per-pixel disc test, filled stars are outlined
 * and then flood-filled from the centre, and only drawSVGPath calls markDirty.
 */
package com.norvavel.directgpu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Vector graphics renderer for DirectGPU.
 * Supports SVG paths, Bezier curves, and anti-aliasing.
 */
public class DirectGPUVectorRenderer {
    
    /**
     * Validates display and throws descriptive error if not found.
     */
    private static void validateDisplay(DirectGPUDisplay display) throws Exception {
        // A non-null display passes with no further check; a null one raises an error that reports
        // the manager's display count.
        if (display == null) {
            Map<String, Object> stats = DirectGPUBlockScopedManager.getResourceStats();
            // The stats map must hold a Number under this key, since the value is cast before
            // intValue is read.
            int totalDisplays = ((Number) stats.get("totalDisplays")).intValue();
            throw new Exception("Display not found! Total displays: " + totalDisplays);
        }
    }

    /**
     * Draws a Bezier curve using multiple control points.
     * Supports both quadratic and cubic Bezier curves.
     *
     * @param display The display to draw on
     * @param controlPoints Flat list of control points [x0, y0, x1, y1, ...]
     * @param r Red
     * @param g Green
     * @param b Blue
     * @param segments Number of segments to approximate the curve
     */
    public static void drawBezierCurve(DirectGPUDisplay display, List<?> controlPoints, 
                                       int r, int g, int b, int segments) throws Exception {
        validateDisplay(display);
        
        // The flat list must hold an even count of at least four values, meaning two or more
        // points. For example, six values pass as three points, while five fail before any value
        // is read.
        if (controlPoints.size() < 4 || controlPoints.size() % 2 != 0) {
            throw new Exception("Bezier curve requires pairs of control points (at least 4 values)");
        }
        
        // Convert control points to point pairs
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < controlPoints.size(); i += 2) {
            // Entries are cast to Number, so a non-numeric entry raises ClassCastException rather
            // than the descriptive exception above.
            double x = ((Number) controlPoints.get(i)).doubleValue();
            double y = ((Number) controlPoints.get(i + 1)).doubleValue();
            points.add(new double[]{x, y});
        }
        
        // Dispatch is by point count: four go to the cubic, three to the quadratic, and two or
        // five or more go to the multi-segment chain.
        if (points.size() == 4) {
            // Cubic Bezier [p0, p1, p2, p3]
            drawCubicBezier(display, points, r, g, b, segments);
        } else if (points.size() == 3) {
            // Quadratic Bezier [p0, p1, p2]
            drawQuadraticBezier(display, points, r, g, b, segments);
        } else {
            // Multiple segment Bezier
            drawMultiSegmentBezier(display, points, r, g, b, segments);
        }
    }
    
    /**
     * Draws a cubic Bezier curve (4 control points).
     */
    private static void drawCubicBezier(DirectGPUDisplay display, List<double[]> points, 
                                        int r, int g, int b, int segments) {
        double[] p0 = points.get(0);
        double[] p1 = points.get(1);
        double[] p2 = points.get(2);
        double[] p3 = points.get(3);
        
        // The walk starts at p0, and t runs from 1/segments up to exactly 1. So `segments` chords
        // are drawn, and the last ends on p3.
        double prevX = p0[0];
        double prevY = p0[1];
        
        // If segments is zero or negative the loop never runs and nothing is drawn; with segments
        // 2, t takes 0.5 and then 1.0.
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            double t2 = t * t;
            double t3 = t2 * t;
            double mt = 1 - t;
            double mt2 = mt * mt;
            double mt3 = mt2 * mt;
            
            // These are Bernstein weights. At t = 0.5 they are 1/8, 3/8, 3/8 and 1/8, so the
            // control points (0,0), (0,8), (8,8), (8,0) give the point x = 4, y = 6.
            double x = mt3 * p0[0] + 3 * mt2 * t * p1[0] + 3 * mt * t2 * p2[0] + t3 * p3[0];
            double y = mt3 * p0[1] + 3 * mt2 * t * p1[1] + 3 * mt * t2 * p2[1] + t3 * p3[1];
            
            // The int casts truncate the endpoints to pixel positions, while prevX and prevY keep
            // the unrounded doubles, so truncation does not build up from chord to chord.
            drawAntiAliasedLine(display, (int)prevX, (int)prevY, (int)x, (int)y, r, g, b);
            prevX = x;
            prevY = y;
        }
    }
    
    /**
     * Draws a quadratic Bezier curve (3 control points).
     */
    private static void drawQuadraticBezier(DirectGPUDisplay display, List<double[]> points, 
                                            int r, int g, int b, int segments) {
        double[] p0 = points.get(0);
        double[] p1 = points.get(1);
        double[] p2 = points.get(2);
        
        double prevX = p0[0];
        double prevY = p0[1];
        
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            double mt = 1 - t;
            
            // The weights here are (1-t)², 2t(1-t) and t². At t = 0.5 they are 1/4, 1/2 and 1/4,
            // so (0,0), (4,8), (8,0) give (4,4).
            double x = mt * mt * p0[0] + 2 * mt * t * p1[0] + t * t * p2[0];
            double y = mt * mt * p0[1] + 2 * mt * t * p1[1] + t * t * p2[1];
            
            drawAntiAliasedLine(display, (int)prevX, (int)prevY, (int)x, (int)y, r, g, b);
            prevX = x;
            prevY = y;
        }
    }
    
    /**
     * Draws a multi-segment Bezier curve as a chain of quadratic segments;
     * a last lone point is joined by a straight segment.
     */
    private static void drawMultiSegmentBezier(DirectGPUDisplay display, List<double[]> points, 
                                               int r, int g, int b, int segments) {
        // Points are taken in overlapping steps of two, so each piece ends where the next begins.
        // When the count is even, the index i+2 is clamped and the last point is repeated. Five
        // points give pieces (0,1,2) and (2,3,4); six give (0,1,2), (2,3,4) and (4,5,5). Two
        // points give the single piece (0,1,1), a straight chord.
        for (int i = 0; i < points.size() - 1; i += 2) {
            List<double[]> segment = Arrays.asList(
                points.get(i),
                points.get(i + 1),
                points.get(Math.min(i + 2, points.size() - 1))
            );
            // Integer division halves the chord count per piece, so a segments value of 1 gives
            // zero chords and nothing is drawn.
            drawQuadraticBezier(display, segment, r, g, b, segments / 2);
        }
    }

    /**
     * Draws an anti-aliased line using Wu's algorithm.
     */
    private static void drawAntiAliasedLine(DirectGPUDisplay display, int x0, int y0, int x1, int y1,
                                            int r, int g, int b) {
        // A steep line swaps x and y so the loop steps along the axis of greater change, one pixel
        // per column; plotAA swaps them back.
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        
        if (steep) {
            int temp = x0; x0 = y0; y0 = temp;
            temp = x1; x1 = y1; y1 = temp;
        }
        
        // The endpoints are ordered so that x grows from x0 to x1 and the loop can run forward.
        if (x0 > x1) {
            int temp = x0; x0 = x1; x1 = temp;
            temp = y0; y0 = y1; y1 = temp;
        }
        
        int dx = x1 - x0;
        int dy = y1 - y0;
        // dx can be zero only when both endpoints coincide, because a non-steep line with dx 0
        // also has dy 0. Gradient 1.0 avoids dividing by zero, and then only the endpoint plots
        // run.
        double gradient = dx == 0 ? 1.0 : (double) dy / dx;
        
        int xend = x0;
        // The endpoints are integers, so yend equals y0 with no fractional part. The whole
        // endpoint weight lands on ypxl1, and ypxl1 + 1 gets alpha 0.
        double yend = y0 + gradient * (xend - x0);
        // For an integer x0, x0 + 0.5 has fractional part 0.5, so xgap is 0.5 here and at the far
        // end. Each endpoint pixel is therefore plotted at half coverage, alpha 127.
        double xgap = 1.0 - ((x0 + 0.5) - Math.floor(x0 + 0.5));
        int xpxl1 = xend;
        int ypxl1 = (int) Math.floor(yend);
        
        plotAA(display, steep, xpxl1, ypxl1, (1.0 - (yend - Math.floor(yend))) * xgap, r, g, b);
        plotAA(display, steep, xpxl1, ypxl1 + 1, (yend - Math.floor(yend)) * xgap, r, g, b);
        
        // intery is the ideal y at column x0 + 1, the first interior column, and gains one
        // gradient step per column after that.
        double intery = yend + gradient;
        
        xend = x1;
        yend = y1 + gradient * (xend - x1);
        xgap = (x1 + 0.5) - Math.floor(x1 + 0.5);
        int xpxl2 = xend;
        int ypxl2 = (int) Math.floor(yend);
        
        plotAA(display, steep, xpxl2, ypxl2, (1.0 - (yend - Math.floor(yend))) * xgap, r, g, b);
        plotAA(display, steep, xpxl2, ypxl2 + 1, (yend - Math.floor(yend)) * xgap, r, g, b);
        
        // The interior columns exclude both endpoints, which were plotted above. Each column
        // splits full coverage between floor(intery) and the pixel below it. From (0,0) to (4,1)
        // the gradient is 0.25, so column 1 gives (1,0) 0.75 and (1,1) 0.25.
        for (int x = xpxl1 + 1; x < xpxl2; x++) {
            int y = (int) Math.floor(intery);
            double fpart = intery - y;
            plotAA(display, steep, x, y, 1.0 - fpart, r, g, b);
            plotAA(display, steep, x, y + 1, fpart, r, g, b);
            intery += gradient;
        }
    }
    
    /**
     * Plots an anti-aliased pixel.
     */
    private static void plotAA(DirectGPUDisplay display, boolean steep, int x, int y, 
                               double alpha, int r, int g, int b) {
        // This undoes the steep swap made in drawAntiAliasedLine, so the pixel lands in screen
        // orientation.
        if (steep) {
            int temp = x; x = y; y = temp;
        }
        // Coverage from 0 to 1 maps to 0 to 255 by truncation, so 0.75 becomes 191.
        int a = (int)(alpha * 255);
        display.setPixelAlpha(x, y, r, g, b, a);
    }

    /**
     * Draws an SVG path string.
     * Supports M (moveto), L (lineto), H (horizontal lineto), V (vertical lineto),
     * C (cubic Bezier), Z (close).
     *
     * @param display The display to draw on
     * @param pathData SVG path data string
     * @param x X offset
     * @param y Y offset
     * @param scale Scale factor
     * @param r Red
     * @param g Green
     * @param b Blue
     */
    public static void drawSVGPath(DirectGPUDisplay display, String pathData, int x, int y, 
                                   double scale, int r, int g, int b) throws Exception {
        validateDisplay(display);
        
        // The lookahead split cuts before each command letter without consuming it, so "M0 0L10 0"
        // becomes "M0 0" and "L10 0".
        pathData = pathData.trim();
        // The pen position and subpath start carry across commands and begin at 0,0. A path that
        // opens with L or H therefore draws from the display origin, not from the offset.
        double currentX = 0, currentY = 0;
        double startX = 0, startY = 0;
        
        String[] commands = pathData.split("(?=[MmLlHhVvCcSsQqTtAaZz])");
        
        for (String cmd : commands) {
            if (cmd.trim().isEmpty()) continue;
            
            char command = cmd.charAt(0);
            // Parameters split on commas or whitespace, and each command reads only the first
            // values it needs, so extra pairs after M or L are ignored. Too few values raise
            // ArrayIndexOutOfBoundsException, and text that is not a number raises
            // NumberFormatException.
            String[] coords = cmd.substring(1).trim().split("[,\\s]+");
            
            // Only uppercase M, L, H, V and C, plus Z in either case, match a case. Any other
            // letter, including lowercase relative commands and S, Q, T or A, is split off but
            // skipped, and the pen stays where it was.
            switch (command) {
                case 'M': // MoveTo
                    // Each coordinate is scaled first and then offset; with scale 2 and x offset
                    // 10, a path x of 5 becomes 20.
                    currentX = Double.parseDouble(coords[0]) * scale + x;
                    currentY = Double.parseDouble(coords[1]) * scale + y;
                    // M records the subpath start that Z later draws back to.
                    startX = currentX;
                    startY = currentY;
                    break;
                    
                case 'L': // LineTo
                    double newX = Double.parseDouble(coords[0]) * scale + x;
                    double newY = Double.parseDouble(coords[1]) * scale + y;
                    drawAntiAliasedLine(display, (int)currentX, (int)currentY, (int)newX, (int)newY, r, g, b);
                    currentX = newX;
                    currentY = newY;
                    break;
                    
                case 'H': // Horizontal LineTo
                    newX = Double.parseDouble(coords[0]) * scale + x;
                    // H keeps currentY and reads only an x value, and V likewise keeps currentX.
                    drawAntiAliasedLine(display, (int)currentX, (int)currentY, (int)newX, (int)currentY, r, g, b);
                    currentX = newX;
                    break;
                    
                case 'V': // Vertical LineTo
                    newY = Double.parseDouble(coords[0]) * scale + y;
                    drawAntiAliasedLine(display, (int)currentX, (int)currentY, (int)currentX, (int)newY, r, g, b);
                    currentY = newY;
                    break;
                    
                case 'C': // Cubic Bezier
                    // With fewer than six values, C draws nothing and leaves the pen unchanged.
                    if (coords.length >= 6) {
                        // The first control point is the current pen position, which is already
                        // scaled and offset; only the three given points are transformed here.
                        List<double[]> points = Arrays.asList(
                            new double[]{currentX, currentY},
                            new double[]{Double.parseDouble(coords[0]) * scale + x, 
                                        Double.parseDouble(coords[1]) * scale + y},
                            new double[]{Double.parseDouble(coords[2]) * scale + x, 
                                        Double.parseDouble(coords[3]) * scale + y},
                            new double[]{Double.parseDouble(coords[4]) * scale + x, 
                                        Double.parseDouble(coords[5]) * scale + y}
                        );
                        // Every SVG cubic is flattened into a fixed 20 chords, whatever its size.
                        drawCubicBezier(display, points, r, g, b, 20);
                        currentX = points.get(3)[0];
                        currentY = points.get(3)[1];
                    }
                    break;
                    
                case 'Z':
                case 'z': // Close path
                    drawAntiAliasedLine(display, (int)currentX, (int)currentY, (int)startX, (int)startY, r, g, b);
                    currentX = startX;
                    currentY = startY;
                    break;
            }
        }
        
        // The display is marked dirty once, after all commands have been drawn.
        display.markDirty();
    }

    /**
     * Draws a rounded rectangle.
     */
    public static void drawRoundedRect(DirectGPUDisplay display, int x, int y, int w, int h, 
                                       int radius, int r, int g, int b, boolean filled) throws Exception {
        validateDisplay(display);
        
        // Three rectangles form a plus shape that covers all but the four radius-sized corner
        // squares, which the quarter discs then fill. With x 0, w 20 and radius 4, the centre
        // strip is 12 wide starting at x 4, and the side strips start at x 0 and x 16.
        if (filled) {
            // Fill center rectangle
            display.fillRect(x + radius, y, w - 2 * radius, h, r, g, b);
            display.fillRect(x, y + radius, radius, h - 2 * radius, r, g, b);
            display.fillRect(x + w - radius, y + radius, radius, h - 2 * radius, r, g, b);
            
            // Fill corners with circles
            fillQuarterCircle(display, x + radius, y + radius, radius, r, g, b, 2);
            // Right and bottom corner centres sit one pixel further in, so a disc reaches the last
            // column or row. With x 0, w 20 and radius 4 the centre is 15, and the disc ends on
            // column 19. Quadrant 1 is upper right, 2 upper left, 3 lower left and 4 lower right,
            // with y growing downward.
            fillQuarterCircle(display, x + w - radius - 1, y + radius, radius, r, g, b, 1);
            fillQuarterCircle(display, x + radius, y + h - radius - 1, radius, r, g, b, 3);
            fillQuarterCircle(display, x + w - radius - 1, y + h - radius - 1, radius, r, g, b, 4);
        } else {
            // Draw outline
            display.drawLine(x + radius, y, x + w - radius, y, r, g, b);
            display.drawLine(x + radius, y + h - 1, x + w - radius, y + h - 1, r, g, b);
            display.drawLine(x, y + radius, x, y + h - radius, r, g, b);
            display.drawLine(x + w - 1, y + radius, x + w - 1, y + h - radius, r, g, b);
            
            // Draw corner arcs
            drawQuarterCircle(display, x + radius, y + radius, radius, r, g, b, 2);
            drawQuarterCircle(display, x + w - radius - 1, y + radius, radius, r, g, b, 1);
            drawQuarterCircle(display, x + radius, y + h - radius - 1, radius, r, g, b, 3);
            drawQuarterCircle(display, x + w - radius - 1, y + h - radius - 1, radius, r, g, b, 4);
        }
    }
    
    /**
     * Draws a quarter circle arc.
     */
    private static void drawQuarterCircle(DirectGPUDisplay display, int cx, int cy, int radius, 
                                          int r, int g, int b, int quadrant) {
        // This is a midpoint circle walk. It starts at the top point (0, radius) and covers one
        // octant until x passes y, with d as the decision value starting at 3 - 2r.
        int x = 0;
        int y = radius;
        int d = 3 - 2 * radius;
        
        while (x <= y) {
            // plotQuadrant mirrors each octant point across the diagonal, so one walk fills a
            // whole quarter arc.
            plotQuadrant(display, cx, cy, x, y, r, g, b, quadrant);
            
            // A negative d keeps y; otherwise y steps down by one. For radius 3 the plotted points
            // are (0,3), (1,3) and (2,2), and the loop ends at x 3, y 1.
            if (d < 0) {
                d = d + 4 * x + 6;
            } else {
                d = d + 4 * (x - y) + 10;
                y--;
            }
            x++;
        }
    }
    
    /**
     * Fills a quarter circle.
     */
    private static void fillQuarterCircle(DirectGPUDisplay display, int cx, int cy, int radius, 
                                          int r, int g, int b, int quadrant) {
        // The scan covers the disc's whole bounding square, (2r+1)² tests per corner, and keeps
        // points with x² + y² ≤ r² whose signs match the quadrant. Points on an axis satisfy two
        // quadrants, so neighbouring fills overlap there.
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                if (x*x + y*y <= radius*radius) {
                    int px = cx + x;
                    int py = cy + y;
                    
                    boolean inQuadrant = false;
                    switch (quadrant) {
                        case 1: inQuadrant = x >= 0 && y <= 0; break;
                        case 2: inQuadrant = x <= 0 && y <= 0; break;
                        case 3: inQuadrant = x <= 0 && y >= 0; break;
                        case 4: inQuadrant = x >= 0 && y >= 0; break;
                    }
                    
                    if (inQuadrant) {
                        display.setPixel(px, py, r, g, b);
                    }
                }
            }
        }
    }
    
    /**
     * Plots the octant point (x, y) and its mirror (y, x) with signs chosen by quadrant; quadrant
     * values outside 1 to 4 plot nothing.
     */
    private static void plotQuadrant(DirectGPUDisplay display, int cx, int cy, int x, int y, 
                                     int r, int g, int b, int quadrant) {
        switch (quadrant) {
            case 1:
                display.setPixel(cx + x, cy - y, r, g, b);
                display.setPixel(cx + y, cy - x, r, g, b);
                break;
            case 2:
                display.setPixel(cx - x, cy - y, r, g, b);
                display.setPixel(cx - y, cy - x, r, g, b);
                break;
            case 3:
                display.setPixel(cx - x, cy + y, r, g, b);
                display.setPixel(cx - y, cy + x, r, g, b);
                break;
            case 4:
                display.setPixel(cx + x, cy + y, r, g, b);
                display.setPixel(cx + y, cy + x, r, g, b);
                break;
        }
    }

    /**
     * Draws a star shape.
     */
    public static void drawStar(DirectGPUDisplay display, int cx, int cy, int points, 
                                int outerRadius, int innerRadius, int r, int g, int b, boolean filled) throws Exception {
        validateDisplay(display);
        
        List<int[]> vertices = new ArrayList<>();
        // The star has 2 × points vertices that alternate between the outer and inner radius, each
        // π/points apart. For 5 points there are 10 vertices spaced 36° apart.
        double angleStep = Math.PI / points;
        
        for (int i = 0; i < points * 2; i++) {
            // Subtracting π/2 puts vertex 0 straight above the centre, since screen y grows
            // downward.
            double angle = i * angleStep - Math.PI / 2;
            int radius = (i % 2 == 0) ? outerRadius : innerRadius;
            // The int casts truncate each offset toward zero before it is added to the centre.
            int x = cx + (int)(Math.cos(angle) * radius);
            int y = cy + (int)(Math.sin(angle) * radius);
            vertices.add(new int[]{x, y});
        }
        
        if (filled) {
            // Draw the outline as the fill boundary
            for (int i = 0; i < vertices.size(); i++) {
                int[] p1 = vertices.get(i);
                // The modulo wraps the last vertex back to vertex 0 and closes the outline.
                int[] p2 = vertices.get((i + 1) % vertices.size());
                display.drawLine(p1[0], p1[1], p2[0], p2[1], r, g, b);
            }
            
            // Fill from center
            floodFill(display, cx, cy, r, g, b);
        } else {
            for (int i = 0; i < vertices.size(); i++) {
                int[] p1 = vertices.get(i);
                int[] p2 = vertices.get((i + 1) % vertices.size());
                drawAntiAliasedLine(display, p1[0], p1[1], p2[0], p2[1], r, g, b);
            }
        }
    }
    
    /**
     * Simple flood fill algorithm.
     */
    private static void floodFill(DirectGPUDisplay display, int x, int y, int r, int g, int b) {
        // The seed colour is the target; if it already equals the fill colour, there is nothing to
        // repaint and the method returns.
        int[] targetColor = display.getPixel(x, y);
        if (targetColor[0] == r && targetColor[1] == g && targetColor[2] == b) return;
        
        // This is a breadth-first fill over four-connected neighbours. Keys of the form "x,y"
        // ensure each coordinate is examined once, even when it is queued from several neighbours.
        Queue<int[]> queue = new LinkedList<>();
        queue.add(new int[]{x, y});
        
        Set<String> visited = new HashSet<>();
        
        // Work stops once 10000 distinct coordinates have been visited, so a region larger than
        // that is filled only up to the cap.
        while (!queue.isEmpty() && visited.size() < 10000) {
            int[] point = queue.poll();
            int px = point[0];
            int py = point[1];
            
            String key = px + "," + py;
            if (visited.contains(key)) continue;
            visited.add(key);
            
            // The bounds check comes after marking a coordinate visited, so off-screen neighbours
            // still count toward the 10000 cap.
            if (px < 0 || px >= display.getPixelWidth() || py < 0 || py >= display.getPixelHeight()) continue;
            
            int[] currentColor = display.getPixel(px, py);
            // Only the three colour channels are compared; any other value returned by getPixel is
            // ignored.
            if (currentColor[0] != targetColor[0] || currentColor[1] != targetColor[1] || currentColor[2] != targetColor[2]) {
                continue;
            }
            
            // Repainting before queueing the neighbours means a later visit to this pixel finds
            // the new colour, which no longer matches the target.
            display.setPixel(px, py, r, g, b);
            
            queue.add(new int[]{px + 1, py});
            queue.add(new int[]{px - 1, py});
            queue.add(new int[]{px, py + 1});
            queue.add(new int[]{px, py - 1});
        }
    }
}
