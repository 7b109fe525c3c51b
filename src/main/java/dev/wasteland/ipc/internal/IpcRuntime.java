/*
 * Boots the IPC stack once and tears it down again. boot loads the config, builds the pairing UI,
 * the engine and the WebSocket listener, and checks the bound port. It then creates the endpoint
 * descriptor, and only after that publishes all three to static fields. boot and shutdown share
 * one lock, while serverTick and pairingDecision read volatile fields without it. A failure inside
 * the try block closes the server and engine built so far and is rethrown as an
 * IllegalStateException.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.Side;
import dev.wasteland.ipc.IpcService;

import java.util.function.Consumer;

/** Lifecycle owner that rolls back partially completed boots. */
public final class IpcRuntime {
    /**
     * Guards the static fields so that boot and shutdown cannot interleave.
     */
    private static final Object LOCK = new Object();
    private static volatile IpcEngine engine;
    private static IpcWebSocketServer server;
    private static SecureEndpointDescriptor descriptor;
    private static volatile ClientPairingUi clientUi;

    private IpcRuntime() {}

    public static IpcService boot(ModuleContext context) {
        synchronized (LOCK) {
            // A second boot fails while an engine is published. Once shutdown clears it, boot can
            // run again.
            if (engine != null) throw new IllegalStateException("wl-ipc already booted");
            final var config = IpcConfig.load(context.config(), context.side());
            // One owner token is shared by the engine and the descriptor.
            final var ownerToken = Tokens.create();
            IpcEngine createdEngine = null;
            IpcWebSocketServer createdServer = null;
            try {
                final PairingUi pairingUi;
                if (context.side() == Side.CLIENT) {
                    clientUi = new ClientPairingUi(context.lua(), context.logger(), config.configDirectory());
                    pairingUi = clientUi;
                } else {
                    // Dedicated servers have no pairing UI.
                    pairingUi = new PairingUi() {
                        @Override public void show(PairingRequest request, Consumer<PairingUi.Decision> decision) {
                            throw new IllegalStateException("Pairing is unavailable on dedicated servers");
                        }
                        @Override public void dismiss(String requestId) {}
                    };
                }
                createdEngine = new IpcEngine(context.side(), context.bundle(), context.logger(), ownerToken, pairingUi);
                createdServer = new IpcWebSocketServer(config, createdEngine, context.logger());
                final var actualPort = createdServer.startAndAwait();
                // With port 0, any positive port chosen by the operating system is accepted.
                // Otherwise the listener must hold exactly the configured port.
                if (actualPort <= 0 || (config.port() != 0 && actualPort != config.port()))
                    throw new IllegalStateException("IPC listener bound an unexpected port");
                final var createdDescriptor = new SecureEndpointDescriptor(
                        config.configDirectory(), context.side(), actualPort,
                        IpcEngine.PROTOCOL_VERSION, context.bundle().pzVersion(), ownerToken);
                // Fields are set only after the listener and descriptor exist, so serverTick never
                // reaches an engine whose listener failed to start.
                engine = createdEngine;
                server = createdServer;
                descriptor = createdDescriptor;
                // Shutdown closes the server and engine before deleting the descriptor.
                Runtime.getRuntime().addShutdownHook(new Thread(IpcRuntime::shutdown, "wl-ipc-shutdown"));
                context.logger().info("ipc.boot", "side=%s endpoint=ws://127.0.0.1:%d protocol=%s descriptor=%s",
                        context.side().wireName(), actualPort, IpcEngine.PROTOCOL_VERSION, createdDescriptor.file());
            } catch (final Throwable error) {
                // The server is closed before the engine, the same order shutdown uses. clientUi
                // is reset because it was assigned before the failure.
                if (createdServer != null) createdServer.close();
                if (createdEngine != null) createdEngine.close();
                clientUi = null;
                throw new IllegalStateException("wl-ipc failed closed during boot", error);
            }
            return engine;
        }
    }

    public static void serverTick() {
        // The volatile field is read once, so a concurrent shutdown cannot null it between the
        // check and the call.
        final var current = engine;
        if (current != null) current.serverTick();
    }

    public static void pairingDecision(String requestId, boolean approved) {
        final var current = clientUi;
        if (current != null) current.decided(requestId, approved);
    }

    static void shutdown() {
        synchronized (LOCK) {
            // Each field is cleared before anything is closed. A repeated call, such as the
            // shutdown hook after an explicit shutdown, therefore finds nothing left to close.
            final var currentDescriptor = descriptor;
            descriptor = null;
            final var currentServer = server;
            server = null;
            final var currentEngine = engine;
            engine = null;
            clientUi = null;
            if (currentServer != null) currentServer.close();
            if (currentEngine != null) currentEngine.close();
            if (currentDescriptor != null) currentDescriptor.deleteIfOwned();
        }
    }
}
