/*
 * Read-only client-side view over the DirectGPUClientManager display registry, offering a list
 * snapshot, an existence check and a lookup by id.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DirectGPUClientDisplayManager {
    public static List<DirectGPUDisplay> getAllDisplays() {
        List<DirectGPUDisplay> displays = new ArrayList<>();
        // Ids come from a live concurrent key set, so a display removed between listing and lookup
        // returns null and is skipped; the returned list is a new snapshot that later changes do
        // not affect.
        for (Integer id : DirectGPUClientManager.getAllDisplayIds()) {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(id);
            if (display != null) {
                displays.add(display);
            }
        }
        return displays;
    }
    
    public static boolean displayExists(int displayId) {
        return DirectGPUClientManager.hasDisplay(displayId);
    }
    
    public static DirectGPUDisplay getDisplay(int displayId) {
        return DirectGPUClientManager.getDisplay(displayId);
    }
}
