// Stand-in for net.minecraft.network.chat.MutableComponent; a translatable text reads as its key (no language loaded).
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent c && translatable == c.translatable && text.equals(c.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + (translatable ? 1 : 0);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" : "literal{") + text + (translatable ? "'}" : "}");
    }
}
