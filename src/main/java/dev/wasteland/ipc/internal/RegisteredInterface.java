package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.internal.jackson.databind.node.ObjectNode;

import java.util.Map;

/** A registered interface with its compiled contract, keyed by local member name. */
record RegisteredInterface(
        IpcInterface definition,
        SemanticVersion version,
        ObjectNode openRpc,
        Map<String, ContractOperation> methods,
        Map<String, ContractOperation> events,
        Map<String, ContractOperation> callbacks
) {
}
