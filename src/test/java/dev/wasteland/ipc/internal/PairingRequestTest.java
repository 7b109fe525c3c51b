/*
 * Checks that PairingRequest.parse turns pairing params into a ConnectionGrant, using a registry
 * that holds only the calc contract from IpcHarness. An interface the registry does not hold must
 * fail with code -32601. Params that are malformed, or that ask for more than the contract offers,
 * must fail with -32602.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PairingRequestTest {
    /**
     * The params are read with the shared JsonCodec.MAPPER, and the first and third arguments stay
     * fixed, so each case varies only the JSON text and the registry.
     */
    private static PairingRequest parse(ContractRegistry registry, String params) throws IOException {
        return PairingRequest.parse("c:1", JsonCodec.MAPPER.readTree(params), null, registry);
    }

    @Test
    void parseReadsThePairParamsAndRefusesWhatTheContractDoesNotOffer() throws IOException {
        final var registry = new ContractRegistry();
        registry.register(IpcHarness.calc(Duration.ofSeconds(2)));
        final var request = parse(registry, "{\"applicationId\": \"acme\", \"applicationName\": \"Acme\","
                + " \"interfaces\": [{\"id\": \"test.calc\", \"version\": \">=1.2.0 <2.0.0\", \"callbacks\": [\"confirm\"]}]}");
        // The expected grant carries the application id and name, the granted interface ids, and
        // the requested callback names per interface. The version range ">=1.2.0 <2.0.0" does not
        // appear in it.
        assertEquals(new ConnectionGrant("acme", "Acme", null, false, Set.of("test.calc"), Map.of("test.calc", Set.of("confirm"))),
                request.grant());
        // test.none is never registered, so this case gets -32601 instead of the -32602 that the
        // malformed cases below get.
        assertEquals(-32601, assertThrows(IpcException.class, () -> parse(registry, "{\"applicationId\": \"acme\","
                + " \"applicationName\": \"Acme\", \"interfaces\": [{\"id\": \"test.none\", \"version\": \"1.0.0\"}]}")).code());
        final var name = "\"applicationId\": \"acme\", \"applicationName\": \"Acme\", ";
        // Each string breaks exactly one rule: a 129-character application id, a blank name, an
        // empty interface list, a bare string instead of an object, the same interface twice, a
        // range that calc's version misses (^2.0.0), an unparsable range, callbacks given as a
        // string, or a callback calc does not offer. Passing params as the message names the case
        // that fails.
        for (final var params : List.of(
                "{\"applicationId\": \"" + "a".repeat(129) + "\", \"applicationName\": \"Acme\","
                        + " \"interfaces\": [{\"id\": \"test.calc\", \"version\": \"^1.0.0\"}]}",
                "{\"applicationId\": \"acme\", \"applicationName\": \" \", \"interfaces\": [{\"id\": \"test.calc\", \"version\": \"^1.0.0\"}]}",
                "{" + name + "\"interfaces\": []}",
                "{" + name + "\"interfaces\": [\"test.calc\"]}",
                "{" + name + "\"interfaces\": [{\"id\": \"test.calc\", \"version\": \"^1.0.0\"}, {\"id\": \"test.calc\", \"version\": \"^1.0.0\"}]}",
                "{" + name + "\"interfaces\": [{\"id\": \"test.calc\", \"version\": \"^2.0.0\"}]}",
                "{" + name + "\"interfaces\": [{\"id\": \"test.calc\", \"version\": \"latest\"}]}",
                "{" + name + "\"interfaces\": [{\"id\": \"test.calc\", \"version\": \"^1.0.0\", \"callbacks\": \"confirm\"}]}",
                "{" + name + "\"interfaces\": [{\"id\": \"test.calc\", \"version\": \"^1.0.0\", \"callbacks\": [\"other\"]}]}"))
            assertEquals(-32602, assertThrows(IpcException.class, () -> parse(registry, params)).code(), params);
    }
}
