// Stand-in for the host: what the modding framework hands a module when it boots it.
package dev.wasteland.api;

public record ModuleContext(ModuleConfig config, Side side, LuaBridge lua, ModuleLogger logger, BundleMetadata bundle) {
}
