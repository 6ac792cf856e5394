// Stand-in for net.minecraft.client.renderer.GameRenderer: the main camera and the core shader handles.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * Fixed empty handles; Minecraft loads these core shaders from resources.
     */
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance();
    private static final ShaderInstance POSITION_TEX_SHADER = new ShaderInstance();

    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR_SHADER;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX_SHADER;
    }
}
