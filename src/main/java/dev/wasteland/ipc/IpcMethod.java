package dev.wasteland.ipc;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

/** A consumer method: where it runs, how long it may take, and what handles it. */
public record IpcMethod(ExecutionMode executionMode, Duration timeout, Handler handler) {
    @FunctionalInterface
    public interface Handler {
        /**
         * The returned stage may complete later; completing it with the result answers the call.
         */
        CompletionStage<IpcValue> handle(IpcRequestContext context, IpcValue params);
    }
}
