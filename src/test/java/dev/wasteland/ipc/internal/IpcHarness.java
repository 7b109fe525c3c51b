/*
 * Test helper that boots the IPC runtime on one side with a system-chosen port and records every
 * Lua call the runtime makes. It reads back the descriptor file the runtime writes and opens
 * WebSocket clients using the port and token in that descriptor. Tests build an IpcHarness,
 * register calc, call connect or owner, then exchange JSON-RPC through Client; close shuts the
 * runtime down. IpcRuntime.boot and shutdown are static and a second boot is refused, so only one
 * harness can run at a time.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.BundleMetadata;
import dev.wasteland.api.ModuleConfig;
import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcCallback;
import dev.wasteland.ipc.IpcEvent;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcMethod;
import dev.wasteland.ipc.IpcService;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Joins the module as the host does: boots IpcRuntime with the stand-ins from stubs/, reads the
 * descriptor it writes, and speaks JSON-RPC over a real WebSocket on 127.0.0.1.
 */
final class IpcHarness implements AutoCloseable {
    /**
     * A temporary directory shared by the whole test JVM. The descriptor file is written here, and
     * IpcConfigTest compares the loaded config directory against it.
     */
    static final Path CONFIG_DIRECTORY;

    static {
        try {
            CONFIG_DIRECTORY = Files.createTempDirectory("wl-ipc-test");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // Set in the static initializer so the property exists before any test boots the runtime
        // or loads IpcConfig.
        System.setProperty("wasteland.configDir", CONFIG_DIRECTORY.toString());
    }

    /** Every Lua call the module makes, as function name followed by its arguments. */
    final BlockingQueue<List<Object>> luaCalls = new LinkedBlockingQueue<>();
    final IpcService service;
    final JsonNode descriptor;

    IpcHarness(Side side) throws IOException {
        // Port 0 lets the system pick a free port; the real port is read from the descriptor, not
        // from this setting.
        service = IpcRuntime.boot(new ModuleContext(new ModuleConfig(Map.of("port", 0L)), side,
                (function, args) -> {
                    // Each call is queued as the function name plus a list of its arguments. Tests
                    // poll this queue for the pairing prompt and read the request id from the
                    // first argument.
                    luaCalls.add(List.of(function, List.of(args)));
                    return null;
                }, new ModuleLogger(), new BundleMetadata("41.78.16")));
        // Read right after boot, so the file must already be written when boot returns.
        descriptor = JsonCodec.MAPPER.readTree(descriptorFile(side).toFile());
    }

    static Path descriptorFile(Side side) {
        // The file name is wl-ipc- plus the side's wire name plus .json, inside CONFIG_DIRECTORY.
        return CONFIG_DIRECTORY.resolve("wl-ipc-" + side.wireName() + ".json");
    }

    Client connect() throws Exception {
        return connect(null);
    }

    Client connect(String origin) throws Exception {
        // A null origin means no Origin header is sent.
        return new Client(descriptor.path("port").asInt(), origin);
    }

    /** Connects and authenticates with the owner token. */
    Client owner() throws Exception {
        final var client = connect();
        // The reply is not checked here, so a wrong token would only show up in the caller's later
        // calls.
        client.call("rpc.authenticate", "{\"token\":\"" + descriptor.path("token").asText() + "\"}");
        return client;
    }

    @Override
    public void close() {
        IpcRuntime.shutdown();
    }

    /**
     * test.calc 1.2.0: add (worker), thread (game thread), slow (never finishes within 100 ms),
     * event changed, optional callback confirm.
     */
    static IpcInterface calc(Duration addTimeout) {
        // Sums a and b. An a above 1000 fails with code -32050 and a limit of 1000 in its data,
        // matching the declared errors block. So 2 + 3 yields 5, while 2000 + 3 yields the error.
        final IpcMethod.Handler add = (context, params) -> {
            final var values = ((IpcValue.ObjectValue) params).values();
            final var a = ((IpcValue.NumberValue) values.get("a")).value();
            if (a.compareTo(BigDecimal.valueOf(1000)) > 0)
                throw new IpcException(-32050, "Overflow", IpcValue.object(Map.of("limit", IpcValue.number(BigDecimal.valueOf(1000)))));
            return CompletableFuture.completedFuture(IpcValue.number(a.add(((IpcValue.NumberValue) values.get("b")).value())));
        };
        // Returns the name of the thread that ran it, so tests can see where GAME_THREAD work was
        // executed.
        final IpcMethod.Handler thread = (context, params) ->
                CompletableFuture.completedFuture(IpcValue.string(Thread.currentThread().getName()));
        // Returns a future that is never completed, so the 100 ms timeout is the only way the call
        // ends.
        final IpcMethod.Handler slow = (context, params) -> new CompletableFuture<>();
        // The Java timeouts must agree with the x-wasteland-timeout-ms values in CALC_DOCUMENT.
        // Passing an addTimeout other than two seconds makes register refuse the interface.
        return new IpcInterface("test.calc", "1.2.0", "Test Calc", CALC_DOCUMENT,
                Map.of("add", new IpcMethod(ExecutionMode.WORKER, addTimeout, add),
                        "thread", new IpcMethod(ExecutionMode.GAME_THREAD, Duration.ofSeconds(2), thread),
                        "slow", new IpcMethod(ExecutionMode.WORKER, Duration.ofMillis(100), slow)),
                Map.of("changed", new IpcEvent()),
                Map.of("confirm", new IpcCallback(false, Duration.ofSeconds(2))));
    }

    /**
     * The one declared error: -32050 Overflow with a numeric limit. ContractRegistryTest reuses it
     * as a valid errors block.
     */
    static final String ERRORS = """
            "errors": [{"code": -32050, "message": "Overflow",
              "data": {"schema": {"type": "object", "properties": {"limit": {"type": "number"}}}}}]""";

    /**
     * Every %1$s receives the same ERRORS block, so add, thread, slow and confirm all declare
     * Overflow. The event changed has no result and no errors.
     */
    static final String CALC_DOCUMENT = """
            {"openrpc": "1.3.2", "info": {"title": "Test Calc", "version": "1.2.0"}, "methods": [
              {"name": "test.calc.add", "x-wasteland-kind": "method", "x-wasteland-execution": "WORKER",
               "x-wasteland-timeout-ms": 2000,
               "params": [{"name": "a", "required": true, "schema": {"type": "number"}},
                          {"name": "b", "required": true, "schema": {"type": "number"}}],
               "result": {"name": "sum", "schema": {"type": "number"}}, %1$s},
              {"name": "test.calc.thread", "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD",
               "x-wasteland-timeout-ms": 2000, "params": [],
               "result": {"name": "thread", "schema": {"type": "string"}}, %1$s},
              {"name": "test.calc.slow", "x-wasteland-kind": "method", "x-wasteland-execution": "WORKER",
               "x-wasteland-timeout-ms": 100, "params": [],
               "result": {"name": "none", "schema": {"type": "null"}}, %1$s},
              {"name": "test.calc.changed", "x-wasteland-kind": "event",
               "params": [{"name": "value", "required": true, "schema": {"type": "number"}}]},
              {"name": "test.calc.confirm", "x-wasteland-kind": "callback", "x-wasteland-required": false,
               "x-wasteland-timeout-ms": 2000,
               "params": [{"name": "question", "required": true, "schema": {"type": "string"}}],
               "result": {"name": "confirmed", "schema": {"type": "boolean"}}, %1$s}]}
            """.formatted(ERRORS);

    /** A WebSocket client that queues every text message it receives. */
    static final class Client implements WebSocket.Listener, AutoCloseable {
        /**
         * Holds every complete text message, parsed as JSON, in arrival order; call and next take
         * from it.
         */
        final BlockingQueue<JsonNode> inbox = new LinkedBlockingQueue<>();
        /**
         * Completed with the close status code by onClose.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Collects the fragments of one text message until the last fragment arrives.
         */
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;
        /**
         * Request ids count up from 1 for each client.
         */
        private int nextId;

        Client(int port, String origin) throws Exception {
            final var builder = HttpClient.newHttpClient().newWebSocketBuilder();
            if (origin != null) builder.header("Origin", origin);
            // Waits at most five seconds for the handshake. A refused Origin makes this throw,
            // which tests use to check the origin rules.
            socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + port), this).get(5, TimeUnit.SECONDS);
        }

        /** Sends a request and returns the next message, which must be its response. */
        JsonNode call(String method, String params) throws Exception {
            final var id = ++nextId;
            send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
            // If any other message arrives first, such as an event or a server request, the id
            // check below fails the call.
            final var response = next();
            if (response.path("id").asInt() != id) throw new AssertionError("Unexpected message: " + response);
            return response;
        }

        void send(String text) {
            // join blocks until the frame has been sent, so sends from one thread stay in order.
            socket.sendText(text, true).join();
        }

        void sendBinary() {
            // A one-byte binary frame, which the runtime answers by closing the connection with
            // code 1003.
            socket.sendBinary(java.nio.ByteBuffer.wrap(new byte[] {1}), true).join();
        }

        JsonNode next() throws InterruptedException {
            // Five seconds bounds every wait, so a missing reply fails the test instead of hanging
            // it.
            final var message = inbox.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no message within 5 s");
            return message;
        }

        int closeCode() throws Exception {
            return closed.get(5, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // The JDK WebSocket may deliver one message in several fragments; only the last
            // fragment completes it.
            partial.append(data);
            if (last) {
                try {
                    inbox.add(JsonCodec.MAPPER.readTree(partial.toString()));
                } catch (IOException error) {
                    throw new IllegalStateException(error);
                }
                // Cleared after parsing so the next message starts empty.
                partial.setLength(0);
            }
            // The JDK WebSocket delivers messages only on demand. Without asking for one more
            // after each fragment, no further text would reach this listener.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Records the status code the server sent, such as 1008 or 1003 in IpcRuntimeTest.
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void close() {
            // abort ends the connection at once, without a close handshake.
            socket.abort();
        }
    }
}
