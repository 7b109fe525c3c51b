package dev.wasteland.ipc;

/** An event of an interface; its contract says all there is about it. */
public record IpcEvent() {
}
