// Stand-in for Fabric's loader API, which no registry here serves: a mod's client entry point.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
