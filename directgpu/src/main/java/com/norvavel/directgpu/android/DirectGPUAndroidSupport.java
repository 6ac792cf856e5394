/*
 * Static no-op hooks: tick and Android menu open or close calls are ignored, and getContainerId
 * returns -1 for any computer id.
 */
package com.norvavel.directgpu.android;

public final class DirectGPUAndroidSupport {
    private DirectGPUAndroidSupport() {
    }

    public static void onTick(Object controller) {
    }

    public static void onAndroidMenuOpened(int computerId, int containerId) {
    }

    public static void onAndroidMenuClosed(int computerId) {
    }

    public static int getContainerId(int computerId) {
        return -1;
    }
}
