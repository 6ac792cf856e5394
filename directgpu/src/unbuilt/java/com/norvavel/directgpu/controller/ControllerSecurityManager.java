package com.norvavel.directgpu.controller;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ControllerSecurityManager - Security utilities for controller access control.
 */
public class ControllerSecurityManager {

    // Track which controllers each player owns
    private static final Map<String, Set<Integer>> playerControllers = new ConcurrentHashMap<>();

    // Track controller GUIDs per player for verification
    private static final Map<String, Map<Integer, String>> controllerGUIDs = new ConcurrentHashMap<>();

    /**
     * Register a controller to a player.
     *
     * @param playerUUID Player UUID
     * @param controllerId Controller ID
     * @param guid Controller GUID for verification
     */
    public static void registerController(String playerUUID, int controllerId, String guid) {
        // Static state is shared by every caller in the process. Registering the same id again
        // keeps one set entry and replaces its GUID.
        playerControllers.computeIfAbsent(playerUUID, k -> new CopyOnWriteArraySet<>()).add(controllerId);
        // ConcurrentHashMap rejects null values, so a null guid throws NullPointerException here,
        // after ownership has already been recorded above.
        controllerGUIDs.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(controllerId, guid);
    }

    /**
     * Check if a controller is owned by a player.
     *
     * @param playerUUID Player UUID
     * @param controllerId Controller ID
     * @return true if owned, false otherwise
     */
    public static boolean isControllerOwnedByPlayer(String playerUUID, int controllerId) {
        // ConcurrentHashMap rejects null keys, so a null playerUUID throws NullPointerException
        // rather than returning false.
        Set<Integer> controllers = playerControllers.get(playerUUID);
        return controllers != null && controllers.contains(controllerId);
    }

    /**
     * Verify that a controller is owned by the player and matches the GUID registered for it.
     *
     * @param playerUUID Player UUID
     * @param controllerId Controller ID
     * @param guid Expected GUID
     * @return true if verification passes
     */
    public static boolean verifyController(String playerUUID, int controllerId, String guid) {
        if (!isControllerOwnedByPlayer(playerUUID, controllerId)) {
            return false;
        }

        Map<Integer, String> guids = controllerGUIDs.get(playerUUID);
        if (guids == null) {
            return false;
        }

        String registeredGuid = guids.get(controllerId);
        // A null guid always fails, even though the registered value can never be null.
        return guid != null && guid.equals(registeredGuid);
    }

    /**
     * Remove all controllers for a player.
     *
     * @param playerUUID Player UUID
     */
    public static void removePlayerControllers(String playerUUID) {
        playerControllers.remove(playerUUID);
        controllerGUIDs.remove(playerUUID);
    }

    /**
     * Unregister a specific controller from a player.
     *
     * @param playerUUID Player UUID
     * @param controllerId Controller ID
     */
    public static void unregisterController(String playerUUID, int controllerId) {
        Set<Integer> controllers = playerControllers.get(playerUUID);
        if (controllers != null) {
            controllers.remove(controllerId);
            // Empty inner collections are dropped so the outer maps do not keep entries for
            // players with no controllers.
            if (controllers.isEmpty()) {
                playerControllers.remove(playerUUID);
            }
        }

        Map<Integer, String> guids = controllerGUIDs.get(playerUUID);
        if (guids != null) {
            guids.remove(controllerId);
            if (guids.isEmpty()) {
                controllerGUIDs.remove(playerUUID);
            }
        }
    }

    /**
     * Get a copy of the player's controller IDs.
     *
     * @param playerUUID Player UUID
     * @return Set of controller IDs
     */
    public static Set<Integer> getPlayerControllers(String playerUUID) {
        Set<Integer> controllers = playerControllers.get(playerUUID);
        // An immutable snapshot; later registrations do not show up in it.
        return controllers != null ? Set.copyOf(controllers) : Set.of();
    }

    /**
     * Clear all tracked controllers.
     */
    public static void clearAll() {
        playerControllers.clear();
        controllerGUIDs.clear();
    }
}
