package dev.wasteland.ipc;

/** Where a consumer method runs; OpenRPC's x-wasteland-execution names a constant exactly. */
public enum ExecutionMode {
    /**
     * A constant's name is matched exactly against x-wasteland-execution, so renaming one changes
     * the contract value.
     */
    GAME_THREAD,
    WORKER
}
