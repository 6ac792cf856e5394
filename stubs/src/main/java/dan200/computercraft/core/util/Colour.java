// Stand-in for dan200.computercraft.core.util.Colour (CC:Tweaked): the 16 default colours, indexed as palette slots.
package dan200.computercraft.core.util;

public enum Colour {
    BLACK(0x111111),
    RED(0xcc4c4c),
    GREEN(0x57A64E),
    BROWN(0x7f664c),
    BLUE(0x3366cc),
    PURPLE(0xb266e5),
    CYAN(0x4c99b2),
    LIGHT_GREY(0x999999),
    GREY(0x4c4c4c),
    PINK(0xf2b2cc),
    LIME(0x7fcc19),
    YELLOW(0xdede6c),
    LIGHT_BLUE(0x99b2f2),
    MAGENTA(0xe57fd8),
    ORANGE(0xf2b233),
    WHITE(0xf0f0f0);

    public static final Colour[] VALUES = values();

    private final int hex;

    Colour(int hex) {
        this.hex = hex;
    }

    public int getHex() {
        return hex;
    }

    public float getR() {
        return ((hex >> 16) & 0xFF) / 255.0f;
    }

    public float getG() {
        return ((hex >> 8) & 0xFF) / 255.0f;
    }

    public float getB() {
        return (hex & 0xFF) / 255.0f;
    }
}
