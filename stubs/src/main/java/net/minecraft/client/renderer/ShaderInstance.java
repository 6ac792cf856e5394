// Stand-in for net.minecraft.client.renderer.ShaderInstance: an opaque shader handle.
package net.minecraft.client.renderer;

public class ShaderInstance {
    ShaderInstance() { }
}
