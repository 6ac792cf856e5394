// Stand-in for net.minecraft.world.item.component.DyedItemColor: the dye colour of an item.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? FastColor.ARGB32.opaque(color.rgb()) : defaultColor;
    }
}
