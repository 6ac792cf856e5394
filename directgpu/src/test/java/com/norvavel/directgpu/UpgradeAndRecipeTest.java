/*
 * Exercises the GPU as an item and an upgrade: the pocket combine and split recipes, the pocket
 * and turtle upgrades each driving a separate ServerComputer, and the creative tab. Recipes are
 * built from the mod's JSON recipe files through the serializer their "type" names, then matched
 * and assembled against CraftingInput grids. The upgrade tests give an OwnComputer the GPU
 * peripherals, run Lua while ticking the game, and read the drawn colour back from the client's
 * display texture. OwnComputer clears its peripherals' displays when it is created and when it is
 * closed.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.directgpu.pocket.PocketDisplayTracker;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.turtle.ITurtleAccess;
import dan200.computercraft.api.turtle.ITurtleUpgrade;
import dan200.computercraft.api.turtle.TurtleSide;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.launcher.ClientDisplays;
import standin.launcher.Launcher;

class UpgradeAndRecipeTest {
    /**
     * This one id is used to look up the pocket upgrade and the turtle upgrade, and it is also the
     * id recorded on an upgraded pocket computer.
     */
    private static final ResourceLocation GPU_ID = ResourceLocation.fromNamespaceAndPath("directgpu", "gpu_block");
    private static final ItemStack EMPTY = ItemStack.EMPTY;
    /**
     * The game's server level. It serves as the source of registries and recipe matching, and as
     * the turtle's level.
     */
    private final ServerLevel level = Game.GAME.level;

    @Test
    void aPocketComputerAndTheGpuCraftIntoAGpuPocketAndSplitBack() throws IOException {
        CustomRecipe combine = recipe("pocket_combine");
        CustomRecipe split = recipe("pocket_split");
        ItemStack pocket = new ItemStack(ModRegistry.Items.POCKET_COMPUTER_ADVANCED.get());

        // The pocket and the GPU sit in the middle column rather than at the top left, so this
        // checks that the combine recipe does not depend on their position.
        CraftingInput grid = CraftingInput.of(3, 3, List.of(EMPTY, pocket, EMPTY, EMPTY, EMPTY, gpuItem(), EMPTY, EMPTY, EMPTY));
        assertTrue(combine.matches(grid, level));
        ItemStack gpuPocket = combine.assemble(grid, level.registryAccess());
        assertSame(pocket.getItem(), gpuPocket.getItem());
        assertEquals(GPU_ID, PocketComputerItem.getUpgradeWithData(gpuPocket).holder().key().location());
        assertSame(gpuItem().getItem(), PocketComputerItem.getUpgrade(gpuPocket).getCraftingItem().getItem());
        // assemble must build a new stack: the pocket in the grid still has no upgrade afterwards.
        assertNull(PocketComputerItem.getUpgrade(pocket), "the ingredient was changed");

        // A 1x1 grid holding only the upgraded pocket is enough to split it.
        CraftingInput back = CraftingInput.of(1, 1, List.of(gpuPocket));
        assertTrue(split.matches(back, level));
        ItemStack plain = split.assemble(back, level.registryAccess());
        assertSame(pocket.getItem(), plain.getItem());
        assertNull(PocketComputerItem.getUpgrade(plain));
        // assemble yields the plain pocket, while the GPU comes back as the remaining item in the
        // pocket's slot, index 0.
        assertSame(gpuItem().getItem(), split.getRemainingItems(back).get(0).getItem(), "the GPU is not given back");
    }

    @Test
    void theRecipesRefuseEverythingButOnePocketAndOneGpu() throws IOException {
        CustomRecipe combine = recipe("pocket_combine");
        CustomRecipe split = recipe("pocket_split");
        ItemStack pocket = new ItemStack(ModRegistry.Items.POCKET_COMPUTER_NORMAL.get());
        // An upgraded normal pocket, used for the "already upgraded" case and the split cases.
        ItemStack gpuPocket = combine.assemble(grid(pocket, gpuItem()), level.registryAccess());
        ItemStack other = new ItemStack(ModRegistry.Items.POCKET_COMPUTER_ADVANCED.get());

        assertFalse(combine.matches(grid(pocket), level), "no GPU");
        assertFalse(combine.matches(grid(pocket, gpuItem(), gpuItem()), level), "two GPUs");
        assertFalse(combine.matches(grid(pocket, other, gpuItem()), level), "two pockets");
        assertFalse(combine.matches(grid(gpuPocket, gpuItem()), level), "already upgraded");
        // A new, unregistered Item represents any unrelated item placed in the grid.
        assertFalse(combine.matches(grid(pocket, gpuItem(), new ItemStack(new Item(new Item.Properties()))), level), "another item");
        assertFalse(split.matches(grid(pocket), level), "no GPU to split off");
        assertFalse(split.matches(grid(gpuPocket, gpuItem()), level), "another item");
        assertFalse(split.matches(grid(gpuPocket, gpuPocket.copy()), level), "two pockets");
    }

    @Test
    void theGpuPocketsUpgradeGivesItsComputerAGpuWithAMapDisplay() throws Exception {
        // Pocket computer 8 gets the upgrade's peripheral on its back side; the supplier passed in
        // returns the game's player.
        try (OwnComputer pocket = new OwnComputer(8, Map.of("back", gpu().createPeripheral(() -> Game.GAME.player)))) {
            String out = pocket.lua("""
                    local gpu = peripheral.wrap("back")
                    local id = gpu.createDisplay("map", 64, 32)
                    gpu.clear(id, 255, 0, 0) gpu.updateDisplay(id)
                    print(peripheral.getType("back"))
                    """);
            assertEquals("directgpu\n", out);
            // The map display that computer 8 made is looked up by computer id. The pocket tracker
            // must know the same display under a UUID built with nameUUIDFromBytes from
            // "directgpu-pocket-computer:8". That is a name-based UUID, so it is the same every
            // time for a given computer id.
            int display = DirectGPUPeripheral.MAP_DISPLAY_REGISTRY.get(8);
            String instance = UUID.nameUUIDFromBytes("directgpu-pocket-computer:8".getBytes(StandardCharsets.UTF_8)).toString();
            assertEquals(display, PocketDisplayTracker.getMapDisplayForInstance(instance));
            // The red clear must have reached the client's texture; pixel (10,10) lies inside the
            // 64x32 display.
            assertEquals(0xFF0000, Game.rgb(clientTexture(display), 10, 10));
        }
    }

    @Test
    void aTurtleWithTheGpuUpgradeOnEachSideHasTwoWorkingGpus() throws Exception {
        ITurtleUpgrade upgrade = registry(ITurtleUpgrade.REGISTRY).get(GPU_ID);
        assertSame(gpuItem().getItem(), upgrade.getCraftingItem().getItem());
        // Only the level and the position are supplied. Every other ITurtleAccess method keeps the
        // default body the interface gives it.
        ITurtleAccess turtle = new ITurtleAccess() {
            @Override
            public Level getLevel() {
                return level;
            }

            @Override
            public BlockPos getPosition() {
                return new BlockPos(4, 64, 4);
            }
        };
        // Computer 9 gets one peripheral per turtle side from the same upgrade, so the test shows
        // that the two are separate GPUs.
        try (OwnComputer computer = new OwnComputer(9, Map.of("left", upgrade.createPeripheral(turtle, TurtleSide.LEFT),
                "right", upgrade.createPeripheral(turtle, TurtleSide.RIGHT)))) {
            // print separates its values with tabs, and the split below relies on that.
            String out = computer.lua("""
                    local gpu, other = peripheral.wrap("left"), peripheral.wrap("right")
                    local id = gpu.createDisplay(0, 0, 0, "south", 1, 1, 1, true)
                    gpu.clear(id, 0, 0, 255) gpu.updateDisplay(id)
                    local info = gpu.getDisplayInfo(id)
                    print(peripheral.getType("left"), id, info.x, info.y, info.z, #other.listDisplays())
                    """);
            String[] fields = out.trim().split("\t");
            assertEquals("directgpu", fields[0], out);
            // The right-side GPU lists no displays, which shows that a display belongs only to the
            // peripheral that created it.
            assertEquals("0", fields[5], "the right GPU sees the left one's display");
            BlockPos origin = new BlockPos(Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
            // The display id Lua sees is local to the block position reported by getDisplayInfo.
            // getGlobalId turns it into the id under which the client keeps the texture.
            int display = DirectGPUBlockScopedManager.getGlobalId(origin, level, Integer.parseInt(fields[1]));
            assertEquals(0x0000FF, Game.rgb(clientTexture(display), 100, 100));
        }
    }

    @Test
    void theCreativeTabShowsTheGpuBlockUnderItsTranslatedTitle() throws IOException {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("directgpu", "directgpu_tab"));
        // buildContents fills the tab's item lists, and getDisplayItems then reads what it
        // produced.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, level.registryAccess()));
        assertEquals(List.of(gpuItem().getItem()), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertSame(gpuItem().getItem(), tab.getIconItem().getItem());
        // getString here yields the translation key, and the English lang file must map that key
        // to "DirectGPU".
        assertEquals("DirectGPU", json("assets/directgpu/lang/en_us.json").get(tab.getDisplayName().getString()));
    }

    /**
     * Reads the texture that the client holds for a global display id into an image. The test
     * fails if the client has no such display.
     */
    private static BufferedImage clientTexture(int globalId) throws ReflectiveOperationException {
        Integer texture = ClientDisplays.find().textureOf(globalId);
        assertNotNull(texture, "the client has no display " + globalId);
        return Launcher.readTexture(texture);
    }

    // A recipe of the mod's data pack, made as the game's recipe manager makes it: by the serializer its "type" names.
    private static CustomRecipe recipe(String name) throws IOException {
        Map<String, String> definition = json("data/directgpu/recipe/" + name + ".json");
        SimpleCraftingRecipeSerializer<?> serializer =
                (SimpleCraftingRecipeSerializer<?>) BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(definition.get("type")));
        // The JSON "category" string, for example "misc", becomes the CraftingBookCategory
        // constant by upper-casing it.
        CustomRecipe recipe = serializer.create(CraftingBookCategory.valueOf(definition.get("category").toUpperCase()));
        // Ensures the serializer named by "type" creates recipes that report that same serializer.
        assertSame(serializer, recipe.getSerializer(), name + " names another serializer");
        return recipe;
    }

    private static Map<String, String> json(String resource) throws IOException {
        // The resource comes from the test classpath, and try-with-resources closes the stream
        // once readJsonStrings has read it.
        try (InputStream in = UpgradeAndRecipeTest.class.getClassLoader().getResourceAsStream(resource)) {
            return Launcher.readJsonStrings(in);
        }
    }

    /**
     * Returns a fresh stack on each call, so tests never share or change one stack instance.
     */
    private static ItemStack gpuItem() {
        return new ItemStack(DirectGPURegistry.GPU_BLOCK_ITEM.get());
    }

    private IPocketUpgrade gpu() {
        return registry(IPocketUpgrade.REGISTRY).get(GPU_ID);
    }

    /**
     * registryOrThrow fails if the level's registry access has no registry under the key.
     */
    private <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        return level.registryAccess().registryOrThrow(key);
    }

    // A 3x3 grid holding the stacks from the top left.
    private static CraftingInput grid(ItemStack... stacks) {
        // Arrays.asList is fixed in size, so the stacks are copied into an ArrayList before
        // padding with empty stacks up to 9 slots. More than 9 stacks are passed on as they are.
        List<ItemStack> items = new ArrayList<>(Arrays.asList(stacks));
        while (items.size() < 9) {
            items.add(EMPTY);
        }
        return CraftingInput.of(3, 3, items);
    }

    // A computer of its own (the pocket computer or the turtle) with the given peripherals, run with the game ticking;
    // closing it clears its GPUs' displays and turns it off.
    private static final class OwnComputer implements AutoCloseable {
        private final ServerComputer computer;

        OwnComputer(int id, Map<String, IPeripheral> peripherals) {
            // An advanced computer with the given id. The id also keys per-computer state, such as
            // the entry in MAP_DISPLAY_REGISTRY that the pocket test reads.
            computer = new ServerComputer(id, ComputerFamily.ADVANCED);
            peripherals.forEach(computer::setPeripheral);
            // Runs CLEAR before anything else, so the test's script starts with its GPUs holding
            // no displays.
            lua(CLEAR);
        }

        String lua(String source) {
            // The output length before the run is recorded so that only this run's output is
            // returned.
            int start = computer.getOutput().length();
            computer.start(source, "test.lua");
            // Ticks until the program ends, for at most 600 ticks; each tick also sleeps for
            // TICK_MILLIS.
            for (int ticks = 0; ticks < 600 && computer.isRunning(); ticks++) {
                tick();
            }
            // Ten further ticks run after the program stops, before the caller inspects the game
            // or the client.
            for (int i = 0; i < 10; i++) {
                tick();
            }
            assertFalse(computer.isRunning(), "the program did not end");
            assertNull(computer.getError(), "Lua error");
            return computer.getOutput().substring(start);
        }

        @Override
        public void close() {
            // Clears the displays while the computer is still running, then stops it.
            lua(CLEAR);
            computer.stop();
        }
    }

    /**
     * Calls clearAllDisplays on every attached peripheral by name, so each peripheral given to
     * OwnComputer must provide that method.
     */
    private static final String CLEAR = "for _, name in ipairs(peripheral.getNames()) do peripheral.wrap(name).clearAllDisplays() end";

    /**
     * Advances the game by one tick, then waits one tick's worth of time. An interrupt ends the
     * wait early and sets the thread's interrupt flag again for the caller.
     */
    private static void tick() {
        Game.GAME.tick();
        try {
            Thread.sleep(Launcher.TICK_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
