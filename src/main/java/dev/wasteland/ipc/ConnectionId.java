package dev.wasteland.ipc;

/** Identifies one WebSocket connection for as long as it is open. */
public record ConnectionId(String value) {
    /**
     * Prints the bare value rather than the record form.
     */
    @Override
    public String toString() {
        return value;
    }
}
