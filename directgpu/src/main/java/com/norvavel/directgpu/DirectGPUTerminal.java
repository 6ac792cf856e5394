/*
 * Declares callback types for text output and cursor positioning.
 */
package com.norvavel.directgpu;

public class DirectGPUTerminal {

    public interface TermWriteCallback { void write(String text); }
    public interface CursorPosCallback { void set(int x, int y); }
}
