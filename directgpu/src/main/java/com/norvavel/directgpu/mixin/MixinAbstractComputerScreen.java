/*
 * Mixes into CC:Tweaked's computer screen so it can hold a DirectGPU display binding, and passes
 * terminal-area drawing and mouse input to DirectGPUTerminalClientHooks. The bound display id is
 * plain per-screen state that starts at -1 and is changed through the holder interface. The
 * container and computer ids are read from the screen's menu. Drawing runs at the tail of render,
 * after the stock terminal, so the overlay lands on top. Click, release and drag run at the head
 * and short-circuit the stock handler when the hook consumes the event. Scrolling goes through an
 * added override that falls back to the parent, and every hook is skipped while the terminal
 * widget is null.
 */
package com.norvavel.directgpu.mixin;

import com.norvavel.directgpu.client.DirectGPUScreenDisplayHolder;
import com.norvavel.directgpu.client.DirectGPUTerminalClientHooks;

import dan200.computercraft.client.gui.AbstractComputerScreen;
import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import dan200.computercraft.shared.computer.core.ServerComputer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets CC:T computer screens hold a bound DirectGPU display, draws it over the
 * terminal and sends mouse input on it to the display.
 */
@Mixin(value = AbstractComputerScreen.class, remap = false)
public abstract class MixinAbstractComputerScreen extends AbstractContainerScreen<AbstractComputerMenu>
        implements DirectGPUScreenDisplayHolder {

    /**
     * The terminal widget's x, y, width and height form the rectangle passed to every hook; it can
     * be null, so each use checks it first.
     */
    @Shadow
    @Nullable
    protected TerminalWidget terminal;

    /**
     * Present only so the class can extend AbstractContainerScreen; Mixin does not merge this
     * constructor into the target.
     */
    private MixinAbstractComputerScreen(AbstractComputerMenu menu, Component title) {
        super(menu, title);
    }

    // Track the display ID bound to this screen session
    @Unique
    private int directgpu$boundDisplayId = -1;
    
    @Override
    public int directgpu$getBoundDisplayId() {
        return directgpu$boundDisplayId;
    }
    
    /**
     * Stores the id as given, with no range check; -1 is the unbound value the field starts with.
     */
    @Override
    public void directgpu$setBoundDisplayId(int displayId) {
        this.directgpu$boundDisplayId = displayId;
    }
    
    /**
     * Returns the container ID for this screen's menu.
     */
    @Override
    public int directgpu$getDirectGPUContainerId() {
        // The cast through Object is needed because the mixin type is not declared as a subtype of
        // AbstractComputerScreen; at runtime this is the target screen.
        return ((AbstractComputerScreen<?>)(Object)this).getMenu().containerId;
    }
    
    /**
     * Returns the CC:Tweaked computer ID for this screen's menu, or -1 if it is unavailable.
     */
    @Override
    public int directgpu$getDirectGPUComputerId() {
        // A null computer and any Throwable raised while reading it both give -1, so callers
        // handle one "unknown" value.
        try {
            ServerComputer computer = 
                ((AbstractComputerScreen<?>)(Object)this).getMenu().getComputer();
            return computer != null ? computer.getID() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At("TAIL"), remap = false)
    private void directgpu$render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // Draws only when the screen has a terminal widget, using its on-screen bounds as the
        // overlay area.
        if (terminal != null) {
            DirectGPUTerminalClientHooks.renderOverTerminal(graphics,
                terminal.getX(), terminal.getY(), terminal.getWidth(), terminal.getHeight());
        }
    }

    /**
     * Setting a return value on this cancellable HEAD callback ends mouseClicked with true, so
     * CC's terminal never sees a click the display consumed.
     */
    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void directgpu$mouseClicked(double x, double y, int button, CallbackInfoReturnable<Boolean> cir) {
        directgpu$mouse("mouse_click", x, y, button, cir);
    }

    @Inject(method = "mouseReleased(DDI)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void directgpu$mouseReleased(double x, double y, int button, CallbackInfoReturnable<Boolean> cir) {
        directgpu$mouse("mouse_up", x, y, button, cir);
    }

    /**
     * The drag deltas are dropped; only the absolute position and button are forwarded as a
     * "mouse_drag" event.
     */
    @Inject(method = "mouseDragged(DDIDD)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void directgpu$mouseDragged(double x, double y, int button, double deltaX, double deltaY,
                                        CallbackInfoReturnable<Boolean> cir) {
        directgpu$mouse("mouse_drag", x, y, button, cir);
    }

    // CC's screen leaves scrolling to its parent, so the mixin adds the override.
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only vertical scroll is forwarded; a true result consumes the scroll, otherwise the
        // parent screen handles it as usual.
        if (terminal != null && DirectGPUTerminalClientHooks.scrollOverTerminal(x, y, scrollY,
                terminal.getX(), terminal.getY(), terminal.getWidth(), terminal.getHeight())) {
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /**
     * When the hook returns false the callback is left untouched, so the original mouse handler
     * runs normally.
     */
    @Unique
    private void directgpu$mouse(String type, double x, double y, int button, CallbackInfoReturnable<Boolean> cir) {
        if (terminal != null && DirectGPUTerminalClientHooks.mouseOverTerminal(type, x, y, button,
                terminal.getX(), terminal.getY(), terminal.getWidth(), terminal.getHeight())) {
            cir.setReturnValue(true);
        }
    }
}
