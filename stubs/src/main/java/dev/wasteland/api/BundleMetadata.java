// Stand-in for the host: the metadata of the game that the framework runs in.
package dev.wasteland.api;

public record BundleMetadata(String pzVersion) {
}
