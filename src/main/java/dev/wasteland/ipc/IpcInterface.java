package dev.wasteland.ipc;

import java.util.Map;

/**
 * A module's interface: its OpenRPC document and the Java side of each member, keyed by local
 * member name ("echo", not "example.echo.echo").
 */
public record IpcInterface(
        String id,
        String version,
        String title,
        String openRpcDocument,
        Map<String, IpcMethod> methods,
        Map<String, IpcEvent> events,
        Map<String, IpcCallback> callbacks
) {
}
