// Stand-in launcher: does the host's part of starting the mod (FML, Minecraft's integrated game, CC:Tweaked) and runs
// a Lua program on a CC computer beside the GPU block. Not part of any host; it only drives the stand-ins.
package standin.launcher;

import com.mojang.blaze3d.vertex.PoseStack;
import dan200.computercraft.api.client.turtle.RegisterTurtleModellersEvent;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.turtle.ITurtleUpgrade;
import dan200.computercraft.api.upgrades.UpgradeBase;
import dan200.computercraft.api.upgrades.UpgradeType;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlock;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Launcher {
    public static final long TICK_MILLIS = 50;
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static Launcher instance;

    public final EventBus modBus = new EventBus();
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final BlockPos computerPos = new BlockPos(0, 64, 0);
    public final BlockPos gpuPos = computerPos.relative(Direction.EAST);
    public final BlockPos monitorPos = new BlockPos(-1, 65, -3);
    public final Minecraft client;
    public final ServerPlayer player;
    public final ServerComputer computer;
    public Object mod;

    private Launcher() throws Exception {
        openWindow();
        client = new Minecraft();
        loadMod();
        loadUpgrades();
        ServerLifecycleHooks.setCurrentServer(server);
        server.addLevel(level);
        client.level = new ClientLevel(Level.OVERWORLD);

        // The world: the computer facing south, the GPU block on its east side, a two-block monitor nearby.
        Block gpuBlock = BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("directgpu", "gpu_block"));
        BlockState computerState = ModRegistry.Blocks.COMPUTER_ADVANCED.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        BlockState monitorState = ModRegistry.Blocks.MONITOR_ADVANCED.get().defaultBlockState()
                .setValue(MonitorBlock.FACING, Direction.SOUTH).setValue(MonitorBlock.ORIENTATION, Direction.NORTH);
        for (Level world : List.<Level>of(level, client.level)) {
            world.setBlock(computerPos, computerState, Level.UPDATE_ALL);
            world.setBlock(gpuPos, gpuBlock.defaultBlockState(), Level.UPDATE_ALL);
            for (int i = 0; i < 2; i++) {
                world.setBlock(monitorPos.relative(Direction.WEST, i), monitorState, Level.UPDATE_ALL);
                // CC counts a monitor's x index along its right side: east for one facing south.
                ((MonitorBlockEntity) world.getBlockEntity(monitorPos.relative(Direction.WEST, i))).setMultiblock(1 - i, 0, 2, 1);
            }
        }

        // One player, standing south of the blocks and looking north at them.
        UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes());
        player = new ServerPlayer(server, level, uuid, "Player");
        LocalPlayer localPlayer = new LocalPlayer(client.level, uuid, "Player");
        for (net.minecraft.world.entity.Entity entity : List.of(player, localPlayer)) {
            entity.setPos(0.5, 64, 5.5);
            entity.setYRot(180);
        }
        client.player = localPlayer;
        client.gameRenderer.getMainCamera().setPosition(localPlayer.getEyePosition(1.0f));
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        ChunkPos chunk = player.chunkPosition();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(chunk.x + dx, chunk.z + dz), level));
            }
        }

        ComputerBlockEntity computerEntity = (ComputerBlockEntity) level.getBlockEntity(computerPos);
        computerEntity.setComputerID(0);
        computer = computerEntity.createServerComputer();
    }

    /** The one booted game of this process (a mod is loaded once per run, as in the game). */
    public static synchronized Launcher get() {
        if (instance == null) {
            try {
                instance = new Launcher();
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the game", e);
            }
        }
        return instance;
    }

    private static void openWindow() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (is there a display?)");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(854, 480, "DirectGPU", 0, 0);
        if (window == 0) {
            throw new IllegalStateException("GLFW could not open a window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    // FML's part: find the mod and its subscribers, construct it with its bus and container, fire the loading events.
    private void loadMod() throws Exception {
        ModList.get().setLoadedMods(List.of("minecraft", "neoforge", "computercraft", "directgpu"));
        ModContainer container = new ModContainer("directgpu", modBus);
        List<String> mods = new ArrayList<>();
        Map<String, Boolean> subscribers = new LinkedHashMap<>();
        scanModClasses(mods, subscribers);
        for (String name : mods) {
            mod = construct(Class.forName(name), container);
        }
        for (Map.Entry<String, Boolean> subscriber : subscribers.entrySet()) {
            (subscriber.getValue() ? modBus : NeoForge.EVENT_BUS).register(Class.forName(subscriber.getKey()));
        }
        // The game fires RegisterEvent for every registry, but here it fires only for these eight,
        // so a DeferredRegister for any other registry never has its entries created or bound.
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
                Registries.MENU, Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB,
                IPocketUpgrade.typeRegistry(), ITurtleUpgrade.typeRegistry())) {
            modBus.post(new RegisterEvent(key));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        runSetup(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            runSetup(new FMLClientSetupEvent());
            // The callback throws away each type and modeller, so turtle modellers registered here
            // have no effect, unlike CC:Tweaked, which keeps them.
            modBus.post(new RegisterTurtleModellersEvent((type, modeller) -> { }));
        }
    }

    // As the game does when it loads the data packs: each data/<namespace>/computercraft/{pocket,turtle}_upgrade/<name>.json
    // of a mod becomes the upgrade <namespace>:<name>, made by the upgrade type its "type" names from the item its "item" names.
    private static void loadUpgrades() throws IOException {
        loadUpgrades("pocket_upgrade", IPocketUpgrade.typeRegistry(), IPocketUpgrade.REGISTRY);
        loadUpgrades("turtle_upgrade", ITurtleUpgrade.typeRegistry(), ITurtleUpgrade.REGISTRY);
    }

    @SuppressWarnings("unchecked")
    private static <T extends UpgradeBase> void loadUpgrades(String folder, ResourceKey<? extends Registry<UpgradeType<? extends T>>> typeKey,
            ResourceKey<Registry<T>> key) throws IOException {
        Registry<UpgradeType<? extends T>> types = (Registry<UpgradeType<? extends T>>) BuiltInRegistries.REGISTRY.get(typeKey.location());
        Registry<T> existing = (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
        Registry<T> upgrades = existing != null ? existing : Registry.register(BuiltInRegistries.REGISTRY, key.location(), new MappedRegistry<>(key));
        forEachModFile(".json", (root, file) -> {
            Path name = root.relativize(file);
            if (name.getNameCount() != 5 || !name.getName(0).toString().equals("data") || !name.getName(2).toString().equals("computercraft")
                    || !name.getName(3).toString().equals(folder)) {
                return;
            }
            Map<String, String> definition;
            try (InputStream in = Files.newInputStream(file)) {
                definition = readJsonStrings(in);
            }
            UpgradeType<? extends T> type = types.get(ResourceLocation.parse(definition.get("type")));
            ItemStack item = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(definition.get("item"))));
            String path = name.getName(4).toString();
            Registry.register(upgrades, ResourceLocation.fromNamespaceAndPath(name.getName(1).toString(), path.substring(0, path.length() - 5)),
                    type.fromItem(item));
        });
    }

    private static final Pattern JSON_STRING_MEMBER = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"");

    /** The string members of a flat JSON object, as data-pack files such as upgrade and recipe definitions have them. */
    public static Map<String, String> readJsonStrings(InputStream in) throws IOException {
        Map<String, String> members = new LinkedHashMap<>();
        Matcher matcher = JSON_STRING_MEMBER.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            members.put(matcher.group(1), matcher.group(2));
        }
        return members;
    }

    /**
     * FML dispatches these setup events to mods in parallel, but here the event is posted on the
     * calling thread and its enqueued work runs straight after.
     */
    private void runSetup(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    private static Object construct(Class<?> modClass, ModContainer container) throws Exception {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // FML injects only parameter types it supports, but here any parameter that is neither
            // a ModContainer nor a Dist gets the mod bus.
            args[i] = type.isInstance(container) ? container : type == Dist.class ? FMLEnvironment.dist : container.getEventBus();
        }
        return constructor.newInstance(args);
    }

    // Reads the annotations of every class beside the mod's metadata without loading the classes, as FML's scan does.
    private static void scanModClasses(List<String> mods, Map<String, Boolean> subscribers) throws IOException {
        forEachModFile(".class", (root, file) -> {
            try (InputStream in = Files.newInputStream(file)) {
                new ClassReader(in).accept(new AnnotationScanner(mods, subscribers), ClassReader.SKIP_CODE);
            }
        });
    }

    private interface ModFileAction {
        void accept(Path root, Path file) throws IOException;
    }

    // Each file with the ending in every mod's files (a folder, or a jar opened as a file system), found by its metadata.
    private static void forEachModFile(String ending, ModFileAction action) throws IOException {
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = URI.create(url.toString().replace("META-INF/neoforge.mods.toml", ""));
            FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
            Path root = jar != null ? jar.getPath("/") : Path.of(uri);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(ending)).toList()) {
                    action.accept(root, file);
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }
    }

    private static final class AnnotationScanner extends ClassVisitor {
        private final List<String> mods;
        private final Map<String, Boolean> subscribers;
        private String className;

        AnnotationScanner(List<String> mods, Map<String, Boolean> subscribers) {
            super(Opcodes.ASM9);
            this.mods = mods;
            this.subscribers = subscribers;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            className = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (descriptor.equals(MOD_ANNOTATION)) {
                mods.add(className);
            } else if (descriptor.equals(SUBSCRIBER_ANNOTATION)) {
                // FML also filters subscribers by the annotation's modid, but here that member is
                // ignored, so every annotated class found in any mod's files is registered.
                subscribers.put(className, false);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    private boolean sided;
                    private boolean onThisSide;

                    @Override
                    public void visitEnum(String name, String enumDescriptor, String value) {
                        if (name.equals("bus")) {
                            subscribers.put(className, value.equals("MOD"));
                        }
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!name.equals("value")) {
                            return null;
                        }
                        sided = true;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String ignored, String enumDescriptor, String dist) {
                                onThisSide |= dist.equals(FMLEnvironment.dist.name());
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        if (sided && !onThisSide) {
                            subscribers.remove(className);
                        }
                    }
                };
            }
            return null;
        }
    }

    /** One game tick: the server's (tasks, block entities with the computer, tick event), then the client's and a frame. */
    public void tick() {
        server.runTasks();
        level.tickBlockEntities();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        server.runTasks();

        client.runTasks();
        client.level.tickBlockEntities();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        renderFrame();
    }

    private void renderFrame() {
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        // The game renders every visible block entity, but here only the computer's renderer runs,
        // so the monitors are not drawn through their renderers.
        for (BlockPos pos : List.of(computerPos)) {
            BlockEntity entity = client.level.getBlockEntity(pos);
            @SuppressWarnings("unchecked")
            BlockEntityRenderer<BlockEntity> renderer = entity == null ? null : (BlockEntityRenderer<BlockEntity>) renderers.get(entity.getType());
            if (renderer != null) {
                renderer.render(entity, 1.0f, poseStack, buffers, 0xF000F0, 0);
            }
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, client.gameRenderer.getMainCamera()));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Runs a Lua program on the computer, ticking the game every {@link #TICK_MILLIS} until it ends or time runs out. */
    public boolean run(String source, String name, long timeoutMillis) {
        computer.start(source, name);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (computer.isRunning() && System.currentTimeMillis() < deadline) {
            long next = System.currentTimeMillis() + TICK_MILLIS;
            tick();
            sleepUntil(next);
        }
        boolean finished = !computer.isRunning();
        for (int i = 0; i < 10; i++) {
            long next = System.currentTimeMillis() + TICK_MILLIS;
            tick();
            sleepUntil(next);
        }
        return finished;
    }

    private static void sleepUntil(long time) {
        long wait = time - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Reads a GL texture back from GL as an image (RGBA, top row first). */
    public static BufferedImage readTexture(int textureId) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = pixels.get(i) & 0xFF, g = pixels.get(i + 1) & 0xFF, b = pixels.get(i + 2) & 0xFF, a = pixels.get(i + 3) & 0xFF;
                image.setRGB(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
        return image;
    }

    /** Writes each texture as display-ID.png into the folder. */
    public static List<Path> writeTextures(Iterable<Integer> displayIds, IntFunction<Integer> textureOf, Path folder) throws IOException {
        Files.createDirectories(folder);
        List<Path> written = new ArrayList<>();
        for (int id : displayIds) {
            Integer texture = textureOf.apply(id);
            if (texture != null && texture > 0) {
                Path file = folder.resolve("display-" + id + ".png");
                ImageIO.write(readTexture(texture), "png", file.toFile());
                written.add(file);
            }
        }
        return written;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Launcher <program.lua> <png folder>");
            System.exit(2);
        }
        Path script = Path.of(args[0]).toAbsolutePath();
        Launcher game = get();
        game.computer.setFileRoot(script.getParent());
        boolean finished = game.run(Files.readString(script, java.nio.charset.StandardCharsets.ISO_8859_1), script.getFileName().toString(), 120_000);
        if (game.computer.getError() != null) {
            System.out.println("Lua error: " + game.computer.getError());
        } else if (!finished) {
            System.out.println("The program was still running after 120 s");
        }
        ClientDisplays displays = ClientDisplays.find();
        for (Path file : writeTextures(displays.ids(), displays::textureOf, Path.of(args[1]))) {
            System.out.println("wrote " + file);
        }
        System.exit(game.computer.getError() == null && finished ? 0 : 1);
    }
}
