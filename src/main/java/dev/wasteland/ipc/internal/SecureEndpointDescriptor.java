package dev.wasteland.ipc.internal;

import dev.wasteland.api.Side;
import dev.wasteland.ipc.internal.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The file through which local applications find the endpoint and the owner token:
 * {@code <configDirectory>/wl-ipc-<side>.json}, readable by its owner alone.
 */
final class SecureEndpointDescriptor {
    private final Path file;
    private final String ownerToken;

    SecureEndpointDescriptor(Path configDirectory, Side side, int port, String protocolVersion, String pzVersion,
                             String ownerToken) throws IOException {
        // One file per side, so a client and a server sharing a configuration directory keep
        // separate files.
        this.file = configDirectory.resolve("wl-ipc-" + side.wireName() + ".json");
        this.ownerToken = ownerToken;
        final var json = JsonNodeFactory.instance.objectNode();
        json.put("protocolVersion", protocolVersion);
        json.put("side", side.wireName());
        // The endpoint is always the loopback address.
        json.put("endpoint", "ws://127.0.0.1:" + port);
        json.put("port", port);
        json.put("pid", ProcessHandle.current().pid());
        json.put("pzVersion", pzVersion);
        json.put("token", ownerToken);
        Files.createDirectories(configDirectory);
        // The temporary file is created owner-only, so the token is never readable by others, and
        // is then moved into place in one step.
        final var temporary = configDirectory.getFileSystem().supportedFileAttributeViews().contains("posix")
                ? Files.createTempFile(configDirectory, "wl-ipc-", ".tmp",
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
                : Files.createTempFile(configDirectory, "wl-ipc-", ".tmp");
        try {
            Files.writeString(temporary, JsonCodec.write(json), StandardCharsets.UTF_8);
            // ATOMIC_MOVE means readers see the old file or the new one whole. Where the file
            // system cannot move atomically, the move throws and construction fails.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move there is nothing to delete. After a failure this removes the
            // temporary copy of the token.
            Files.deleteIfExists(temporary);
        }
    }

    Path file() {
        return file;
    }

    /** A later boot may have replaced the file; only a file that still holds this token is deleted. */
    void deleteIfOwned() {
        try {
            // A file without a token member reads as an empty string and is kept.
            if (ownerToken.equals(JsonCodec.MAPPER.readTree(file.toFile()).path("token").asText()))
                Files.deleteIfExists(file);
        } catch (final IOException ignored) {
            // A missing or unreadable file is not ours to delete.
        }
    }
}
