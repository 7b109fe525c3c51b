/*
 * Immutable description of one contract method, event or callback, pairing its wire name with its
 * local name, execution mode, timeout, compiled and raw params and result schemas, and declared
 * errors keyed by code.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;
import dev.wasteland.ipc.internal.schema.schema.Schema;

import java.time.Duration;
import java.util.Map;

record ContractOperation(
        String wireName,
        String localName,
        Kind kind,
        ExecutionMode executionMode,
        Duration timeout,
        boolean required,
        Schema paramsSchema,
        JsonNode paramsSchemaNode,
        Schema resultSchema,
        JsonNode resultSchemaNode,
        Map<Integer, ContractError> errors
) {
    enum Kind { METHOD, EVENT, CALLBACK }

    record ContractError(int code, String message, Schema dataSchema, JsonNode dataSchemaNode) {
    }
}
