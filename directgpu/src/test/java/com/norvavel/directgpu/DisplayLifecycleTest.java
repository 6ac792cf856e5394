/*
 * Drives the DirectGPU peripheral through Lua on a test computer, then checks both what the API
 * reports and what the client's DirectGPUClientManager holds. Lua sees display ids local to their
 * GPU block, and Game.globalId turns one into the id the client uses. Scripts begin by clearing
 * the block's displays, and removeDisplays clears them again after each test, so no state carries
 * between tests. The tests cover creation in each form, listing, inspection, removal, argument
 * bounds and ownership of ids by block.
 */
package com.norvavel.directgpu;

import static com.norvavel.directgpu.Game.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norvavel.directgpu.render.DirectGPUDisplay;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DisplayLifecycleTest {
    /**
     * Prefix for scripts: it binds gpu and leaves this block with no displays, so new local ids
     * start at 0.
     */
    static final String START = """
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            """;

    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /** The client's display with this global id: "x,y,z facing wxh pwxph", or null. */
    static String client(int globalId) {
        // Formats the client copy's block position, facing, size in blocks and size in pixels, for
        // example "1,66,0 south 2x1 328x164". A null result means the client has no display with
        // that id.
        DirectGPUDisplay d = DirectGPUClientManager.getDisplay(globalId);
        return d == null ? null
                : d.x + "," + d.y + "," + d.z + " " + d.facing + " " + d.width + "x" + d.height + " " + d.getPixelWidth() + "x" + d.getPixelHeight();
    }

    @Test
    void theGpuBlockBesideTheComputerIsThePeripheralDirectgpu() {
        // The peripheral on the computer's left reports type "directgpu", and with no displays the
        // list is empty.
        assertEquals("directgpu\t0\n", Game.lua(START + "print(peripheral.getType('left'), #gpu.listDisplays())"));
        DirectGPUBlockEntity block = (DirectGPUBlockEntity) GAME.level.getBlockEntity(GAME.gpuPos);
        // The computer's left peripheral is the very object the GPU block entity hands out.
        assertSame(block.getPeripheral(), GAME.computer.getPeripheral("left"));
    }

    @Test
    void displaysAreCreatedListedInspectedAndRemovedOnServerAndClient() {
        // Three creation forms give local ids 0, 1 and 2, and the last one uses resolution
        // multiplier 2.
        String output = Game.lua(START + """
                local a = gpu.createDisplay(1, 66, 0, "south", 2, 1)
                local b = gpu.createDisplayAt(3, 64, 2, "west", 1, 2)
                local c = gpu.createDisplayWithResolution(-1, 66, 1, "north", 1, 1, 2)
                local ids = gpu.listDisplays()
                table.sort(ids)
                local i = gpu.getDisplayInfo(c)
                local s = gpu.getResourceStats()
                print(a, b, c, table.concat(ids, ","))
                print(i.x, i.y, i.z, i.facing, i.width, i.height, i.pixelWidth, i.pixelHeight, i.resolutionMultiplier)
                print(s.totalDisplays, s.totalPixels, s.maxDisplaysPerBlock)
                """);
        // Each block spans 164 pixels at multiplier 1, so c's 1x1 at 2 is 328x328. The pixel total
        // is 328*164 + 164*328 + 328*328 = 215168, and the per-block maximum is 10.
        assertEquals("0\t1\t2\t0,1,2\n-1\t66\t1\tnorth\t1\t1\t328\t328\t2\n3\t215168\t10\n", output);
        // Local ids 0, 1 and 2 mapped to the global ids the client knows them by.
        int a = Game.globalId(0), b = Game.globalId(1), c = Game.globalId(2);
        assertEquals("1,66,0 south 2x1 328x164", client(a));
        assertEquals("3,64,2 west 1x2 164x328", client(b));
        assertEquals("-1,66,1 north 1x1 328x328", client(c));

        // Removing local id 1 returns true and leaves 0 and 2 listed.
        assertEquals("true\t0,2\n", Game.lua("""
                local gpu = peripheral.find("directgpu")
                local removed = gpu.removeDisplay(1)
                local ids = gpu.listDisplays()
                table.sort(ids)
                print(removed, table.concat(ids, ","))
                """));
        // The removal reached the client: b is gone there while a is untouched.
        assertNull(client(b));
        assertEquals("1,66,0 south 2x1 328x164", client(a));

        // START's clear drops the remaining two on the client as well.
        assertEquals("0\n", Game.lua(START + "print(#gpu.listDisplays())"));
        assertNull(client(a));
        assertNull(client(c));
    }

    @Test
    void clearAllDisplaysForgetsTheGuiDisplay() {
        // A map display reuses a live gui display; after the clear, local id 0 is a world display and not the gui one.
        String output = Game.lua(START + """
                gpu.createDisplay("gui", 102, 57)
                gpu.clearAllDisplays()
                print(gpu.createDisplay(1, 66, 0, "south", 1, 1), gpu.createDisplay("map", 100, 100), #gpu.listDisplays())
                """);
        // The world display gets 0, the map gets 1, and two displays are listed, so the old gui
        // display is neither counted nor reused.
        assertEquals("0\t1\t2\n", output);
    }

    @Test
    void theOptionalArgumentsChooseResolutionScaleAndAPositionRelativeToTheGpu() {
        // The trailing true makes (0, 2, 0) relative to the GPU, which lands at 1,66,0 like the
        // others. The trailing 2, 0.5 and 1.5 scale the 164 pixels per block.
        String output = Game.lua(START + """
                for _, id in ipairs({
                    gpu.createDisplay(0, 2, 0, "south", 1, 1, 2, true),
                    gpu.createDisplay(1, 66, 0, "south", 2, 1, 0.5),
                    gpu.createDisplayAt(1, 66, 0, "south", 1, 1, 1.5),
                }) do
                    local i = gpu.getDisplayInfo(id)
                    print(i.x, i.y, i.z, i.pixelWidth, i.pixelHeight, i.resolutionMultiplier)
                end
                """);
        // Worked out: 1x1 at 2 is 328x328. 2x1 at 0.5 is 2*164*0.5 = 164 by 82, reported as
        // multiplier 1. 1x1 at 1.5 is 246x246, reported as multiplier 2.
        assertEquals("1\t66\t0\t328\t328\t2\n1\t66\t0\t164\t82\t1\n1\t66\t0\t246\t246\t2\n", output);
        // Local id 1 is the half-scale display, and the client has the same 164x82 pixel size.
        assertEquals("1,66,0 south 2x1 164x82", client(Game.globalId(1)));
    }

    @Test
    void sizeResolutionFacingAndDistanceFromTheGpuAreBounded() {
        String output = Game.lua(START + """
                for _, call in ipairs({
                    function() return gpu.createDisplay(1, 66, 0, "south", 17, 1) end,
                    function() return gpu.createDisplay(1, 66, 0, "south", 1, 0) end,
                    function() return gpu.createDisplayWithResolution(1, 66, 0, "south", 1, 1, 5) end,
                    function() return gpu.createDisplay(1, 66, 0, "sideways", 1, 1) end,
                    function() return gpu.createDisplay(20, 83, 19, "south", 1, 1) end, -- 19 on each axis, 32.9 away
                    function() return gpu.createDisplayAt(1, 64, 33, "south", 1, 1, 0.5) end,
                    function() return gpu.createDisplay("window", 100, 50) end,
                    function() return gpu.createDisplay("gui", 0, 50) end,
                    function() return gpu.createDisplay(33, 64, 0, "south", 16, 1) end, -- 32 away: allowed
                }) do print(select(2, pcall(call))) end
                print(#gpu.listDisplays())
                """);
        // The script prints one error per rejected call, in order. The last call succeeds and
        // prints its id 0, so exactly one display is counted at the end.
        assertEquals("""
                Width must be between 1 and 16
                Height must be between 1 and 16
                Resolution multiplier must be between 1 and 4
                Invalid facing. Must be: north, south, east, west, up, down, or cc:<front>:<right>:<down>
                Display position must be within 32 blocks of this DirectGPU block
                Display position must be within 32 blocks of this DirectGPU block
                createDisplay: unknown mode 'window'. Use "gui", "map", or pass x,y,z coordinates.
                createDisplay gui: pixelWidth must be positive
                0
                1
                """, output);
    }

    @Test
    void idsBelongToTheirGpuBlock() throws Exception {
        // A second GPU block with two displays of its own (local ids 0 and 1).
        BlockPos otherPos = GAME.gpuPos.offset(0, 0, 4);
        GAME.level.setBlock(otherPos, DirectGPURegistry.GPU_BLOCK.get().defaultBlockState(), Level.UPDATE_ALL);
        DirectGPUPeripheral other = ((DirectGPUBlockEntity) GAME.level.getBlockEntity(otherPos)).getPeripheral();
        try {
            other.createDisplayWithResolution(1, 66, 4, "south", 1, 1, 1);
            other.createDisplayWithResolution(1, 67, 4, "south", 1, 1, 1);
            // The client knows the other block's local id 1 only by the global id worked out from
            // that block's position.
            int otherGlobal = DirectGPUBlockScopedManager.getGlobalId(otherPos, GAME.level, 1);

            String output = Game.lua(START + """
                    print(gpu.createDisplay(1, 66, 0, "south", 1, 1))
                    for _, call in ipairs({
                        function() return gpu.getDisplayInfo(1) end,
                        function() return gpu.removeDisplay(1) end,
                    }) do print(select(2, pcall(call))) end
                    gpu.removeDisplay(0)
                    print(gpu.createDisplay(1, 66, 0, "south", 1, 1), #gpu.listDisplays())
                    for i = 2, 10 do gpu.createDisplay(1, 66, 0, "south", 1, 1) end
                    print(select(2, pcall(gpu.createDisplay, 1, 66, 0, "south", 1, 1)))
                    gpu.clearAllDisplays()
                    print(#gpu.listDisplays())
                    """);
            // Local id 1 exists only on the other block, so this block can neither inspect nor
            // remove it. After its own 0 is removed, the next create reuses 0 with one display
            // listed. Nine more creates reach the maximum of 10, so the eleventh fails.
            assertEquals("0\n"
                    + "Display 1 does not exist or is not owned by this GPU block\n"
                    + "Failed to remove display: Display 1 not found\n"
                    + "0\t1\n"
                    + "Failed to create display - check resource limits or max displays per block\n"
                    + "0\n", output);
            // The other block's displays outlive this block's clearAllDisplays.
            assertEquals(List.of(0, 1), other.listDisplays().stream().sorted().toList());
            // A 1x1 display at multiplier 1 is 164x164 on the client, still at its own position.
            assertEquals("1,67,4 south 1x1 164x164", client(otherGlobal));
        } finally {
            // Runs in finally, so even a failed assertion leaves no second block or its displays
            // for later tests.
            other.clearAllDisplays();
            GAME.level.removeBlock(otherPos, false);
        }
    }
}
