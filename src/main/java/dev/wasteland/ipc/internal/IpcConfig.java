/*
 * Builds the IPC listener settings from module configuration and a system property, and decides
 * whether a WebSocket Origin header is acceptable. load checks the port, each configured origin
 * and the configuration directory before it builds the record. A record it returns therefore holds
 * a port in 0 to 65535, distinct checked origins and an absolute normalized directory.
 * acceptsOrigin first tries an exact string match, then compares scheme, loopback host and
 * effective port.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.ModuleConfig;
import dev.wasteland.api.Side;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

record IpcConfig(
        int port,
        Set<String> allowedOrigins,
        Path configDirectory
) {
    static final int DEFAULT_CLIENT_PORT = 17842;
    static final int DEFAULT_SERVER_PORT = 17843;

    static IpcConfig load(ModuleConfig config, Side side) {
        // A missing port falls back by side: 17842 on the client and 17843 otherwise. The value
        // stays a long so out-of-range numbers are caught before the int cast in the constructor
        // call.
        final long port = config.integer("port")
                .orElse((long) (side == Side.CLIENT ? DEFAULT_CLIENT_PORT : DEFAULT_SERVER_PORT));
        // Port 0 requests a port chosen by the operating system.
        if (port < 0 || port > 65_535) throw new IllegalArgumentException("port must be between 0 and 65535");

        final var origins = new LinkedHashSet<String>();
        for (final var value : config.array("allowedOrigins")) {
            if (!(value instanceof String origin))
                throw new IllegalArgumentException("allowedOrigins must contain only strings");
            validateOrigin(origin);
            if (!origins.add(origin)) throw new IllegalArgumentException("Duplicate allowed origin: " + origin);
        }
        final var configured = System.getProperty("wasteland.configDir", "");
        // There is no fallback directory: a missing or blank property stops loading.
        if (configured.isBlank()) throw new IllegalStateException("wasteland.configDir is required");
        final var directory = Path.of(configured).toAbsolutePath().normalize();
        return new IpcConfig((int) port, Set.copyOf(origins), directory);
    }

    boolean acceptsOrigin(String origin) {
        // A request with no Origin header or a blank one is accepted here, as is any exact match,
        // including the literal null entry.
        if (origin == null || origin.isBlank() || allowedOrigins.contains(origin)) return true;
        try {
            final var requested = new URI(origin);
            if (!isLoopbackHttp(requested)) return false;
            return allowedOrigins.stream()
                    .map(IpcConfig::uri)
                    .anyMatch(allowed -> allowed != null
                            && isLoopbackHttp(allowed)
                            && requested.getScheme().equalsIgnoreCase(allowed.getScheme())
                            && requested.getHost().equalsIgnoreCase(allowed.getHost())
                            && effectivePort(requested) == effectivePort(allowed));
        } catch (final URISyntaxException ignored) {
            return false;
        }
    }

    private static void validateOrigin(String origin) {
        if (origin.isBlank() || origin.equals("*"))
            throw new IllegalArgumentException("allowedOrigins entries must be nonblank origins");
        // Browsers send the literal string null for opaque origins, and it is allowed only as an
        // exact-match entry.
        if (origin.equals("null")) return;
        try {
            final var uri = new URI(origin);
            if (uri.getScheme() == null || uri.getUserInfo() != null || (uri.getPath() != null && !uri.getPath().isEmpty())
                    || uri.getQuery() != null || uri.getFragment() != null)
                throw new IllegalArgumentException("Invalid origin: " + origin);
            // Schemes other than http and https pass with any host.
            if ((uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
                    && !isLoopbackHttp(uri))
                throw new IllegalArgumentException("HTTP origins must use a loopback host: " + origin);
        } catch (final URISyntaxException error) {
            throw new IllegalArgumentException("Invalid origin: " + origin, error);
        }
    }

    private static URI uri(String origin) {
        try {
            return new URI(origin);
        } catch (final URISyntaxException ignored) {
            // An entry that cannot be parsed becomes null and is skipped by the null check in
            // acceptsOrigin.
            return null;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    private static boolean isLoopbackHttp(URI uri) {
        if (uri.getScheme() == null || (!uri.getScheme().equalsIgnoreCase("http")
                && !uri.getScheme().equalsIgnoreCase("https"))) return false;
        final var host = uri.getHost();
        return host != null && (host.equalsIgnoreCase("localhost")
                || host.equals("127.0.0.1")
                || host.equals("::1")
                || host.equals("[::1]"));
    }
}
