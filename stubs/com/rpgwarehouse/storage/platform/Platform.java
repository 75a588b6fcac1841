// Stand-in for RPG Warehouse's Platform, bound to the stand-in host: only the members this mod calls.
package com.rpgwarehouse.storage.platform;

public class Platform {
    private static final PlatformHelper INSTANCE = new HostPlatformHelper();

    public static PlatformHelper get() {
        return INSTANCE;
    }
}
