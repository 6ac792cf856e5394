// Stand-in for dan200.computercraft.core.terminal.Terminal (CC:Tweaked): a text terminal with colours, cursor and palette.
package dan200.computercraft.core.terminal;

import dan200.computercraft.core.util.Colour;
import java.nio.ByteBuffer;
import javax.annotation.Nullable;

public class Terminal {
    protected static final String BASE_16 = "0123456789abcdef";

    protected final int width;
    protected final int height;
    protected final boolean colour;

    protected int cursorX = 0;
    protected int cursorY = 0;
    protected boolean cursorBlink = false;
    protected int cursorColour = 0;
    protected int cursorBackgroundColour = 15;

    protected TextBuffer[] text;
    protected TextBuffer[] textColour;
    protected TextBuffer[] backgroundColour;

    protected final Palette palette;

    @Nullable
    private final Runnable onChanged;

    public Terminal(int width, int height, boolean colour) {
        this(width, height, colour, null);
    }

    public Terminal(int width, int height, boolean colour, @Nullable Runnable changedCallback) {
        this.width = width;
        this.height = height;
        this.colour = colour;
        palette = new Palette(colour);
        onChanged = changedCallback;

        text = new TextBuffer[height];
        textColour = new TextBuffer[height];
        backgroundColour = new TextBuffer[height];
        for (var i = 0; i < height; i++) {
            text[i] = new TextBuffer(' ', width);
            textColour[i] = new TextBuffer(BASE_16.charAt(cursorColour), width);
            backgroundColour[i] = new TextBuffer(BASE_16.charAt(cursorBackgroundColour), width);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setCursorPos(int x, int y) {
        if (cursorX != x || cursorY != y) {
            cursorX = x;
            cursorY = y;
            setChanged();
        }
    }

    public void setCursorBlink(boolean blink) {
        if (cursorBlink != blink) {
            cursorBlink = blink;
            setChanged();
        }
    }

    public void setTextColour(int colour) {
        if (cursorColour != colour) {
            cursorColour = colour;
            setChanged();
        }
    }

    public void setBackgroundColour(int colour) {
        if (cursorBackgroundColour != colour) {
            cursorBackgroundColour = colour;
            setChanged();
        }
    }

    public int getCursorX() {
        return cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }

    public boolean getCursorBlink() {
        return cursorBlink;
    }

    public int getTextColour() {
        return cursorColour;
    }

    public int getBackgroundColour() {
        return cursorBackgroundColour;
    }

    public Palette getPalette() {
        return palette;
    }

    public synchronized void blit(ByteBuffer text, ByteBuffer textColour, ByteBuffer backgroundColour) {
        var x = cursorX;
        var y = cursorY;
        if (y >= 0 && y < height) {
            this.text[y].write(text, x);
            this.textColour[y].write(textColour, x);
            this.backgroundColour[y].write(backgroundColour, x);
            setChanged();
        }
    }

    // Writes at the cursor without moving it, as CC's terminal does.
    public synchronized void write(String text) {
        var x = cursorX;
        var y = cursorY;
        if (y >= 0 && y < height) {
            this.text[y].write(text, x);
            textColour[y].fill(BASE_16.charAt(cursorColour), x, x + text.length());
            backgroundColour[y].fill(BASE_16.charAt(cursorBackgroundColour), x, x + text.length());
            setChanged();
        }
    }

    public synchronized void scroll(int yDiff) {
        if (yDiff == 0) return;
        var newText = new TextBuffer[height];
        var newTextColour = new TextBuffer[height];
        var newBackgroundColour = new TextBuffer[height];
        for (var y = 0; y < height; y++) {
            var oldY = y + yDiff;
            if (oldY >= 0 && oldY < height) {
                newText[y] = text[oldY];
                newTextColour[y] = textColour[oldY];
                newBackgroundColour[y] = backgroundColour[oldY];
            } else {
                newText[y] = new TextBuffer(' ', width);
                newTextColour[y] = new TextBuffer(BASE_16.charAt(cursorColour), width);
                newBackgroundColour[y] = new TextBuffer(BASE_16.charAt(cursorBackgroundColour), width);
            }
        }
        text = newText;
        textColour = newTextColour;
        backgroundColour = newBackgroundColour;
        setChanged();
    }

    public synchronized void clear() {
        for (var y = 0; y < height; y++) {
            text[y].fill(' ');
            textColour[y].fill(BASE_16.charAt(cursorColour));
            backgroundColour[y].fill(BASE_16.charAt(cursorBackgroundColour));
        }
        setChanged();
    }

    public synchronized void clearLine() {
        var y = cursorY;
        if (y >= 0 && y < height) {
            text[y].fill(' ');
            textColour[y].fill(BASE_16.charAt(cursorColour));
            backgroundColour[y].fill(BASE_16.charAt(cursorBackgroundColour));
            setChanged();
        }
    }

    @Nullable
    public synchronized TextBuffer getLine(int y) {
        return y >= 0 && y < height ? text[y] : null;
    }

    public synchronized void setLine(int y, String text, String textColour, String backgroundColour) {
        this.text[y].write(text);
        this.textColour[y].write(textColour);
        this.backgroundColour[y].write(backgroundColour);
        setChanged();
    }

    @Nullable
    public synchronized TextBuffer getTextColourLine(int y) {
        return y >= 0 && y < height ? textColour[y] : null;
    }

    @Nullable
    public synchronized TextBuffer getBackgroundColourLine(int y) {
        return y >= 0 && y < height ? backgroundColour[y] : null;
    }

    public final void setChanged() {
        if (onChanged != null) onChanged.run();
    }

    // Decodes a blit colour character to a terminal colour index (0 = white ... 15 = black).
    public static int getColour(char c, Colour def) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return 15 - def.ordinal();
    }
}
