// Stand-in for dan200.computercraft.core.terminal.TextBuffer (CC:Tweaked): one mutable line of a terminal.
package dan200.computercraft.core.terminal;

import java.nio.ByteBuffer;

public final class TextBuffer implements CharSequence {
    private final char[] text;

    public TextBuffer(char c, int length) {
        text = new char[length];
        fill(c);
    }

    public TextBuffer(String text) {
        this.text = text.toCharArray();
    }

    @Override
    public int length() {
        return text.length;
    }

    @Override
    public char charAt(int i) {
        return text[i];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new String(text, start, end - start);
    }

    public void write(String text) {
        write(text, 0);
    }

    public void write(String text, int start) {
        var pos = start;
        start = Math.max(start, 0);
        var end = Math.min(pos + text.length(), this.text.length);
        for (var i = start; i < end; i++) this.text[i] = text.charAt(i - pos);
    }

    public void write(ByteBuffer text, int start) {
        var pos = start;
        var bufferPos = text.position();
        start = Math.max(start, 0);
        var end = Math.min(pos + text.remaining(), this.text.length);
        for (var i = start; i < end; i++) this.text[i] = (char) (text.get(bufferPos + i - pos) & 0xFF);
    }

    public void fill(char c) {
        fill(c, 0, text.length);
    }

    public void fill(char c, int start, int end) {
        start = Math.max(start, 0);
        end = Math.min(end, text.length);
        for (var i = start; i < end; i++) text[i] = c;
    }

    @Override
    public String toString() {
        return new String(text);
    }
}
