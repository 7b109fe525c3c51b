package dev.wasteland.ipc.internal;

/** The socket under a ConnectionSession. */
interface SessionTransport {
    boolean isOpen();

    boolean hasBufferedData();

    void send(String message);

    /**
     * Takes a WebSocket close code and a reason.
     */
    void close(int code, String reason);
}
