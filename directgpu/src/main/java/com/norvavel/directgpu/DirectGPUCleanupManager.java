/*
 * Tracks which display ids belong to which computer, keyed by a position string, and which ids are
 * persistent. Every registered id starts out persistent. Unregistering a computer therefore frees
 * only the ids that setDisplayPersistent has since switched off. The force methods drop
 * persistence first and always remove the displays through DirectGPUManager. Both collections are
 * static and concurrent, shared by every caller.
 */
package com.norvavel.directgpu;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DirectGPUCleanupManager {
    /**
     * Keys come from makeComputerKey; the same display id may appear under more than one key.
     */
    private static final Map<String, Set<Integer>> computerToDisplay = new ConcurrentHashMap<>();
    private static final Set<Integer> persistentDisplays = ConcurrentHashMap.newKeySet();
    
    public static void registerDisplay(String computerKey, int displayId) {
        // Registering the same id twice has no extra effect because the value is a set.
        Set<Integer> displayIds = computerToDisplay.computeIfAbsent(computerKey, k -> ConcurrentHashMap.newKeySet());
        displayIds.add(displayId);
        persistentDisplays.add(displayId);
        DirectGPUMod.log("Registered display " + displayId + " for computer " + computerKey + " (Total: " + displayIds.size() + ")");
    }
    
    public static void unregisterDisplay(String computerKey) {
        // The computer's entry is removed whether or not its displays survive, so persistent ids
        // stay alive but are no longer listed under this key.
        Set<Integer> displayIds = computerToDisplay.remove(computerKey);
        if (displayIds != null) {
            DirectGPUMod.log("Unregistering " + displayIds.size() + " displays for computer " + computerKey);
            
            for (Integer displayId : displayIds) {
                if (!persistentDisplays.contains(displayId)) {

                    DirectGPUManager.removeDisplay(displayId);
                    DirectGPUMod.log("Removed non-persistent display " + displayId);
                } else {
                    DirectGPUMod.log("Display " + displayId + " is persistent, keeping it alive");
                }
            }
        }
    }
    
    public static void forceRemoveDisplay(int displayId) {
        persistentDisplays.remove(displayId);
        // Scans every computer's set because there is no index from display id back to computer.
        for (Set<Integer> displays : computerToDisplay.values()) {
            displays.remove(displayId);
        }
        DirectGPUManager.removeDisplay(displayId);
        DirectGPUMod.log("Force removed display " + displayId);
    }
    
    /**
     * For example, 10, -3, 4 gives "10,-3,4".
     */
    public static String makeComputerKey(int x, int y, int z) {
        return x + "," + y + "," + z;
    }
    
    public static void clearAllForComputer(String computerKey) {
        // Reads without removing, leaving both collections as they are and only logging the count.
        Set<Integer> displayIds = computerToDisplay.get(computerKey);
        if (displayIds != null) {
            DirectGPUMod.log("Computer " + computerKey + " cleared, but keeping " + displayIds.size() + " persistent displays");
        }
    }
    
    public static void forceRemoveAllForComputer(String computerKey) {
        Set<Integer> displayIds = computerToDisplay.remove(computerKey);
        if (displayIds != null) {
            DirectGPUMod.log("Force removing " + displayIds.size() + " displays for computer " + computerKey);
            for (Integer displayId : displayIds) {
                persistentDisplays.remove(displayId);
                DirectGPUManager.removeDisplay(displayId);
            }
        }
    }
    
    /**
     * Changing persistence removes nothing by itself; it only decides what a later
     * unregisterDisplay does with the id.
     */
    public static void setDisplayPersistent(int displayId, boolean persistent) {
        if (persistent) {
            persistentDisplays.add(displayId);
            DirectGPUMod.log("Display " + displayId + " set to persistent");
        } else {
            persistentDisplays.remove(displayId);
            DirectGPUMod.log("Display " + displayId + " set to non-persistent");
        }
    }
}
