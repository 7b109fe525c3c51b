/*
 * Checks ContractRegistry's two jobs. register refuses OpenRPC documents whose parameter schemas
 * or declared errors break its rules, and it refuses a second registration of the same interface.
 * validate and validateError check live params, results and errors against a registered method.
 * Each case builds a one-method document through store, so only one schema or one errors block
 * changes per case while the Java registration stays fixed.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcMethod;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ContractRegistryTest {
    /**
     * A base64 image schema capped at 4 decoded bytes; validate uses it to show that the cap
     * counts decoded bytes, not encoded characters.
     */
    private static final String BLOB = "{\"type\": \"string\", \"contentEncoding\": \"base64\","
            + " \"contentMediaType\": \"image/png\", \"x-wasteland-max-decoded-bytes\": 4}";

    /** test.store 1.0.0 with one worker method, put, whose one parameter has the given schema. */
    private static IpcInterface store(String parameterSchema, String errors) {
        // The method's 1000 ms timeout matches the one second given to the Java IpcMethod below.
        // The parameter schema and errors text are spliced in raw, so each must be a valid JSON
        // fragment on its own.
        final var document = """
                {"openrpc": "1.3.2", "info": {"title": "Store", "version": "1.0.0"}, "methods": [
                  {"name": "test.store.put", "x-wasteland-kind": "method", "x-wasteland-execution": "WORKER",
                   "x-wasteland-timeout-ms": 1000,
                   "params": [{"name": "data", "required": true, "schema": %s}],
                   "result": {"name": "ok", "schema": {"type": "boolean"}}, %s}]}
                """.formatted(parameterSchema, errors);
        return new IpcInterface("test.store", "1.0.0", "Store", document,
                Map.of("put", new IpcMethod(ExecutionMode.WORKER, Duration.ofSeconds(1),
                        (context, params) -> CompletableFuture.completedFuture(null))),
                Map.of(), Map.of());
    }

    private static JsonNode json(String text) throws IOException {
        return JsonCodec.MAPPER.readTree(text);
    }

    @Test
    void registerRefusesSchemasAndErrorsThatBreakTheRules() {
        // Each schema is refused: two use $ref, one is base64 with no contentMediaType, one puts a
        // blob-marked string inside array items, and one asks for 4194305 decoded bytes, which is
        // 4 MiB plus one.
        for (final var schema : List.of(
                "{\"$ref\": \"#/definitions/x\"}",
                "{\"type\": \"object\", \"properties\": {\"x\": {\"$ref\": \"#\"}}}",
                "{\"type\": \"string\", \"contentEncoding\": \"base64\", \"x-wasteland-max-decoded-bytes\": 4}",
                "{\"type\": \"array\", \"items\": {\"type\": \"string\", \"x-wasteland-blob\": true, \"contentMediaType\": \"a/b\","
                        + " \"x-wasteland-max-decoded-bytes\": 4}}",
                "{\"type\": \"string\", \"contentEncoding\": \"base64\", \"contentMediaType\": \"a/b\","
                        + " \"x-wasteland-max-decoded-bytes\": 4194305}"))
            assertThrows(IllegalArgumentException.class, () -> new ContractRegistry().register(store(schema, IpcHarness.ERRORS)), schema);
        // Refused errors blocks: an empty list, code -32049 with an empty data schema, and code
        // -32060 with no data at all.
        for (final var errors : List.of("\"errors\": []", "\"errors\": [{\"code\": -32049, \"message\": \"x\", \"data\": {\"schema\": {}}}]",
                "\"errors\": [{\"code\": -32060, \"message\": \"x\"}]"))
            assertThrows(IllegalArgumentException.class, () -> new ContractRegistry().register(store("{}", errors)), errors);
        // The next two checks share one registry, so the second register of test.store hits the
        // duplicate rule.
        final var registry = new ContractRegistry();
        registry.register(store("{}", IpcHarness.ERRORS));
        assertThrows(IllegalArgumentException.class, () -> registry.register(store("{}", IpcHarness.ERRORS)));
        // An unknown interface id fails with the JSON-RPC method-not-found code, not with
        // IllegalArgumentException.
        assertEquals(-32601, assertThrows(IpcException.class, () -> registry.require("test.other")).code());
    }

    @Test
    void validateChecksSchemasThenDecodedBlobSizes() throws IOException {
        final var registry = new ContractRegistry();
        registry.register(store("{\"type\": \"object\", \"properties\": {\"image\": " + BLOB + "}}", IpcHarness.ERRORS));
        final var put = registry.require("test.store").methods().get("put");
        // Four zero bytes encode to eight characters and pass. Five bytes also encode to eight
        // characters, so only the decoded count can tell the two apart.
        final var four = Base64.getEncoder().encodeToString(new byte[4]);
        ContractRegistry.validate(put, json("{\"data\": {\"image\": \"" + four + "\"}}"), false);
        final var five = Base64.getEncoder().encodeToString(new byte[5]);
        assertEquals(-32008, assertThrows(IpcException.class,
                () -> ContractRegistry.validate(put, json("{\"data\": {\"image\": \"" + five + "\"}}"), false)).code());
        // Text that is not valid base64 is a params error, not a size error.
        assertEquals(-32602, assertThrows(IpcException.class,
                () -> ContractRegistry.validate(put, json("{\"data\": {\"image\": \"***\"}}"), false)).code());
        // A top-level parameter that is not declared, placed next to data, is refused.
        assertEquals(-32602, assertThrows(IpcException.class,
                () -> ContractRegistry.validate(put, json("{\"data\": {}, \"extra\": 1}"), false)).code());
        // With the last argument true, the node is checked as a result. A string checked against
        // the boolean result schema throws IllegalStateException rather than IpcException.
        assertThrows(IllegalStateException.class, () -> ContractRegistry.validate(put, json("\"yes\""), true));
        // A declared code with a different message fails, as does the declared Overflow whose data
        // gives limit as a string where the schema wants a number.
        assertThrows(IllegalStateException.class, () -> ContractRegistry.validateError(put, new IpcException(-32050, "Other")));
        assertThrows(IllegalStateException.class, () -> ContractRegistry.validateError(put,
                new IpcException(-32050, "Overflow", JsonCodec.fromJson(json("{\"limit\": \"high\"}")))));
    }
}
