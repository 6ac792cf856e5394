package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The software 3D renderer through Lua. A 1x1 display is 164x164 pixels; with the default 60 degree camera at the
 * origin a point (x, y, z) lands on pixel (81.5 + 142.03 x / -z, 81.5 - 142.03 y / -z). The default light (used
 * while a display has no light) gives a face turned to the camera 0.2 + 0.8 * 3 / sqrt(14) = 0.8414 of its colour.
 */
class Renderer3DTest {
    /**
     * try prints "tag=" with the error text when the call fails, or with its first result when it
     * succeeds.
     */
    static final String START = """
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
            print("id=" .. id)
            gpu.clear(id, 0, 0, 64)
            local tri = gpu.load3DModel("v -1 -1 0\\nv 1 -1 0\\nv 0 1 0\\nf 1 2 3")
            local function try(tag, f, ...) local ok, e = pcall(f, ...) print(tag .. "=" .. tostring(e)) end
            """;
    /**
     * The colour of gpu.clear(id, 0, 0, 64) in START.
     */
    static final int BG = 0x000040;

    static int id(String output) {
        return Integer.parseInt(output.replaceAll("(?s).*?id=(\\d+).*", "$1"));
    }

    @AfterEach
    void cleanUp() {
        Game.lua("local gpu = peripheral.find('directgpu') gpu.clearAllDisplays() gpu.clearAll3DModels()");
    }

    @Test
    void aLitCubeAndAnObjTriangleShowWhereTheyProjectNearerInFront() throws Exception {
        // The cube's front face (z = -4) spans 81.5 +- 142.03 / 4 = 46..117, so 48 is inside and
        // 44 outside; the triangle's apex (1, 1, -3) lands near (129, 34).
        int cube = 0xD70000, triangle = 0xD7D700; // 255 * 0.8414 = 215
        int[][] probes = {
            {60, 81, cube}, {48, 81, cube}, {60, 48, cube}, {60, 115, cube},
            {110, 110, triangle}, {140, 110, triangle}, {100, 118, triangle}, {128, 45, triangle},
            {44, 81, BG}, {60, 44, BG}, {60, 119, BG}, {100, 45, BG}, {150, 30, BG}, {81, 150, BG}, {20, 20, BG},
        };
        // The triangle (z = -3) is drawn first and still covers the cube (front face at z = -4) where they overlap.
        String output = Game.lua(START + """
                gpu.draw3DModel(id, tri, 1, 0, -3, 0, 0, 0, 1, 255, 255, 0)
                gpu.drawCube(id, 0, 0, -5, 2, 0, 0, 0, 255, 0, 0)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes));
        Pixels.check(output, id(output), probes);
    }

    @Test
    void lightsShadeByLambertAndPhongAddsAHighlight() throws Exception {
        // Each draw keeps the lights it was queued with. Front-face centres of the 0.8 cubes at y = 1.3, z = -5.
        int[][] probes = {
            {12, 41, 0x502814},  // ambient 0.4: (200, 100, 50) * 0.4
            {58, 41, 0xB45A2D},  // + light along -Z at 0.5: * 0.9
            {105, 41, 0x8D2300}, // only an orange light at 45 degrees: (200 * 0.7071, 100 * 128/255 * 0.7071, 0)
            {151, 41, 0x000000}, // only a light from behind: nothing
            {81, 126, 0xB3592D}, // pyramid front face, normal (0, 1, 2)/sqrt(5), light along -Z: * 0.8944
            {81, 81, 0xE3E3E3},  // Phong: 100 + 255 * 0.5 * cos^32 of the half-angle (0.4967) = 227
        };
        String output = Game.lua(START + """
                gpu.clearLights(id)
                gpu.addAmbientLight(id, 255, 255, 255, 0.4)
                gpu.drawCube(id, -2.25, 1.3, -5, 0.8, 0, 0, 0, 200, 100, 50)
                gpu.addDirectionalLight(id, 0, 0, -1, 255, 255, 255, 0.5)
                gpu.drawCube(id, -0.75, 1.3, -5, 0.8, 0, 0, 0, 200, 100, 50)
                gpu.clearLights(id)
                gpu.addDirectionalLight(id, -1, 0, -1, 255, 128, 0, 1)
                gpu.drawCube(id, 0.75, 1.3, -5, 0.8, 0, 0, 0, 200, 100, 50)
                gpu.clearLights(id)
                gpu.addDirectionalLight(id, 0, 0, 1, 255, 255, 255, 1)
                gpu.drawCube(id, 2.25, 1.3, -5, 0.8, 0, 0, 0, 200, 100, 50)
                gpu.clearLights(id)
                gpu.addDirectionalLight(id, 0, 0, -1, 255, 255, 255, 1)
                gpu.drawPyramid(id, 0, -1.3, -5, 1, 0, 0, 0, 200, 100, 50)
                gpu.setPhongShading(id, true)
                gpu.drawCube(id, 0, 0, -5, 0.8, 0, 0, 0, 100, 100, 100)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes));
        Pixels.check(output, id(output), probes);
    }

    @Test
    void backFacesAreCulledUntilTurnedOffAndClearZBufferLetsLaterDrawsCover() throws Exception {
        int green = 0x00D700, yellow = 0xD7D700, red = 0xD70000;
        // At z = -4 with scale 0.5, the first triangle centres on x 81.5 - 142.03 * 2.1 / 4 = 7.
        int[][] probes = {
            {7, 52, BG},      // turned by Euler rotY 180: its back faces the camera
            {57, 52, green},  // Euler rotY 180 but the quaternion (0, 0, 0, 1) wins
            {106, 52, BG},    // the quaternion table {v = {0, 1, 0}, a = 0} turns it by 180 degrees about Y
            {156, 52, green}, // culling off: the back face shows, lit as if it faced the light
            {100, 136, yellow}, {81, 136, red}, // a far cube drawn after clearZBuffer covers the near triangle
        };
        String output = Game.lua(START + """
                gpu.draw3DModel(id, tri, -2.1, 1, -4, 0, 180, 0, 0.5, 0, 255, 0)
                gpu.draw3DModel(id, tri, -0.7, 1, -4, 0, 180, 0, 0.5, 0, 255, 0, 0, 0, 0, 1)
                gpu.draw3DModel(id, tri, 0.7, 1, -4, 0, 0, 0, 0.5, 0, 255, 0, {v = {0, 1, 0}, a = 0})
                gpu.setBackfaceCulling(id, false)
                gpu.draw3DModel(id, tri, 2.1, 1, -4, 0, 180, 0, 0.5, 0, 255, 0)
                print("culling=" .. tostring(gpu.getCameraInfo(id).backfaceCulling))
                gpu.draw3DModel(id, tri, 0, -1, -3, 0, 0, 0, 0.8, 255, 255, 0)
                gpu.clearZBuffer(id)
                gpu.drawCube(id, 0, -2, -6, 1, 0, 0, 0, 255, 0, 0)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes));
        Pixels.check(output, id(output), probes);
        // The camera info reports the culling switch as turned off.
        assertTrue(output.contains("culling=false"), output);
    }

    @Test
    void theCameraMovesTurnsAndFollowsItsTarget() throws Exception {
        String output = Game.lua(START + """
                local function px(tag, x, y) print(tag .. "=" .. table.concat(gpu.getPixel(id, x, y), ",")) end
                print("fov=" .. gpu.setupCamera(id, 90, 0.1, 100).fov)
                gpu.setCameraPosition(id, 0, 0, 5)
                gpu.setCameraRotation(id, 0, 90, 0)
                gpu.drawCube(id, -4, 0, 5, 2, 0, 0, 0, 255, 0, 0)
                gpu.updateDisplay(id)
                px("turned", 81, 81) px("turnedL", 50, 81) px("turnedR", 112, 81) px("turnedT", 81, 51)
                gpu.clear3D(id)
                local c = gpu.getCameraInfo(id)
                print("reset=" .. c.fov .. "," .. c.yaw .. "," .. c.z)
                gpu.clear(id, 0, 0, 64)
                gpu.lookAt(id, -3, 0, -3)
                gpu.setCameraPosition(id, 0, 3 * math.sqrt(2), 0)
                c = gpu.getCameraInfo(id)
                print("aim=" .. c.pitch .. "," .. c.yaw)
                gpu.drawCube(id, -3, 0, -3, 1, 0, 0, 0, 0, 255, 0)
                gpu.updateDisplay(id)
                """ + Pixels.lua(new int[][] {{81, 81}, {81, 50}, {50, 81}, {112, 81}}));
        // fov 90 from (0, 0, 5) turned left by 90 degrees: the cube's +X face (3 away, 27 pixels wide each way) fills
        // the middle; the default light comes from a fixed world direction: 0.2 + 0.8 / sqrt(14) = 0.4138 of 255.
        assertTrue(output.contains("fov=90"), output);
        for (String line : new String[] {"turned=106,0,0", "turnedL=0,0,64", "turnedR=0,0,64", "turnedT=0,0,64",
                "reset=60,0,0"}) {
            assertTrue(output.contains(line), line + " in " + output);
        }
        // After moving to (0, 3 * sqrt(2), 0) the camera still aims at (-3, 0, -3): it lies 3 *
        // sqrt(2) away across and 3 * sqrt(2) below, giving pitch -45 and yaw 45.
        String[] aim = output.replaceAll("(?s).*aim=([^\\n]*).*", "$1").split(",");
        assertEquals(-45, Double.parseDouble(aim[0]), 1e-9, "pitch");
        assertEquals(45, Double.parseDouble(aim[1]), 1e-9, "yaw");
        // Looking down at 45 degrees onto the cube's top face: 0.2 + 0.8 * 2 / sqrt(14) = 0.6276 of 255.
        Pixels.check(output, id(output), new int[][] {{81, 81, 0x00A000}, {81, 50, BG}, {50, 81, BG},
            {112, 81, BG}});
    }

    @Test
    void aTextureFromALuaStringShowsItsTexelsOnATexturedModel() throws Exception {
        // 2x2 texture, rows from the top: red, green / blue, white; ambient 0.5 halves it: (int) (255 * 0.5) = 127.
        int[][] probes = {
            {60, 60, 0x7F0000}, {105, 60, 0x007F00}, {60, 105, 0x00007F}, {105, 105, 0x7F7F7F},
            {81, 81, 0x007F7F}, // a sphere textured by id (as text) with a 1x1 cyan texture, in front of the quad
            {20, 20, BG}, {140, 81, BG},
        };
        String output = Game.lua(START + """
                local quad = gpu.load3DModel("v -1 -1 0\\nv 1 -1 0\\nv 1 1 0\\nv -1 1 0\\n"
                    .. "vt 0 0\\nvt 1 0\\nvt 1 1\\nvt 0 1\\nf 1/1 2/2 3/3 4/4")
                local tex = gpu.loadTextureFromImage({width = 2, height = 2,
                    pixels = string.char(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255)})
                local cyan = gpu.loadTexture(1, 1, "AP//")
                gpu.clearLights(id)
                gpu.addAmbientLight(id, 255, 255, 255, 0.5)
                gpu.draw3DModelTextured(id, quad, 0, 0, -3, 0, 0, 0, 1, tex)
                gpu.drawSphere(id, 0, 0, -2, 0.2, 12, 255, 255, 255, tostring(cyan))
                gpu.updateDisplay(id)
                gpu.unloadTexture(tex)
                gpu.unloadTexture(cyan)
                """ + Pixels.lua(probes));
        Pixels.check(output, id(output), probes);
    }

    @Test
    void modelAndTextureInfoUnloadAndErrors() {
        String output = Game.lua(START + """
                local m = gpu.load3DModel("v 0 0 0\\nv 1 0 0\\nv 1 1 0\\nv 0 1 0\\nvt 0 0\\nvn 0 0 1\\n"
                    .. "f 1/1/1 2/1/1 3/1/1 4/1/1")
                local info = gpu.get3DModelInfo(m)
                print("model=" .. info.vertices .. "," .. info.texCoords .. "," .. info.normals .. ","
                    .. info.faces .. "," .. info.triangles)
                print("unload=" .. tostring(gpu.unload3DModel(m)) .. "," .. tostring(gpu.unload3DModel(m)))
                try("info", gpu.get3DModelInfo, m)
                try("draw", gpu.draw3DModel, id, m, 0, 0, -3, 0, 0, 0, 1, 255, 255, 255)
                local t = gpu.loadTexture(1, 2, "AP//AAAA")
                local ti = gpu.getTextureInfo(t)
                print("texture=" .. ti.width .. "x" .. ti.height)
                print("unloadTexture=" .. tostring(gpu.unloadTexture(t)) .. "," .. tostring(gpu.unloadTexture(t)))
                try("texinfo", gpu.getTextureInfo, t)
                try("textured", gpu.draw3DModelTextured, id, tri, 0, 0, -3, 0, 0, 0, 1, t)
                try("sphere", gpu.drawSphere, id, 0, 0, -3, 1, 8, 255, 255, 255, tostring(t))
                try("short", gpu.loadTextureFromImage, {width = 2, height = 2, pixels = "abc"})
                try("nofaces", gpu.load3DModel, "v 0 0 0")
                try("number", gpu.load3DModel, "v 0 0 x\\nf 1 1 1")
                try("shortv", gpu.load3DModel, "v 0 0\\nf 1 1 1")
                gpu.clearAll3DModels()
                try("cleared", gpu.get3DModelInfo, tri)
                try("camera", gpu.setupCamera, id, 180, 0.1, 100)
                try("light", gpu.addDirectionalLight, id, 0, 0, 0, 255, 255, 255, 1)
                try("display", gpu.drawCube, id + 1, 0, 0, -5, 1, 0, 0, 0, 255, 0, 0)
                """);
        Map<String, String> expected = Map.ofEntries(
                Map.entry("model", "4,1,1,1,2"),
                Map.entry("unload", "true,false"),
                Map.entry("info", "Model \\d+ not found"),
                Map.entry("draw", "Failed to draw 3D model: Model \\d+ not found"),
                Map.entry("texture", "1x2"),
                Map.entry("unloadTexture", "true,false"),
                Map.entry("texinfo", "Texture \\d+ not found"),
                Map.entry("textured", "Failed to draw textured model: Texture \\d+ not found"),
                Map.entry("sphere", "Failed to draw sphere: Texture \\d+ not found"),
                Map.entry("short", "Failed to load texture from image: Texture needs width\\*height\\*3 bytes of RGB data"),
                Map.entry("nofaces", "Failed to load 3D model: OBJ data has no faces"),
                Map.entry("number", "Failed to load 3D model: .*\"x\".*"),
                Map.entry("shortv", "Failed to load 3D model: Index 3 out of bounds.*"),
                Map.entry("cleared", "Model \\d+ not found"),
                Map.entry("camera", "Failed to setup camera: Need 0 < fov < 180 and 0 < near < far"),
                Map.entry("light", "Failed to add light: Light direction must not be zero"),
                Map.entry("display", "Failed to draw cube: Display \\d+ not found"));
        for (Map.Entry<String, String> e : expected.entrySet()) {
            // The key must start a line (^ without multiline mode matches only the start of the
            // output), so "info" cannot match "texinfo"; a missing key leaves the whole output,
            // which fails the match.
            String line = output.replaceAll("(?s).*?(?:^|\\n)" + e.getKey() + "=([^\\n]*).*", "$1");
            // The whole value must match; "\\d+" stands for any id, and "\\*" is a literal star.
            assertTrue(line.matches(e.getValue()), e.getKey() + ": " + line + " in " + output);
        }
    }
}
