// Stand-in for dan200.computercraft.core.terminal.Palette (CC:Tweaked): a terminal's 16 RGB colours.
package dan200.computercraft.core.terminal;

import dan200.computercraft.core.util.Colour;
import javax.annotation.Nullable;

public class Palette {
    public static final int PALETTE_SIZE = 16;
    public static final Palette DEFAULT = new Palette(true);

    private final boolean colour;
    private final double[][] colours = new double[PALETTE_SIZE][3];
    private final int[] byteColours = new int[PALETTE_SIZE];

    public Palette(boolean colour) {
        this.colour = colour;
        for (var i = 0; i < PALETTE_SIZE; i++) {
            var value = Colour.VALUES[i];
            setColour(i, value.getR(), value.getG(), value.getB());
        }
    }

    public void setColour(int i, double r, double g, double b) {
        if (i < 0 || i >= PALETTE_SIZE) return;
        colours[i][0] = r;
        colours[i][1] = g;
        colours[i][2] = b;
        if (colour) {
            byteColours[i] = packColour((int) (r * 0xFF), (int) (g * 0xFF), (int) (b * 0xFF));
        } else {
            var grey = (int) ((r + g + b) / 3 * 0xFF);
            byteColours[i] = packColour(grey, grey, grey);
        }
    }

    @Nullable
    public double[] getColour(int i) {
        return i >= 0 && i < PALETTE_SIZE ? colours[i] : null;
    }

    // ARGB, alpha always 0xFF.
    public int getRenderColours(int i) {
        return byteColours[i];
    }

    public static double[] decodeRGB8(int rgb) {
        return new double[]{
            ((rgb >> 16) & 0xFF) / 255.0f,
            ((rgb >> 8) & 0xFF) / 255.0f,
            (rgb & 0xFF) / 255.0f,
        };
    }

    private static int packColour(int r, int g, int b) {
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
