// Stand-in for net.minecraft.client.Minecraft: the client singleton with its world, player, screen and task queue.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final GameRenderer gameRenderer = new GameRenderer();

    private final Thread gameThread;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private volatile boolean pause;

    // Made on the thread that holds the GL context; that thread becomes the client and render thread.
    public Minecraft() {
        gameThread = Thread.currentThread();
        RenderSystem.initRenderThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    // Runs the queued tasks on the calling (client) thread; a failing task is reported and the rest still run.
    public void runTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                System.err.println("Error executing task on Client");
                e.printStackTrace();
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public boolean isPaused() {
        return pause;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
