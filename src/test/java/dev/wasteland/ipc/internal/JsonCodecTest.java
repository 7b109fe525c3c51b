/*
 * Checks JsonCodec's request parsing limits, and that converting JSON to IpcValue and back keeps
 * key order and exact decimals.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.internal.jackson.databind.node.JsonNodeFactory;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonCodecTest {
    @Test
    void parseRequestRefusesDuplicateKeysBatchesAndOversizeMessages() throws IOException {
        assertEquals("2.0", JsonCodec.parseRequest("{\"jsonrpc\":\"2.0\"}").path("jsonrpc").asText());
        // A duplicate key is refused even inside a nested object.
        assertThrows(IOException.class, () -> JsonCodec.parseRequest("{\"id\":1,\"nested\":{\"a\":1,\"a\":2}}"));
        // A top-level array, which is a JSON-RPC batch, is refused.
        assertThrows(IllegalArgumentException.class, () -> JsonCodec.parseRequest("[{\"jsonrpc\":\"2.0\"}]"));
        // MAX_MESSAGE_BYTES characters of padding plus the surrounding JSON go past the limit,
        // both when parsing and when writing.
        final var padding = "x".repeat(JsonCodec.MAX_MESSAGE_BYTES);
        assertThrows(JsonCodec.MessageTooLargeException.class, () -> JsonCodec.parseRequest("{\"a\":\"" + padding + "\"}"));
        final var outbound = JsonNodeFactory.instance.objectNode().put("a", padding);
        assertThrows(JsonCodec.MessageTooLargeException.class, () -> JsonCodec.write(outbound));
    }

    @Test
    void valuesRoundTripWithTheirKeyOrderAndExactNumbers() throws IOException {
        // z comes before a to check that insertion order is kept, and the 39-digit decimal must
        // survive without rounding.
        final var text = "{\"z\":3.14159265358979323846264338327950288,\"a\":[true,null,\"s\"],\"m\":{\"y\":2,\"b\":3}}";
        assertEquals(text, JsonCodec.write(JsonCodec.toJson(JsonCodec.fromJson(JsonCodec.parseRequest(text)))));
    }
}
