/*
 * Compiles an interface definition's OpenRPC document into checked per-member contracts, keeps
 * them by interface ID, and later checks live traffic against them. register parses the JSON text
 * and turns each method entry into a ContractOperation holding compiled JSON Schemas, timeout,
 * execution mode and declared errors. It then confirms that the method, event and callback names
 * and their metadata equal the Java-side registration before storing the result. The static
 * validate and validateError methods check request parameters, handler results and handler errors
 * against those operations, running schema validation first and then a separate Base64 blob size
 * walk. All compiled member maps are immutable copies, so the only mutable shared state is the
 * concurrent map of interfaces.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcCallback;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcMethod;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;
import dev.wasteland.ipc.internal.jackson.databind.node.ArrayNode;
import dev.wasteland.ipc.internal.jackson.databind.node.JsonNodeFactory;
import dev.wasteland.ipc.internal.jackson.databind.node.ObjectNode;
import dev.wasteland.ipc.internal.schema.schema.Schema;
import dev.wasteland.ipc.internal.schema.schema.SchemaRegistry;
import dev.wasteland.ipc.internal.schema.schema.SpecificationVersion;

import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class ContractRegistry {
    /**
     * Requires at least two dot-separated segments of lowercase letters and digits, with single
     * hyphens allowed inside a segment: example.inventory and my-org.item-sync match, while
     * inventory alone or Example.Inventory do not.
     */
    private static final Pattern INTERFACE_ID = Pattern.compile("^[a-z0-9]+(?:-[a-z0-9]+)*(?:\\.[a-z0-9]+(?:-[a-z0-9]+)*)+$");
    /**
     * Local member names are lower camel case starting with a lowercase letter, so getItems passes
     * and GetItems or get_items fail.
     */
    private static final Pattern MEMBER_NAME = Pattern.compile("^[a-z][A-Za-z0-9]*$");
    /**
     * One schema factory shared by every compileSchema call across all registries, configured with
     * the 2020-12 draft as its default dialect.
     */
    private static final SchemaRegistry SCHEMAS = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12);

    /**
     * Keyed by interface ID; concurrent so register can run alongside require and snapshot on
     * other threads.
     */
    private final Map<String, RegisteredInterface> interfaces = new ConcurrentHashMap<>();

    void register(IpcInterface definition) {
        // Compilation happens before the insert, so a definition that fails any check never
        // becomes visible; putIfAbsent makes a second registration of the same ID fail atomically
        // even under concurrent calls.
        RegisteredInterface compiled = compile(definition);
        if (interfaces.putIfAbsent(definition.id(), compiled) != null) {
            throw new IllegalArgumentException("IPC interface already registered: " + definition.id());
        }
    }

    RegisteredInterface require(String id) {
        RegisteredInterface value = interfaces.get(id);
        if (value == null) {
            // -32601 is the JSON-RPC method-not-found code, used here for a whole interface that
            // is absent.
            throw new IpcException(-32601, "Interface is not installed: " + id);
        }
        return value;
    }

    Map<String, RegisteredInterface> snapshot() {
        // Immutable copy, so callers get a point-in-time view unaffected by later registrations.
        return Map.copyOf(interfaces);
    }

    Set<String> allIds() {
        return Set.copyOf(interfaces.keySet());
    }

    private static RegisteredInterface compile(IpcInterface definition) {
        // The ID is checked first because every method name below must start with this ID plus a
        // dot.
        if (!INTERFACE_ID.matcher(definition.id()).matches()) {
            throw new IllegalArgumentException("Interface ID must be globally namespaced: " + definition.id());
        }
        // The raw version string, not this parsed form, is what must equal info.version below.
        SemanticVersion version = SemanticVersion.parse(definition.version());
        ObjectNode document;
        try {
            JsonNode read = JsonCodec.MAPPER.readTree(definition.openRpcDocument());
            // A JSON array or scalar at the top level is rejected, so every later path lookup runs
            // on an object.
            if (!(read instanceof ObjectNode objectNode)) {
                throw new IllegalArgumentException("OpenRPC document must be an object");
            }
            document = objectNode;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid OpenRPC JSON", exception);
        }
        // Accepts only 1.x.y versions such as 1.2.6; an absent field is a missing node whose text
        // is empty, so an undeclared version fails too.
        if (!document.path("openrpc").asText().matches("1\\.[0-9]+\\.[0-9]+")) {
            throw new IllegalArgumentException("OpenRPC document must declare a supported 1.x version");
        }
        if (!definition.version().equals(document.path("info").path("version").asText())) {
            throw new IllegalArgumentException("OpenRPC info.version must match the interface version");
        }
        if (!definition.title().equals(document.path("info").path("title").asText())) {
            throw new IllegalArgumentException("OpenRPC info.title must match the interface title");
        }
        JsonNode methods = document.path("methods");
        if (!methods.isArray()) {
            throw new IllegalArgumentException("OpenRPC methods must be an array");
        }
        Map<String, ContractOperation> operations = new LinkedHashMap<>();
        Map<String, ContractOperation> events = new LinkedHashMap<>();
        Map<String, ContractOperation> callbacks = new LinkedHashMap<>();
        // Tracks full wire names across all three kinds, so a method and an event may not share a
        // name.
        Set<String> wireNames = new LinkedHashSet<>();
        for (JsonNode raw : methods) {
            if (!(raw instanceof ObjectNode method)) {
                throw new IllegalArgumentException("OpenRPC method entries must be objects");
            }
            String name = requiredText(method, "name");
            // With ID example.inventory, the name example.inventory.getItems yields local name
            // getItems, while example.inventoryX.getItems fails the prefix check.
            String namespace = definition.id() + ".";
            if (!name.startsWith(namespace)) {
                throw new IllegalArgumentException("Method is outside interface namespace: " + name);
            }
            String localName = name.substring(namespace.length());
            if (!MEMBER_NAME.matcher(localName).matches()) {
                throw new IllegalArgumentException("Invalid interface member name: " + localName);
            }
            if (!wireNames.add(name)) {
                throw new IllegalArgumentException("Duplicate OpenRPC method: " + name);
            }
            ContractOperation.Kind kind;
            try {
                // The kind text is upper-cased with the root locale, so method, Method and METHOD
                // all map to the enum regardless of the default locale; an unknown value makes
                // valueOf throw, which is rethrown with the method name.
                kind = ContractOperation.Kind.valueOf(requiredText(method, "x-wasteland-kind").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid x-wasteland-kind for " + name, exception);
            }
            // Parameters are compiled for every kind, events included.
            ObjectNode paramsSchema = parametersSchema(method.path("params"));
            Schema paramsValidator = compileSchema(paramsSchema, name + " parameters");
            JsonNode resultSchema = method.path("result").path("schema");
            Schema resultValidator = null;
            // Events carry no result: the schema node becomes JSON null and the validator stays
            // null, which validateBlobs treats as nothing to check.
            if (kind == ContractOperation.Kind.EVENT) {
                resultSchema = JsonNodeFactory.instance.nullNode();
            } else if (resultSchema.isMissingNode()) {
                throw new IllegalArgumentException(name + " requires result.schema");
            } else {
                resultValidator = compileSchema(resultSchema, name + " result");
            }
            // Only METHOD entries read an execution mode from the document; events and callbacks
            // are fixed to WORKER.
            ExecutionMode execution = kind == ContractOperation.Kind.METHOD
                    ? parseExecution(requiredText(method, "x-wasteland-execution"), name)
                    : ExecutionMode.WORKER;
            // Events keep this 5 second default; methods and callbacks must declare their own
            // value from 1 to 300000 ms, so 0 or 300001 is rejected.
            long timeoutMs = 5_000L;
            if (kind != ContractOperation.Kind.EVENT) {
                JsonNode timeout = method.path("x-wasteland-timeout-ms");
                // Both a non-integer such as 2.5 and an integer too large for a long are rejected
                // before longValue is read.
                if (!timeout.isIntegralNumber() || !timeout.canConvertToLong()) {
                    throw new IllegalArgumentException("Missing or invalid timeout for " + name);
                }
                timeoutMs = timeout.longValue();
                if (timeoutMs <= 0L || timeoutMs > 300_000L) {
                    throw new IllegalArgumentException("Invalid timeout for " + name);
                }
            }
            // Only callbacks declare whether they are required; other kinds keep false.
            boolean required = false;
            if (kind == ContractOperation.Kind.CALLBACK) {
                JsonNode value = method.path("x-wasteland-required");
                if (!value.isBoolean()) {
                    throw new IllegalArgumentException("Missing or invalid callback requirement for " + name);
                }
                required = value.booleanValue();
            }
            // Events declare no errors; methods and callbacks must list at least one, which
            // compileErrors enforces.
            Map<Integer, ContractOperation.ContractError> errors = kind == ContractOperation.Kind.EVENT
                    ? Map.of()
                    : compileErrors(method.path("errors"), name);
            ContractOperation operation = new ContractOperation(name, localName, kind, execution, Duration.ofMillis(timeoutMs),
                    required, paramsValidator, paramsSchema, resultValidator, resultSchema, errors);
            // Keyed by local name, matching the keys of the Java-side member maps compared next.
            switch (kind) {
                case METHOD -> operations.put(localName, operation);
                case EVENT -> events.put(localName, operation);
                case CALLBACK -> callbacks.put(localName, operation);
            }
        }
        // Runs after the loop so the comparison sees every member the document declares.
        requireExactMembers(definition, operations, events, callbacks);
        return new RegisteredInterface(definition, version, document, Map.copyOf(operations),
                Map.copyOf(events), Map.copyOf(callbacks));
    }

    /**
     * Fails unless the document's three member-name sets equal the Java registration's exactly,
     * then compares per-member metadata.
     */
    private static void requireExactMembers(IpcInterface definition, Map<String, ContractOperation> operations,
                                            Map<String, ContractOperation> events,
                                            Map<String, ContractOperation> callbacks) {
        // Set equality is checked first, so the get calls below never return null for a
        // Java-declared member.
        if (!operations.keySet().equals(definition.methods().keySet())) {
            mismatch("methods", definition.methods().keySet(), operations.keySet());
        }
        if (!events.keySet().equals(definition.events().keySet())) {
            mismatch("events", definition.events().keySet(), events.keySet());
        }
        if (!callbacks.keySet().equals(definition.callbacks().keySet())) {
            mismatch("callbacks", definition.callbacks().keySet(), callbacks.keySet());
        }
        for (Map.Entry<String, IpcMethod> entry : definition.methods().entrySet()) {
            ContractOperation operation = operations.get(entry.getKey());
            // Timeouts are compared as Durations, so a Java timeout of 2.5 seconds must appear in
            // the document as 2500.
            if (operation.executionMode() != entry.getValue().executionMode()
                    || !operation.timeout().equals(entry.getValue().timeout())) {
                throw new IllegalArgumentException("OpenRPC execution metadata does not match Java method: "
                        + operation.wireName());
            }
        }
        for (Map.Entry<String, IpcCallback> entry : definition.callbacks().entrySet()) {
            ContractOperation operation = callbacks.get(entry.getKey());
            // Callbacks are compared on the required flag and timeout only; their execution mode
            // is fixed to WORKER during compile.
            if (operation.required() != entry.getValue().required()
                    || !operation.timeout().equals(entry.getValue().timeout())) {
                throw new IllegalArgumentException("OpenRPC callback metadata does not match Java callback: "
                        + operation.wireName());
            }
        }
    }

    /**
     * Always throws, printing both name sets so missing or extra members can be read off directly.
     */
    private static void mismatch(String kind, Set<String> java, Set<String> contract) {
        throw new IllegalArgumentException("OpenRPC " + kind + " do not match Java registration: java="
                + java + " contract=" + contract);
    }

    /**
     * Builds one object schema from the OpenRPC params list so a by-name parameter object is
     * validated in a single pass: params [{name: id, schema: {type: string}, required: true}]
     * becomes type object, properties {id: {type: string}}, required [id], additionalProperties
     * false.
     */
    private static ObjectNode parametersSchema(JsonNode source) {
        if (!source.isArray()) {
            throw new IllegalArgumentException("OpenRPC params must be an array");
        }
        ObjectNode schema = JsonNodeFactory.instance.objectNode();
        schema.put("type", "object");
        ObjectNode properties = schema.putObject("properties");
        ArrayNode required = schema.putArray("required");
        Set<String> seen = new LinkedHashSet<>();
        for (JsonNode param : source) {
            String name = requiredText(param, "name");
            if (!seen.add(name)) {
                throw new IllegalArgumentException("Duplicate OpenRPC parameter: " + name);
            }
            JsonNode parameterSchema = param.path("schema");
            if (parameterSchema.isMissingNode()) {
                throw new IllegalArgumentException("Parameter requires schema: " + name);
            }
            // A deep copy keeps the generated schema independent of the stored document tree.
            properties.set(name, parameterSchema.deepCopy());
            JsonNode mandatory = param.path("required");
            // An absent flag means optional; a present non-boolean such as the string true is
            // rejected rather than coerced.
            if (!mandatory.isMissingNode() && !mandatory.isBoolean()) {
                throw new IllegalArgumentException("OpenRPC parameter required flag must be boolean: " + name);
            }
            if (mandatory.asBoolean(false)) {
                required.add(name);
            }
        }
        // Any parameter name that is not declared fails validation, so misspelled or extra
        // arguments are refused.
        schema.put("additionalProperties", false);
        return schema;
    }

    /**
     * Runs both structural checks before the library sees the schema; any RuntimeException from
     * them or from the library is rewrapped with the location, so the message names the method and
     * which part failed.
     */
    private static Schema compileSchema(JsonNode schema, String location) {
        try {
            rejectReferences(schema, location);
            validateBlobDeclarations(schema, location);
            Schema compiled = SCHEMAS.getSchema(schema);
            // Called inside the try so any failure it raises is reported at registration as an
            // invalid schema for this location.
            compiled.initializeValidators();
            return compiled;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid JSON Schema for " + location, exception);
        }
    }

    /**
     * Recursively visits every object and array node, so a $ref key nested anywhere, not only
     * under properties, is rejected.
     */
    private static void rejectReferences(JsonNode schema, String location) {
        if (schema.isObject()) {
            if (schema.has("$ref")) {
                throw new IllegalArgumentException("JSON Schema references are not supported in v1: " + location);
            }
            schema.fields().forEachRemaining(entry -> rejectReferences(entry.getValue(), location));
        } else if (schema.isArray()) {
            schema.forEach(value -> rejectReferences(value, location));
        }
    }

    /**
     * Every entry needs an integer code, a nonblank message and data.schema; the result is an
     * immutable map keyed by code, looked up later by validateError.
     */
    private static Map<Integer, ContractOperation.ContractError> compileErrors(JsonNode errors, String method) {
        if (!errors.isArray() || errors.isEmpty()) {
            throw new IllegalArgumentException(method + " must describe at least one application error");
        }
        Map<Integer, ContractOperation.ContractError> result = new LinkedHashMap<>();
        for (JsonNode declared : errors) {
            if (!declared.path("code").isIntegralNumber() || !declared.path("code").canConvertToInt()) {
                throw new IllegalArgumentException("Error code must be an integer for " + method);
            }
            int code = declared.path("code").intValue();
            // Only codes -32099 through -32050 are accepted, so -32060 passes while -32049 or
            // -32100 fail.
            if (code > -32050 || code < -32099) {
                throw new IllegalArgumentException("Consumer error code must be -32099 through -32050 for " + method);
            }
            String message = declared.path("message").asText();
            if (message.isBlank()) {
                throw new IllegalArgumentException("Error message is required for " + method);
            }
            JsonNode schema = declared.path("data").path("schema");
            if (schema.isMissingNode()) {
                throw new IllegalArgumentException("Error data.schema is required for " + method);
            }
            Schema compiled = compileSchema(schema, method + " error " + code);
            // A repeated code is detected only after its schema has compiled, so both duplicate
            // entries must hold valid schemas before the duplicate is reported.
            if (result.putIfAbsent(code, new ContractOperation.ContractError(code, message, compiled, schema)) != null) {
                throw new IllegalArgumentException("Duplicate error code " + code + " for " + method);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * A node counts as a blob if it declares contentEncoding base64 or sets x-wasteland-blob true;
     * a blob must then carry a media type and a decoded-size limit from 1 up to
     * JsonCodec.MAX_BLOB_BYTES. Recursion follows only properties and items, extending the
     * location as path.field or path[] for error messages.
     */
    private static void validateBlobDeclarations(JsonNode schema, String location) {
        boolean blob = "base64".equals(schema.path("contentEncoding").asText())
                || schema.path("x-wasteland-blob").asBoolean(false);
        if (blob) {
            // Can only fail for a node flagged by x-wasteland-blob that lacks base64 encoding.
            if (!"base64".equals(schema.path("contentEncoding").asText())) {
                throw new IllegalArgumentException("Blob schema must declare contentEncoding=base64 for " + location);
            }
            if (schema.path("contentMediaType").asText().isBlank()) {
                throw new IllegalArgumentException("Blob schema must declare contentMediaType for " + location);
            }
            if (!schema.has("x-wasteland-max-decoded-bytes")) {
                throw new IllegalArgumentException("Blob schema must declare x-wasteland-max-decoded-bytes for " + location);
            }
            JsonNode limit = schema.path("x-wasteland-max-decoded-bytes");
            if (!limit.isIntegralNumber() || !limit.canConvertToInt()) {
                throw new IllegalArgumentException("Blob decoded limit must be an integer for " + location);
            }
            int maxBytes = limit.intValue();
            if (maxBytes < 1 || maxBytes > JsonCodec.MAX_BLOB_BYTES) {
                throw new IllegalArgumentException("Blob decoded limit must be between 1 and 4 MiB for " + location);
            }
        }
        if (schema.path("properties").isObject()) {
            schema.path("properties").fields().forEachRemaining(entry -> validateBlobDeclarations(entry.getValue(), location + "." + entry.getKey()));
        }
        if (!schema.path("items").isMissingNode()) {
            validateBlobDeclarations(schema.path("items"), location + "[]");
        }
    }

    /**
     * Schema validation runs first and only its first error is reported; parameter failures become
     * -32602 invalid-params errors for the caller, while a bad handler result is an
     * IllegalStateException. Blob sizes are checked only once the value matches the schema.
     */
    static void validate(ContractOperation operation, JsonNode value, boolean result) {
        Schema validator = result ? operation.resultSchema() : operation.paramsSchema();
        JsonNode source = result ? operation.resultSchemaNode() : operation.paramsSchemaNode();
        List<dev.wasteland.ipc.internal.schema.schema.Error> errors = validator.validate(value);
        if (!errors.isEmpty()) {
            String message = errors.get(0).getMessage();
            if (result) {
                throw new IllegalStateException("Handler result violates OpenRPC schema: " + message);
            }
            throw new IpcException(-32602, "Parameters violate OpenRPC schema: " + message);
        }
        validateBlobs(value, source);
    }

    /**
     * The thrown exception must use a declared code and exactly the declared message text, and its
     * data, converted to JSON, must satisfy that code's schema and blob limits.
     */
    static void validateError(ContractOperation operation, IpcException exception) {
        ContractOperation.ContractError declaration = operation.errors().get(exception.code());
        if (declaration == null) {
            throw new IllegalStateException("Handler returned an undeclared OpenRPC error code: " + exception.code());
        }
        if (!declaration.message().equals(exception.getMessage())) {
            throw new IllegalStateException("Handler returned a message that differs from its OpenRPC error declaration");
        }
        if (declaration.dataSchema() != null) {
            JsonNode data = JsonCodec.toJson(exception.data());
            List<dev.wasteland.ipc.internal.schema.schema.Error> errors = declaration.dataSchema().validate(data);
            if (!errors.isEmpty()) {
                throw new IllegalStateException("Handler error data violates OpenRPC schema: " + errors.get(0).getMessage());
            }
            validateBlobs(data, declaration.dataSchemaNode());
        }
    }

    /**
     * Walks the value and schema together; a field with no matching properties entry gets a
     * missing schema and is skipped, as is the null schema of an event.
     */
    private static void validateBlobs(JsonNode value, JsonNode schema) {
        if (schema == null || schema.isMissingNode() || schema.isNull()) {
            return;
        }
        if ("base64".equals(schema.path("contentEncoding").asText())
                || schema.path("x-wasteland-blob").asBoolean(false)) {
            if (!value.isTextual()) {
                throw new IpcException(-32602, "Base64 blob must be a string");
            }
            // The limit is the smaller of the declared limit and the global maximum, falling back
            // to the global maximum when none is declared.
            int maxBytes = Math.min(JsonCodec.MAX_BLOB_BYTES,
                    schema.path("x-wasteland-max-decoded-bytes").asInt(JsonCodec.MAX_BLOB_BYTES));
            try {
                // The whole string is decoded to measure its size; an invalid Base64 string makes
                // decode throw IllegalArgumentException, reported as -32602.
                byte[] decoded = Base64.getDecoder().decode(value.textValue());
                if (decoded.length > maxBytes) {
                    throw new IpcException(-32008,
                            "Decoded Base64 blob exceeds " + maxBytes + " bytes");
                }
            } catch (IllegalArgumentException exception) {
                throw new IpcException(-32602, "Invalid Base64 blob");
            }
        }
        // Only properties and items are followed, mirroring validateBlobDeclarations.
        if (value.isObject() && schema.path("properties").isObject()) {
            value.fields().forEachRemaining(entry -> validateBlobs(entry.getValue(), schema.path("properties").path(entry.getKey())));
        } else if (value.isArray() && !schema.path("items").isMissingNode()) {
            value.forEach(item -> validateBlobs(item, schema.path("items")));
        }
    }

    /**
     * Unlike the kind field, the execution text is matched case-sensitively against the enum
     * constant names.
     */
    private static ExecutionMode parseExecution(String value, String method) {
        try {
            return ExecutionMode.valueOf(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid execution mode for " + method + ": " + value, exception);
        }
    }

    /**
     * Absent, non-string and whitespace-only values all fail with the field name in the message.
     */
    private static String requiredText(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.isTextual() || value.textValue().isBlank()) {
            throw new IllegalArgumentException("Missing or invalid " + field);
        }
        return value.textValue();
    }

    /**
     * Delegates to VersionRange, passing the installed version as its raw string.
     */
    static boolean satisfies(String installed, String requestedRange) {
        return VersionRange.parse(requestedRange).includes(installed);
    }
}
