/*
 * Runs the loopback-only WebSocket listener and passes its events to the engine. Each accepted
 * connection is mapped to the ConnectionSession returned by engine.connect. Text, binary, close
 * and error events then reach that session through the sessions map, and events for connections
 * with no session are dropped. Origins are screened during the handshake and peers are checked for
 * loopback on open. startAndAwait blocks until onStart, or an error before start, settles the
 * started future.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.ipc.internal.websocket.WebSocket;
import dev.wasteland.ipc.internal.websocket.drafts.Draft;
import dev.wasteland.ipc.internal.websocket.drafts.Draft_6455;
import dev.wasteland.ipc.internal.websocket.exceptions.InvalidDataException;
import dev.wasteland.ipc.internal.websocket.handshake.ClientHandshake;
import dev.wasteland.ipc.internal.websocket.handshake.ServerHandshakeBuilder;
import dev.wasteland.ipc.internal.websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class IpcWebSocketServer extends WebSocketServer implements AutoCloseable {
    private final IpcConfig config;
    private final IpcEngine engine;
    private final ModuleLogger logger;
    /**
     * An entry exists only between a completed onOpen and the first onClose or onError for that
     * connection.
     */
    private final Map<WebSocket, ConnectionSession> sessions = new ConcurrentHashMap<>();
    /**
     * Completed with the bound port by onStart, or completed exceptionally by onStart or by an
     * error raised before the listener started.
     */
    private final CompletableFuture<Integer> started = new CompletableFuture<>();

    IpcWebSocketServer(IpcConfig config, IpcEngine engine, ModuleLogger logger) throws Exception {
        // Incoming message size is capped at JsonCodec.MAX_MESSAGE_BYTES, the same limit the codec
        // enforces.
        super(loopback(config.port()), 2, List.of(new Draft_6455(List.of(), JsonCodec.MAX_MESSAGE_BYTES)));
        this.config = config;
        this.engine = engine;
        this.logger = logger;
        setDaemon(true);
        setTcpNoDelay(true);
        setReuseAddr(false);
        setMaxPendingConnections(64);
        setConnectionLostTimeout(30);
    }

    int startAndAwait() throws Exception {
        start();
        // Waits at most five seconds. A timeout or a recorded startup failure propagates to boot,
        // which then closes this server.
        return started.get(5, TimeUnit.SECONDS);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection,
                                                                       Draft draft,
                                                                       ClientHandshake request) throws InvalidDataException {
        // A missing header becomes null, which IpcConfig.acceptsOrigin accepts.
        final var origin = request.hasFieldValue("Origin") ? request.getFieldValue("Origin") : null;
        // Reject disallowed origins during the handshake.
        if (!config.acceptsOrigin(origin) && !engine.acceptsBrowserOrigin(origin)) {
            logger.warn("ipc.handshake.rejected", "reason=origin-not-allowed");
            // 1008 is the WebSocket policy-violation close code, and throwing here aborts the
            // upgrade.
            throw new InvalidDataException(1008, "origin-not-allowed");
        }
        return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        // Defense in depth: never accept non-loopback peers.
        if (connection.getRemoteSocketAddress() == null
                || !connection.getRemoteSocketAddress().getAddress().isLoopbackAddress()) {
            connection.close(1008, "non-loopback-peer");
            return;
        }
        // The engine receives the same Origin value that passed the handshake check.
        final var origin = handshake.hasFieldValue("Origin") ? handshake.getFieldValue("Origin") : null;
        final var session = engine.connect(origin, new WebSocketTransport(connection));
        sessions.put(connection, session);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        // Using remove rather than get means disconnect runs at most once, even if onError already
        // removed this connection.
        var session = sessions.remove(connection);
        if (session != null) engine.disconnect(session, code, reason);
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        var session = sessions.get(connection);
        if (session != null) engine.receive(session, message);
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        var session = sessions.get(connection);
        if (session == null) return;
        // Binary frames are reported to the engine without their payload.
        engine.receiveBinary(session);
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        // A failure before onStart makes startAndAwait throw at once instead of waiting for the
        // timeout.
        if (!started.isDone()) started.completeExceptionally(error);
        if (connection != null) {
            var session = sessions.remove(connection);
            // 1006 is the abnormal-closure code. Removing the session here keeps a later onClose
            // from disconnecting it a second time.
            if (session != null) engine.disconnect(session, 1006, "transport-error");
        }
        // Errors on active connections are logged without the exception itself.
        if (connection == null) logger.error("ipc.transport.error", error, "connection=listener");
        else logger.warn("ipc.transport.error", "connection=active");
    }

    @Override
    public void onStart() {
        final var address = getAddress();
        // The bound address must still be loopback, otherwise startAndAwait fails.
        if (address == null || address.getAddress() == null || !address.getAddress().isLoopbackAddress())
            started.completeExceptionally(new IllegalStateException("IPC listener did not bind to loopback"));
        else started.complete(getPort());
    }

    @Override
    public void close() {
        try {
            stop(1_000, "ipc-shutdown");
        } catch (final InterruptedException error) {
            // Restores the interrupt flag so that callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private static InetSocketAddress loopback(int port) throws Exception {
        // Bind explicitly to the IPv4 loopback address.
        final var ipv4 = InetAddress.getByName("127.0.0.1");
        if (!ipv4.isLoopbackAddress()) throw new IllegalStateException("127.0.0.1 did not resolve as loopback");
        return new InetSocketAddress(ipv4, port);
    }

    /**
     * Adapts a library socket to the engine's SessionTransport by forwarding each call unchanged.
     */
    private record WebSocketTransport(WebSocket socket) implements SessionTransport {
        @Override public boolean isOpen() { return socket.isOpen(); }
        @Override public boolean hasBufferedData() { return socket.hasBufferedData(); }
        @Override public void send(String message) { socket.send(message); }
        @Override public void close(int code, String reason) { socket.close(code, reason); }
    }
}
