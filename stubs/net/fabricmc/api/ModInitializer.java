// Stand-in for Fabric's loader API, which no registry here serves: a mod's main entry point.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
