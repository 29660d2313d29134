// Stand-in for Fabric Loader's pre-launch entrypoint type (not served).
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
