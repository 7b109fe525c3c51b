/*
 * Converts between JSON-RPC text, Jackson trees and IpcValue. parseRequest and write enforce a
 * limit on the UTF-8 size of incoming and outgoing text. The shared MAPPER rejects objects that
 * repeat a key. toJson and fromJson recurse over the IpcValue variants and the matching Jackson
 * node kinds.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.internal.jackson.core.JsonFactory;
import dev.wasteland.ipc.internal.jackson.core.StreamReadFeature;
import dev.wasteland.ipc.internal.jackson.databind.DeserializationFeature;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;
import dev.wasteland.ipc.internal.jackson.databind.ObjectMapper;
import dev.wasteland.ipc.internal.jackson.databind.node.ArrayNode;
import dev.wasteland.ipc.internal.jackson.databind.node.JsonNodeFactory;
import dev.wasteland.ipc.internal.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded, duplicate-rejecting JSON codec. */
final class JsonCodec {
    /**
     * 8 MiB is 8,388,608 bytes. The WebSocket listener uses the same value as its incoming message
     * cap.
     */
    static final int MAX_MESSAGE_BYTES = 8 * 1024 * 1024;
    static final int MAX_BLOB_BYTES = 4 * 1024 * 1024;

    /**
     * Strict duplicate detection makes parsing fail on an object such as {"a":1,"a":2} instead of
     * keeping one of the values.
     */
    private static final JsonFactory FACTORY = JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .build();
    // Floating-point numbers are read as BigDecimal to keep their exact value.
    static final ObjectMapper MAPPER = new ObjectMapper(FACTORY).enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private JsonCodec() {}

    static ObjectNode parseRequest(String text) throws IOException {
        // Check the UTF-8 size of the decoded text.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES)
            throw new MessageTooLargeException("JSON-RPC message exceeds 8 MiB");
        final var value = MAPPER.readTree(text);
        if (value instanceof ObjectNode object) return object;
        // A top-level array, string, number or literal fails here with IllegalArgumentException
        // rather than IOException.
        throw new IllegalArgumentException("JSON-RPC batch arrays and non-object messages are not supported");
    }

    static String write(JsonNode value) {
        try {
            final var result = MAPPER.writeValueAsString(value);
            // Size is checked after encoding because it is only known once the text exists.
            // MessageTooLargeException is not an IOException, so it passes the catch below
            // unchanged.
            if (result.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES)
                throw new MessageTooLargeException("JSON-RPC response exceeds 8 MiB");
            return result;
        } catch (final IOException error) {
            throw new IllegalStateException("Cannot encode JSON", error);
        }
    }

    static JsonNode toJson(IpcValue value) {
        // A Java null maps to JSON null, the same as NullValue.
        if (value == null || value instanceof IpcValue.NullValue) return JsonNodeFactory.instance.nullNode();
        if (value instanceof IpcValue.BooleanValue booleanValue)
            return JsonNodeFactory.instance.booleanNode(booleanValue.value());
        if (value instanceof IpcValue.NumberValue number) return JsonNodeFactory.instance.numberNode(number.value());
        if (value instanceof IpcValue.StringValue string) return JsonNodeFactory.instance.textNode(string.value());
        if (value instanceof IpcValue.ArrayValue array) {
            final ArrayNode result = JsonNodeFactory.instance.arrayNode();
            array.values().forEach(item -> result.add(toJson(item)));
            return result;
        }
        // Any value that reaches this point must be an ObjectValue.
        final var object = (IpcValue.ObjectValue) value;
        final var result = JsonNodeFactory.instance.objectNode();
        object.values().forEach((key, item) -> result.set(key, toJson(item)));
        return result;
    }

    static IpcValue fromJson(JsonNode value) {
        if (value == null || value.isNull()) return IpcValue.nil();
        if (value.isBoolean()) return IpcValue.bool(value.booleanValue());
        if (value.isNumber()) {
            try {
                // Every number, integer or float, becomes a BigDecimal. For example, the JSON
                // integer 42 becomes the BigDecimal 42.
                return IpcValue.number(value.decimalValue());
            } catch (final NumberFormatException error) {
                // -32602 is the JSON-RPC invalid-params code.
                throw new IpcException(-32602, "JSON number exceeds supported range");
            }
        }
        if (value.isTextual()) return IpcValue.string(value.textValue());
        if (value.isArray()) {
            final var result = new ArrayList<IpcValue>();
            value.forEach(item -> result.add(fromJson(item)));
            return IpcValue.array(result);
        }
        if (value.isObject()) {
            final Map<String, IpcValue> result = new LinkedHashMap<>();
            // LinkedHashMap keeps the key order of the node. For trees parsed by MAPPER, keys are
            // already unique.
            value.fields().forEachRemaining(item -> result.put(item.getKey(), fromJson(item.getValue())));
            return IpcValue.object(result);
        }
        // Reached by node kinds outside plain JSON, such as binary or POJO nodes.
        throw new IllegalArgumentException("Unsupported JSON node: " + value.getNodeType());
    }

    /** Raised when a JSON-RPC message or response exceeds MAX_MESSAGE_BYTES. */
    static final class MessageTooLargeException extends IllegalArgumentException {
        MessageTooLargeException(String message) { super(message); }
    }
}
