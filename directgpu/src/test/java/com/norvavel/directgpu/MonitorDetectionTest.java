/*
 * Checks monitor detection from Lua against a world whose advanced monitor is two blocks wide, one
 * block high and faces south. The tests read detected positions and sizes, confirm that the
 * client's display lines up with the monitor's blocks, and confirm that repeated creates on one
 * monitor reuse one display. They also check how a monitor on a computer side is found, and that
 * bad arguments come back as Lua error messages.
 */
package com.norvavel.directgpu;

import static com.norvavel.directgpu.Game.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvavel.directgpu.render.DirectGPUDisplay;
import dan200.computercraft.shared.ModRegistry;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MonitorDetectionTest {
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    @Test
    void theLaunchersMonitorIsFoundAndADisplayIsLaidOverIt() {
        String output = Game.lua(DisplayLifecycleTest.START + """
                local m = gpu.autoDetectMonitor()
                print(m.x, m.y, m.z, m.width, m.height, m.facing)
                print(gpu.autoDetectAndCreateDisplay())
                """);
        // The monitor's origin is its east block at x -2; the display created on it gets id 0.
        assertEquals("-2\t65\t-3\t2\t1\tcc:south:east:up\n0\n", output);

        // The client's display covers the monitor's two blocks, its face turned the way the monitor faces.
        DirectGPUDisplay display = DirectGPUClientManager.getDisplay(Game.globalId(0));
        List<BlockPos> cells = List.of(
                DirectGPUFacing.blockAt(display.x, display.y, display.z, display.facing, 0, 0),
                DirectGPUFacing.blockAt(display.x, display.y, display.z, display.facing, 1, 0));
        // Cells (0, 0) and (1, 0) run from the block west of the monitor position to the monitor
        // position itself.
        assertEquals(List.of(GAME.monitorPos.relative(Direction.WEST), GAME.monitorPos), cells);
        assertEquals(Direction.SOUTH, DirectGPUFacing.parse(display.facing).front);
        // Two blocks at 164 pixels each give 328 pixels across.
        assertEquals("2x1 328x164", display.width + "x" + display.height + " " + display.getPixelWidth() + "x" + display.getPixelHeight());
    }

    @Test
    void detectionIsReusedByTheOtherCreatorsAndAMonitorKeepsOneMatchingDisplay() {
        String output = Game.lua(DisplayLifecycleTest.START + """
                local all = gpu.autoDetectMonitors(4)
                local info = gpu.autoDetectMonitorInfo()
                print(all.count, all.monitors[1].x, info.x, info.width, info.facing)
                local a = gpu.autoDetectAndCreateDisplay()
                local again = gpu.autoDetectAndCreateDisplay()
                local sharp = gpu.autoDetectAndCreateDisplayWithResolution(2)
                local i = gpu.getDisplayInfo(sharp)
                print(a, again, sharp, #gpu.listDisplays(), i.x, i.pixelWidth, i.pixelHeight)
                local half = gpu.getDisplayInfo(gpu.autoDetectAndCreateDisplayScaled(0.5))
                local at = gpu.getDisplayInfo(gpu.createDisplayAt(-2, 66, -3))
                local each = gpu.autoDetectAndCreateDisplays(4, 1)
                print(half.pixelWidth, half.pixelHeight, at.y, at.facing, at.width, at.height, #each, #gpu.listDisplays())
                """);
        // Repeated creates return id 0 and leave one display; multiplier 2 doubles 328x164 to
        // 656x328, and scale 0.5 halves it to 164x82.
        assertEquals("1\t-2\t-2\t2\tcc:south:east:up\n"
                + "0\t0\t0\t1\t-2\t656\t328\n"
                + "164\t82\t66\tcc:south:east:up\t2\t1\t1\t4\n", output);
    }

    @Test
    void aMonitorOnAComputerSideLetsCreateDisplayAtReachOnlyThatMonitor() {
        BlockPos top = GAME.computerPos.relative(Direction.UP);
        // The monitor is placed on the computer's top; the finally block removes it again for the
        // other tests.
        GAME.level.setBlock(top, ModRegistry.Blocks.MONITOR_ADVANCED.get().defaultBlockState(), Level.UPDATE_ALL);
        try {
            String output = Game.lua(DisplayLifecycleTest.START + """
                    local x, y, z = gpu.autoDetectMonitor("top")
                    print(x, y, z, gpu.createDisplayAt(x, y, z), select(2, pcall(gpu.createDisplayAt, 0, 200, 500)))
                    """);
            // The point (0, 200, 500) lies beyond 32 blocks, so that create fails.
            assertEquals("0\t65\t0\t0\tDisplay position must be within 32 blocks of this DirectGPU block\n", output);
        } finally {
            GAME.level.removeBlock(top, false);
        }
    }

    @Test
    void detectionErrorsComeBackAsLuaErrors() {
        String output = Game.lua(DisplayLifecycleTest.START + """
                for _, call in ipairs({
                    function() return gpu.autoDetectAndCreateDisplay(5) end,
                    function() return gpu.autoDetectAndCreateDisplays(4, 0) end,
                    function() return gpu.autoDetectMonitor("monitor_0") end,
                }) do print(select(2, pcall(call))) end
                print(#gpu.listDisplays())
                """);
        // Both multipliers, 5 and 0, are out of range, and the final 0 shows that no failed call
        // left a display behind.
        assertEquals("resolutionMultiplier must be 1-4\nresolutionMultiplier must be 1-4\n"
                + "Monitor peripheral not found: monitor_0. Available monitors: none\n0\n", output);
    }
}
