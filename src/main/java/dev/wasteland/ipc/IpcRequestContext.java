package dev.wasteland.ipc;

/** Who called a consumer method, and which one. */
public record IpcRequestContext(
        ConnectionId connectionId,
        String applicationId,
        String interfaceId,
        String method,
        boolean owner
) {
}
