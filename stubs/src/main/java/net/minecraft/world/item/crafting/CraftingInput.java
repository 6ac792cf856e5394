// Stand-in for net.minecraft.world.item.crafting.CraftingInput: the crafting grid, trimmed to its non-empty area.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class CraftingInput {
    public static final CraftingInput EMPTY = new CraftingInput(List.of());
    private final List<ItemStack> items;

    /**
     * Only the trimmed cells are kept; the game's input also keeps its width and height.
     */
    private CraftingInput(List<ItemStack> items) {
        this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (width == 0 || height == 0) {
            return EMPTY;
        }
        int left = width - 1;
        int right = 0;
        int top = height - 1;
        int bottom = 0;
        for (int y = 0; y < height; y++) {
            boolean rowEmpty = true;
            for (int x = 0; x < width; x++) {
                if (!items.get(x + y * width).isEmpty()) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    rowEmpty = false;
                }
            }
            if (!rowEmpty) {
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        int trimmedWidth = right - left + 1;
        int trimmedHeight = bottom - top + 1;
        if (trimmedWidth <= 0 || trimmedHeight <= 0) {
            return EMPTY;
        }
        if (trimmedWidth == width && trimmedHeight == height) {
            return new CraftingInput(List.copyOf(items));
        }
        List<ItemStack> trimmed = new ArrayList<>(trimmedWidth * trimmedHeight);
        for (int y = 0; y < trimmedHeight; y++) {
            for (int x = 0; x < trimmedWidth; x++) {
                trimmed.add(items.get(x + left + (y + top) * width));
            }
        }
        return new CraftingInput(List.copyOf(trimmed));
    }

    public ItemStack getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }
}
