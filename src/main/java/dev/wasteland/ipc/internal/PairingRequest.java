/*
 * Checks an application's rpc.pair params against the contract registry and builds an immutable
 * request from them; grant() turns an approved request into the connection's permissions. parse
 * checks the application fields first, then each interface entry in turn: its id, repeats, the
 * installed version against the range, the listed callbacks, and the required callbacks. The first
 * fault it finds throws.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** An application's rpc.pair: who asks, from which origin, for which interfaces and callbacks. */
record PairingRequest(
        String id,
        String applicationId,
        String applicationName,
        String origin,
        Set<String> interfaces,
        Map<String, Set<String>> callbacks
) {
    /**
     * owner is always false here: AuthenticationStore builds the owner grant only from the owner
     * token.
     */
    ConnectionGrant grant() {
        return new ConnectionGrant(applicationId, applicationName, origin, false, interfaces, callbacks);
    }

    /**
     * An interface that is not installed fails with -32601; every other fault in the params is
     * -32602.
     */
    static PairingRequest parse(String id, JsonNode params, String origin, ContractRegistry registry) {
        final var applicationId = IpcEngine.requiredText(params, "applicationId", 128);
        final var applicationName = IpcEngine.requiredText(params, "applicationName", 128);
        final var requested = params.path("interfaces");
        // A missing interfaces field reads as a missing node, which is not an array, so it also
        // fails here.
        if (!requested.isArray() || requested.isEmpty()) throw invalid("interfaces must be a nonempty array");
        final var interfaces = new LinkedHashSet<String>();
        final var callbacks = new LinkedHashMap<String, Set<String>>();
        for (final var entry : requested) {
            if (!entry.isObject() || !entry.path("id").isTextual()) throw invalid("interfaces must be objects with an id");
            final var interfaceId = entry.path("id").textValue();
            // A repeated id makes add return false, so two entries with id "a.b" fail on the
            // second before the registry is asked.
            if (!interfaces.add(interfaceId)) throw invalid("Interface requested twice: " + interfaceId);
            final var registered = registry.require(interfaceId);
            final boolean satisfied;
            try {
                // An IllegalArgumentException from the range check becomes -32602, in keeping with
                // the rule that every params fault except an uninstalled interface is -32602.
                satisfied = ContractRegistry.satisfies(registered.definition().version(), entry.path("version").asText());
            } catch (final IllegalArgumentException error) {
                throw invalid("Invalid version range for " + interfaceId);
            }
            if (!satisfied) throw invalid("Installed version of " + interfaceId + " does not satisfy the range");
            final var advertised = new LinkedHashSet<String>();
            final var listed = entry.path("callbacks");
            // callbacks may be left out, since a missing node iterates as empty; any present value
            // that is not an array is refused.
            if (!listed.isMissingNode() && !listed.isArray()) throw invalid("callbacks must be an array of strings");
            for (final var callback : listed) {
                if (!callback.isTextual() || !registered.callbacks().containsKey(callback.textValue()))
                    throw invalid("Unknown callback for " + interfaceId + ": " + callback.asText());
                advertised.add(callback.textValue());
            }
            // Runs after the listed callbacks are gathered, so if a registered callback named
            // confirm is required and the entry does not list it, pairing fails.
            for (final var operation : registered.callbacks().values())
                if (operation.required() && !advertised.contains(operation.localName()))
                    throw invalid("Required callback is not advertised: " + operation.localName());
            callbacks.put(interfaceId, Set.copyOf(advertised));
        }
        // The copies make the request immutable, but the order of the requested interfaces is not
        // kept.
        return new PairingRequest(id, applicationId, applicationName, origin, Set.copyOf(interfaces), Map.copyOf(callbacks));
    }

    private static IpcException invalid(String message) {
        return new IpcException(-32602, message);
    }
}
