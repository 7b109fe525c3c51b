package dev.wasteland.ipc.internal;

/** A connection as pairing and authentication hold it. */
interface SessionHandle {
    /** Another connection took over this connection's pairing token. */
    void replaced();
}
