package dev.wasteland.ipc.internal;

import java.util.Map;
import java.util.Set;

/**
 * What an authenticated connection may use: its interfaces, and the callbacks it advertised per
 * interface. origin is null for native applications, which send no Origin.
 */
record ConnectionGrant(
        String applicationId,
        String applicationName,
        String origin,
        boolean owner,
        Set<String> interfaces,
        Map<String, Set<String>> callbacks
) {
    boolean grants(String interfaceId) {
        // An owner grant holds every interface requested when it authenticated.
        return interfaces.contains(interfaceId);
    }

    boolean supportsCallback(String interfaceId, String callback) {
        // An interface with no advertised callbacks supports none.
        return callbacks.getOrDefault(interfaceId, Set.of()).contains(callback);
    }
}
