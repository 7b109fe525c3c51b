package dev.wasteland.ipc;

import java.time.Duration;

/** A callback that the module calls on an application; required ones must be advertised at pairing. */
public record IpcCallback(boolean required, Duration timeout) {
}
