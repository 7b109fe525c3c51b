package dev.wasteland.ipc;

/** A JSON-RPC error with its code and optional data, as sent to or received from an application. */
public class IpcException extends RuntimeException {
    private final int code;
    private final IpcValue data;

    public IpcException(int code, String message) {
        this(code, message, IpcValue.nil());
    }

    public IpcException(int code, String message, IpcValue data) {
        super(message);
        this.code = code;
        // A null data is stored as nil, so data() never returns null.
        this.data = data == null ? IpcValue.nil() : data;
    }

    public int code() {
        return code;
    }

    public IpcValue data() {
        return data;
    }
}
