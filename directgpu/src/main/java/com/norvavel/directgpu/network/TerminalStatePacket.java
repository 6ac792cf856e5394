/*
 * Sends a terminal's text grid, per-row colour strings and cursor state to the client, where
 * DirectGPUTerminalOverlay.update receives them on the game thread. encode writes a header of id,
 * cols and rows, then exactly rows strings for each array in turn (all lines, then all fg, then
 * all bg), then the cursor position and blink flag. decode reads the same sequence, so rows alone
 * decides how many strings follow. Short arrays and null entries are sent as empty strings, so the
 * decoded arrays always have length rows and hold no nulls.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.client.DirectGPUTerminalOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to send terminal state for client-side text overlay rendering.
 */
public class TerminalStatePacket {
    
    private final int displayId;
    private final int cols;
    private final int rows;
    private final String[] lines;      // Text content per row
    private final String[] fg;         // Foreground colors per row
    private final String[] bg;         // Background colors per row
    private final int cursorX;
    private final int cursorY;
    private final boolean blink;
    
    /**
     * The arrays are stored by reference; rows, not the array lengths, sets how many entries
     * encode sends for each.
     */
    public TerminalStatePacket(int displayId, int cols, int rows, 
                                String[] lines, String[] fg, String[] bg,
                                int cursorX, int cursorY, boolean blink) {
        this.displayId = displayId;
        this.cols = cols;
        this.rows = rows;
        this.lines = lines;
        this.fg = fg;
        this.bg = bg;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        this.blink = blink;
    }
    
    public static void encode(TerminalStatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.cols);
        buf.writeInt(packet.rows);
        
        // Write lines
        for (int i = 0; i < packet.rows; i++) {
            // An index past the end of the array or a null entry becomes "", so rows 3 with a
            // two-element lines array sends lines[0], lines[1] and then an empty string.
            buf.writeUtf(i < packet.lines.length && packet.lines[i] != null ? packet.lines[i] : "");
        }
        
        // Write fg colors
        for (int i = 0; i < packet.rows; i++) {
            buf.writeUtf(i < packet.fg.length && packet.fg[i] != null ? packet.fg[i] : "");
        }
        
        // Write bg colors
        for (int i = 0; i < packet.rows; i++) {
            buf.writeUtf(i < packet.bg.length && packet.bg[i] != null ? packet.bg[i] : "");
        }
        
        buf.writeInt(packet.cursorX);
        buf.writeInt(packet.cursorY);
        buf.writeBoolean(packet.blink);
    }
    
    public static TerminalStatePacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int cols = buf.readInt();
        // rows comes straight from the stream and sizes all three arrays; cols is carried through
        // but does not change how much is read.
        int rows = buf.readInt();
        
        String[] lines = new String[rows];
        String[] fg = new String[rows];
        String[] bg = new String[rows];
        
        for (int i = 0; i < rows; i++) {
            // Each string is read with a 32767-character limit, so a longer row written by encode
            // is rejected on read.
            lines[i] = buf.readUtf(32767);
        }
        for (int i = 0; i < rows; i++) {
            fg[i] = buf.readUtf(32767);
        }
        for (int i = 0; i < rows; i++) {
            bg[i] = buf.readUtf(32767);
        }
        
        int cursorX = buf.readInt();
        int cursorY = buf.readInt();
        boolean blink = buf.readBoolean();
        
        return new TerminalStatePacket(displayId, cols, rows, lines, fg, bg, cursorX, cursorY, blink);
    }
    
    public static void handle(TerminalStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DirectGPUTerminalOverlay.update(
                packet.displayId, packet.cols, packet.rows,
                packet.lines, packet.fg, packet.bg,
                packet.cursorX, packet.cursorY, packet.blink
            );
        });
        ctx.get().setPacketHandled(true);
    }
}
