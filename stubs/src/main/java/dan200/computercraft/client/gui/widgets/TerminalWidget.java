// Stand-in for dan200.computercraft.client.gui.widgets.TerminalWidget (CC:Tweaked): the terminal of a computer screen,
// sized as CC sizes it (6x9 pixels a character, a 2-pixel margin around the text). CC's also takes the input handler.
package dan200.computercraft.client.gui.widgets;

import dan200.computercraft.core.terminal.Terminal;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class TerminalWidget extends AbstractWidget {
    private static final int FONT_WIDTH = 6;
    private static final int FONT_HEIGHT = 9;
    private static final int MARGIN = 2;

    public TerminalWidget(Terminal terminal, int x, int y) {
        super(x, y, terminal.getWidth() * FONT_WIDTH + MARGIN * 2, terminal.getHeight() * FONT_HEIGHT + MARGIN * 2,
                Component.translatable("gui.computercraft.terminal"));
    }
}
