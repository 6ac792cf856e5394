package com.norvavel.directgpu;

import static com.norvavel.directgpu.Game.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Clicks of the player on a display in the world, found by the client's view ray and polled by Lua. */
class MouseInputTest {
    /**
     * Id of the display made before each test; the Lua scripts format it in.
     */
    private int id;

    /** A 1x1 display (164x164 pixels) on the south face of block (-1, 66, 2), up and left of the player's view. */
    @BeforeEach
    void createDisplay() {
        // The sleep lets the hover check (every 10 ticks) run once before the queue is emptied.
        id = Integer.parseInt(Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay(-1, 66, 2, "south", 1, 1)
                sleep(0.6)
                gpu.clearEvents(id)
                print(id)
                """).trim());
    }

    @AfterEach
    void restore() {
        // Puts the client player back to facing yaw 180, level and not sneaking, and the player at
        // (0.5, 64, 5.5), so every test starts from the same eye position that aimAt depends on.
        LocalPlayer player = Minecraft.getInstance().player;
        player.setYRot(180);
        player.setXRot(0);
        player.setShiftKeyDown(false);
        GAME.player.setPos(0.5, 64, 5.5);
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /** Turns the client player to the centre of display pixel (px, py): the panel is the block face inset 0.12, 0.502 in front of the block's centre. */
    private static void aimAt(int px, int py) {
        // The panel is 0.76 wide (1 - 2 * 0.12), centred on x -0.5, y 66.5, 0.002 south of the
        // face at z = 3; each pixel is 0.76 / 164 = 0.0046 of a block. Pixel (40, 120) is at x
        // -0.88 + 0.76 * 40.5 / 164 = -0.692, y 66.88 - 0.76 * 120.5 / 164 = 66.322.
        Vec3 target = new Vec3(-0.5 - 0.38 + 0.76 * (px + 0.5) / 164, 66.5 + 0.38 - 0.76 * (py + 0.5) / 164, 3.002);
        LocalPlayer player = Minecraft.getInstance().player;
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = target.subtract(eye).normalize();
        // Minecraft pitch is positive looking down, and yaw 0 looks to +Z turning clockwise, hence
        // asin(-y) and -atan2(x, z).
        player.setXRot((float) Math.toDegrees(Math.asin(-look.y)));
        player.setYRot((float) -Math.toDegrees(Math.atan2(look.x, look.z)));
        // The camera is moved to the eye as well, so camera and player agree on where the view ray
        // starts before any frame renders.
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(eye);
    }

    private static void lookAway() {
        Minecraft.getInstance().player.setYRot(180);
        Minecraft.getInstance().player.setXRot(0);
    }

    /** Presses and releases a mouse button as the game's mouse handler posts it; returns whether the press was taken. */
    private static boolean click(int button) {
        // The release is posted too, so no held button carries into later steps; holding sends a
        // drag every tick.
        InputEvent.MouseButton.Pre press = new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS);
        NeoForge.EVENT_BUS.post(press);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_RELEASE));
        return press.isCanceled();
    }

    @Test
    void aClickOnTheDisplayReachesLuaWithItsPixelAndButton() {
        aimAt(40, 120);
        assertTrue(click(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        assertTrue(click(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        lookAway();
        GAME.tick(2);
        // Both clicks queued: after one poll hasEvents is still true, and clearEvents leaves
        // pollEvent returning nil. GLFW's left button (0) reaches Lua as 1, the right (1) as 2.
        assertEquals("true\nmouse_click\t40\t120\t1\ntrue\nfalse\tnil\n", Game.lua("""
                local gpu = peripheral.find("directgpu")
                local id = %d
                print(gpu.hasEvents(id))
                local e = gpu.pollEvent(id)
                print(e.type, e.x, e.y, e.button)
                print(gpu.hasEvents(id))
                gpu.clearEvents(id)
                print(gpu.hasEvents(id), gpu.pollEvent(id))
                """.formatted(id)));
    }

    @Test
    void mouseRules() {
        // Looking past the display: the press is the game's, and no event is sent.
        assertFalse(click(GLFW.GLFW_MOUSE_BUTTON_LEFT));

        // Looking at it: the attack key and the block hit are cancelled, the use key is not; a sneaking player attacks, his press is the game's.
        aimAt(100, 30);
        InputEvent.InteractionKeyMappingTriggered attack = new InputEvent.InteractionKeyMappingTriggered(true);
        InputEvent.InteractionKeyMappingTriggered use = new InputEvent.InteractionKeyMappingTriggered(false);
        PlayerInteractEvent.LeftClickBlock hitBlock = new PlayerInteractEvent.LeftClickBlock(Minecraft.getInstance().player, new BlockPos(-1, 66, 2));
        NeoForge.EVENT_BUS.post(attack);
        NeoForge.EVENT_BUS.post(use);
        NeoForge.EVENT_BUS.post(hitBlock);
        assertTrue(attack.isCanceled() && !attack.shouldSwingHand() && !use.isCanceled() && hitBlock.isCanceled());
        Minecraft.getInstance().player.setShiftKeyDown(true);
        InputEvent.InteractionKeyMappingTriggered sneakAttack = new InputEvent.InteractionKeyMappingTriggered(true);
        NeoForge.EVENT_BUS.post(sneakAttack);
        // With || the click runs only when the sneak attack passes, so a cancelled sneak attack
        // fails without clicking.
        assertFalse(sneakAttack.isCanceled() || click(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        Minecraft.getInstance().player.setShiftKeyDown(false);

        // A block between the player and the display hides it.
        BlockPos wall = new BlockPos(0, 65, 4);
        // Set on the client level only, between the eye and the panel; it is removed before the
        // assert, so a failure leaves no wall for later steps.
        GAME.client.level.setBlock(wall, new Block(BlockBehaviour.Properties.of()).defaultBlockState(), Level.UPDATE_ALL);
        boolean hidden = click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        GAME.client.level.removeBlock(wall, false);
        assertFalse(hidden);

        // The server drops a click from a player out of reach of the display (looking away meanwhile, so no hover is dropped with it).
        GAME.player.setPos(0.5, 64, 13.5);
        // The client still takes the press; only the server, about 10 blocks away, drops it.
        assertTrue(click(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        lookAway();
        GAME.tick(2);
        GAME.player.setPos(0.5, 64, 5.5);
        // Re-aimed because moving the player moved the eye.
        aimAt(100, 30);

        // Held for 10 ticks: a drag each tick and one hover; looking away, the next hover check reports leaving
        // (within 10 ticks; the 11th lets the server take it, should the check fall on the 10th).
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS));
        // Ten ticks held give the ten drags expected below.
        GAME.tick(10);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE));
        lookAway();
        GAME.tick(11);
        String[] events = Game.lua("""
                local gpu = peripheral.find("directgpu")
                while gpu.hasEvents(%d) do
                  local e = gpu.pollEvent(%d)
                  print(e.type, e.x, e.y, e.button)
                end
                """.formatted(id, id)).split("\n");
        // Sorted so the check does not depend on event order; "-1" sorts before "100" because '-'
        // precedes '1'.
        Arrays.sort(events);
        assertEquals("mouse_click\t100\t30\t2\n" + "mouse_drag\t100\t30\t2\n".repeat(10)
                + "mouse_hover\t-1\t-1\t0\nmouse_hover\t100\t30\t0", String.join("\n", events));

        // Strips everything up to the last ": ", leaving the bare message.
        assertEquals("No display with ID 99 exists", Game.luaError("peripheral.find('directgpu').pollEvent(99)").replaceAll("^.*: ", ""));
    }
}
