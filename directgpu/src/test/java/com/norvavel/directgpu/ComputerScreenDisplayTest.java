package com.norvavel.directgpu;

import static com.norvavel.directgpu.Game.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.directgpu.client.DirectGPUScreenDisplayHolder;
import com.norvavel.directgpu.client.DirectGPUTerminalClientHooks;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;
import dan200.computercraft.client.gui.AbstractComputerScreen;
import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A "gui" display shown in the computer's own screen, and clicks on it reaching Lua. */
class ComputerScreenDisplayTest {
    /**
     * The server and client menus share this id, so the screen's container id matches the menu the
     * player has open.
     */
    private static final int CONTAINER_ID = 42;
    // A 51x19 terminal at (20, 10): its text area is (22, 12) 306x171, three screen pixels per pixel of a 102x57 display.
    private static final int TERM_X = 20;
    private static final int TERM_Y = 10;

    /** The computer screen with the display binding that MixinAbstractComputerScreen weaves into it in the game. */
    private static final class ComputerScreen extends AbstractComputerScreen<AbstractComputerMenu>
            implements DirectGPUScreenDisplayHolder {
        /**
         * -1 means no display is bound yet.
         */
        private int boundDisplayId = -1;

        ComputerScreen(AbstractComputerMenu menu) {
            super(menu, Component.literal("Computer"));
            terminal = new TerminalWidget(new Terminal(51, 19, true), TERM_X, TERM_Y);
        }

        TerminalWidget terminal() {
            return terminal;
        }

        @Override
        public int directgpu$getBoundDisplayId() {
            return boundDisplayId;
        }

        @Override
        public void directgpu$setBoundDisplayId(int id) {
            boundDisplayId = id;
        }

        @Override
        public int directgpu$getDirectGPUContainerId() {
            return getMenu().containerId;
        }

        @Override
        public int directgpu$getDirectGPUComputerId() {
            ServerComputer computer = getMenu().getComputer();
            // Gives -1 for a menu without a computer, as the client menu here has.
            return computer != null ? computer.getID() : -1;
        }
    }

    private AbstractComputerMenu serverMenu;
    private ComputerScreen screen;
    private int displayId;

    /** The player opens the computer (server menu, then the client screen); Lua makes a gui display for it. */
    @BeforeEach
    void openComputerWithGuiDisplay() {
        // Only the server menu holds the computer; the client menu built below passes null.
        serverMenu = new AbstractComputerMenu(null, CONTAINER_ID, GAME.computer) { };
        // The player's open menu marks them as in this computer's menu, which the server checks
        // before taking clicks.
        GAME.player.containerMenu = serverMenu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(GAME.player, serverMenu));
        screen = new ComputerScreen(new AbstractComputerMenu(null, CONTAINER_ID, null) { });
        Minecraft.getInstance().screen = screen;
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay("gui", 102, 57)
                gpu.clear(id, 0, 0, 255)
                gpu.updateDisplay(id)
                print(id)
                """);
        // Trimmed because print ends the id with a newline.
        displayId = Integer.parseInt(output.trim());
    }

    @AfterEach
    void closeComputer() {
        // Teardown runs the setup steps in reverse, then drops every display so the next test
        // starts with none.
        Minecraft.getInstance().screen = null;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(GAME.player, serverMenu));
        GAME.player.containerMenu = GAME.player.inventoryMenu;
        Game.lua("peripheral.find(\"directgpu\").clearAllDisplays()");
    }

    /**
     * Drains the queue, one tab-separated line per event; gives an empty string when nothing is
     * queued.
     */
    private static String pollAll(int id) {
        return Game.lua("""
                local gpu = peripheral.find("directgpu")
                while gpu.hasEvents(%d) do
                  local e = gpu.pollEvent(%d)
                  print(e.type, e.x, e.y, e.button)
                end
                """.formatted(id, id));
    }

    /** What the screen mixin's mouse injections call, over the screen's terminal widget. */
    private boolean mouse(String type, double x, double y, int button) {
        TerminalWidget terminal = screen.terminal();
        return DirectGPUTerminalClientHooks.mouseOverTerminal(type, x, y, button,
                terminal.getX(), terminal.getY(), terminal.getWidth(), terminal.getHeight());
    }

    /** What the screen mixin's scroll override calls. */
    private boolean scroll(double x, double y, double scrollY) {
        TerminalWidget terminal = screen.terminal();
        return DirectGPUTerminalClientHooks.scrollOverTerminal(x, y, scrollY,
                terminal.getX(), terminal.getY(), terminal.getWidth(), terminal.getHeight());
    }

    @Test
    void theComputerScreenShowsTheGuiDisplayAndClicksReachLua() throws Exception {
        DirectGPUDisplayPBO display = DirectGPUTerminalClientHooks.getDisplayForCurrentScreen();
        assertNotNull(display, "no display staged for the open computer screen");
        assertEquals(Game.globalId(displayId), display.id);
        // The computer's front face in the world shows the same display.
        assertEquals(display.id, DirectGPUComputerOverlay.getComputerFrontDisplay(GAME.computer.getID()));

        TerminalWidget terminal = screen.terminal();
        DirectGPUTerminalClientHooks.renderOverTerminal(new GuiGraphics(),
                terminal.getX(), terminal.getY(), terminal.getWidth(), terminal.getHeight());
        // Display pixel (50, 30) lies inside the 102x57 display, which was cleared to 0, 0, 255.
        assertEquals(0x0000FF, Game.rgb(Game.clientTexture(displayId), 50, 30));

        // Screen (22 + 3*40 + 1, 12 + 3*20 + 2) is display pixel (40, 20); GLFW's left button is Lua's 1.
        assertTrue(mouse("mouse_click", 143, 74, 0));
        assertTrue(mouse("mouse_up", 143, 74, 0));
        // What the mixin's scroll override calls: a scroll down over the same point.
        assertTrue(scroll(143, 74, -1.0));
        // Two ticks let the clicks reach the server before Lua polls.
        GAME.tick(2);
        assertEquals("mouse_click\t40\t20\t1\nmouse_up\t40\t20\t1\nmouse_scroll\t40\t20\t-1\n", pollAll(displayId));
    }

    @Test
    void mouseRulesOnTheComputerScreen() {
        // A press on the terminal's margin is not the display's, nor is a drag without a press on it.
        assertFalse(mouse("mouse_click", 21, 11, 0));
        assertFalse(mouse("mouse_drag", 143, 74, 0));
        assertFalse(scroll(21, 11, 1.0));
        // A drag that leaves the text area stays on its edge, and the release ends the press.
        assertTrue(mouse("mouse_click", 22, 12, 1));
        // x clamps to 101, the last column of 102, and y to 0.
        assertTrue(mouse("mouse_drag", 1000, -50, 1));
        // x clamps to 101; y is (100 - 12) / 3 = 29.3, so row 29.
        assertTrue(mouse("mouse_up", 400, 100, 1));
        // The release ended the press, so this drag is not the display's.
        assertFalse(mouse("mouse_drag", 143, 74, 1));
        GAME.tick(2);
        assertEquals("mouse_click\t0\t0\t2\nmouse_drag\t101\t0\t2\nmouse_up\t101\t29\t2\n", pollAll(displayId));

        // The server takes clicks on a hidden gui display only from a player in that computer's menu.
        GAME.player.containerMenu = GAME.player.inventoryMenu;
        assertTrue(mouse("mouse_click", 143, 74, 0));
        GAME.tick(2);
        assertEquals("", pollAll(displayId));
    }
}
