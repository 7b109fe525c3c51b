/*
 * Checks IpcConfig.load: the default port for each side, the config directory taken from the
 * wasteland.configDir system property, and the refusal of bad port and origin settings. It also
 * checks how acceptsOrigin matches Origin header values.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.ModuleConfig;
import dev.wasteland.api.Side;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IpcConfigTest {
    private static IpcConfig load(Map<String, ?> settings) {
        return IpcConfig.load(new ModuleConfig(settings), Side.CLIENT);
    }

    @Test
    void loadFallsBackToTheSideDefaultAndRefusesBadSettings() {
        // load reads the directory from this property, so the property must be set before every
        // load.
        System.setProperty("wasteland.configDir", IpcHarness.CONFIG_DIRECTORY.toString());
        // Empty settings give port 17842 on the client and 17843 on the server.
        assertEquals(17842, load(Map.of()).port());
        assertEquals(17843, IpcConfig.load(new ModuleConfig(Map.of()), Side.SERVER).port());
        assertEquals(IpcHarness.CONFIG_DIRECTORY, load(Map.of()).configDirectory());
        // Each setting is refused: ports outside 0 to 65535, a non-string origin, a wildcard, a
        // non-loopback host, an origin with a path, and a duplicate entry.
        for (final var settings : List.<Map<String, ?>>of(
                Map.of("port", 65_536L), Map.of("port", -1L),
                Map.of("allowedOrigins", List.of(1)), Map.of("allowedOrigins", List.of("*")),
                Map.of("allowedOrigins", List.of("http://example.com")),
                Map.of("allowedOrigins", List.of("http://localhost:3000/app")),
                Map.of("allowedOrigins", List.of("app://overlay", "app://overlay"))))
            assertThrows(IllegalArgumentException.class, () -> load(settings), settings.toString());
        // Without the property, load throws. The finally block restores it so later tests in the
        // same JVM still find it.
        System.clearProperty("wasteland.configDir");
        try {
            assertThrows(IllegalStateException.class, () -> load(Map.of()));
        } finally {
            System.setProperty("wasteland.configDir", IpcHarness.CONFIG_DIRECTORY.toString());
        }
    }

    @Test
    void acceptsOriginMatchesListedOriginsAndLoopbackHttpByPort() {
        System.setProperty("wasteland.configDir", IpcHarness.CONFIG_DIRECTORY.toString());
        final var config = load(Map.of("allowedOrigins", List.of("http://localhost:3000", "app://overlay", "http://[::1]")));
        // A missing origin, given as null, is accepted.
        assertTrue(config.acceptsOrigin(null));
        assertTrue(config.acceptsOrigin("app://overlay"));
        assertTrue(config.acceptsOrigin("http://LOCALHOST:3000"));
        assertTrue(config.acceptsOrigin("http://[::1]:80"));
        assertFalse(config.acceptsOrigin("http://localhost:3001"));
        assertFalse(config.acceptsOrigin("https://localhost:3000"));
        assertFalse(config.acceptsOrigin("http://127.0.0.1:3000"));
        assertFalse(config.acceptsOrigin("app://other"));
        // The literal string null is not treated like a missing origin.
        assertFalse(config.acceptsOrigin("null"));
    }
}
