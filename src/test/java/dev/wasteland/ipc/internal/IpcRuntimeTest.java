/*
 * Drives the whole module end to end through IpcHarness. It covers the descriptor lifecycle,
 * rpc.process, owner authentication and discovery, pairing and token exchange, browser tickets,
 * events, consumer method dispatch, callbacks into a paired application, contract mismatch and
 * binary frames. Most tests boot one side, register test.calc with a two-second add timeout, then
 * speak JSON-RPC over a real socket. Several tests shut down and boot the other side to compare
 * CLIENT and SERVER behaviour. Because the runtime is static, the shutdown after each test is what
 * lets the next boot succeed.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.BundleMetadata;
import dev.wasteland.api.ModuleConfig;
import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.ipc.ConnectionId;
import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test per job, through the module as the host joins it. */
class IpcRuntimeTest {
    /**
     * Pairing params asking for one interface with a caret version range and the optional confirm
     * callback; the Java side registers test.calc 1.2.0.
     */
    private static final String PAIR = """
            {"applicationId": "acme.overlay", "applicationName": "Acme Overlay",
             "interfaces": [{"id": "test.calc", "version": "^1.0.0", "callbacks": ["confirm"]}]}""";

    private IpcHarness host;

    @AfterEach
    void shutdown() {
        // Runs after every test, even one that already shut down, so a failed test cannot leave
        // the runtime booted for the next one.
        IpcRuntime.shutdown();
    }

    private IpcHarness boot(Side side) throws Exception {
        host = new IpcHarness(side);
        host.service.register(IpcHarness.calc(Duration.ofSeconds(2)));
        return host;
    }

    /** Pairs a new connection for test.calc, approving the prompt as the Lua UI would. */
    private IpcHarness.Client pair() throws Exception {
        final var client = host.connect();
        // Sent without call because the response only comes after the decision made below. The
        // response stays in the inbox for the caller to read with next.
        client.send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"rpc.pair\",\"params\":" + PAIR + "}");
        // The prompt reaches Lua as a call to ClientPairingUi.SHOW_FUNCTION, whose first argument
        // is the pairing request id.
        final var prompt = host.luaCalls.poll(5, TimeUnit.SECONDS);
        assertEquals(ClientPairingUi.SHOW_FUNCTION, prompt.get(0));
        final var args = (List<?>) prompt.get(1);
        // Arguments 1 to 3 are the application name, an empty string, and the requested interface
        // id.
        assertEquals(List.of("Acme Overlay", "", "test.calc"), args.subList(1, 4));
        // Approving by request id, as the Lua UI would, completes the pairing and sends the
        // rpc.pair response.
        IpcRuntime.pairingDecision((String) args.get(0), true);
        return client;
    }

    @Test
    void bootWritesTheDescriptorAndShutdownDeletesIt() throws Exception {
        boot(Side.CLIENT);
        final var file = IpcHarness.descriptorFile(Side.CLIENT);
        assertTrue(host.descriptor.path("port").asInt() > 0);
        assertEquals("ws://127.0.0.1:" + host.descriptor.path("port").asInt(), host.descriptor.path("endpoint").asText());
        // The owner token is 43 characters long.
        assertEquals(43, host.descriptor.path("token").asText().length());
        // A second boot while one is running is refused.
        assertThrows(IllegalStateException.class, () -> IpcRuntime.boot(new ModuleContext(new ModuleConfig(Map.of()),
                Side.CLIENT, null, new ModuleLogger(), new BundleMetadata("1"))));
        IpcRuntime.shutdown();
        // The descriptor file is gone once shutdown returns.
        assertFalse(Files.exists(file));
    }

    @Test
    void processAnswersAndOnTheServerOnlyAfterAuthentication() throws Exception {
        boot(Side.CLIENT);
        try (var client = host.connect()) {
            // On the client side, rpc.process answers before any authentication.
            final var result = client.call("rpc.process", "{}").path("result");
            assertEquals("1.0.0", result.path("protocolVersion").asText());
            assertEquals("client", result.path("side").asText());
            assertEquals(ProcessHandle.current().pid(), result.path("pid").asLong());
            assertEquals("41.78.16", result.path("pzVersion").asText());
        }
        IpcRuntime.shutdown();
        boot(Side.SERVER);
        try (var client = host.connect()) {
            // On the server side, the same call fails with -32001 until the connection
            // authenticates with the owner token.
            assertEquals(-32001, client.call("rpc.process", "{}").path("error").path("code").asInt());
            client.call("rpc.authenticate", "{\"token\":\"" + host.descriptor.path("token").asText() + "\"}");
            assertEquals("server", client.call("rpc.process", "{}").path("result").path("side").asText());
        }
    }

    @Test
    void ownerAuthenticatesAndDiscoversTheRegisteredInterface() throws Exception {
        boot(Side.CLIENT);
        try (var client = host.connect()) {
            // A wrong token fails with -32004, and the connection stays usable for the next
            // attempt.
            assertEquals(-32004, client.call("rpc.authenticate", "{\"token\":\"wrong\"}").path("error").path("code").asInt());
            final var authenticated = client.call("rpc.authenticate",
                    "{\"token\":\"" + host.descriptor.path("token").asText() + "\"}").path("result");
            assertEquals("owner", authenticated.path("applicationId").asText());
            final var discovered = client.call("rpc.discover", "{}").path("result");
            // rpc.discover returns an OpenRPC document listing the registered interfaces under
            // x-wasteland-interfaces, with their methods and add first.
            assertEquals("test.calc", discovered.path("x-wasteland-interfaces").get(0).path("id").asText());
            assertEquals("test.calc.add", discovered.path("methods").get(0).path("name").asText());
        }
    }

    @Test
    void pairingGivesATokenThatAuthenticatesAndReplacesTheOlderConnection() throws Exception {
        boot(Side.CLIENT);
        final var paired = pair();
        // This is the rpc.pair response that pair left unread.
        final var result = paired.next().path("result");
        final var token = result.path("token").asText();
        assertEquals("[\"test.calc\"]", result.path("interfaces").toString());
        try (var again = host.connect()) {
            final var authenticated = again.call("rpc.authenticate", "{\"token\":\"" + token + "\"}").path("result");
            assertEquals("acme.overlay", authenticated.path("applicationId").asText());
            // Authenticating with the pairing token exchanges it. The result carries a new
            // pairingToken, the earlier paired connection is closed with WebSocket code 1008, and
            // the old token stops working.
            assertFalse(authenticated.path("pairingToken").asText().equals(token));
            assertEquals(1008, paired.closeCode());
            // The token was exchanged, so it cannot be used again.
            try (var third = host.connect()) {
                assertEquals(-32004, third.call("rpc.authenticate", "{\"token\":\"" + token + "\"}").path("error").path("code").asInt());
            }
        }
        try (var declined = host.connect()) {
            declined.send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"rpc.pair\",\"params\":" + PAIR + "}");
            // Declining, using the request id from the queued Lua call, answers the pending
            // rpc.pair with -32002.
            IpcRuntime.pairingDecision((String) ((List<?>) host.luaCalls.poll(5, TimeUnit.SECONDS).get(1)).get(0), false);
            assertEquals(-32002, declined.next().path("error").path("code").asInt());
        }
        IpcRuntime.shutdown();
        boot(Side.SERVER);
        try (var client = host.connect()) {
            // On the server, rpc.pair is not offered at all and answers method not found.
            assertEquals(-32601, client.call("rpc.pair", PAIR).path("error").path("code").asInt());
        }
    }

    @Test
    void browserTicketAdmitsItsOriginOnly() throws Exception {
        boot(Side.CLIENT);
        // Before a ticket exists, this origin fails the handshake.
        assertThrows(Exception.class, () -> host.connect("http://127.0.0.1:5173"));
        // The ticket binds this origin to test.calc. Redeeming it gives a 43-character token and
        // access to that interface, so 2 + 2 returns 4.
        final var ticket = host.service.createBrowserTicket("http://127.0.0.1:5173", "test.calc");
        final String token;
        try (var page = host.connect("http://127.0.0.1:5173")) {
            final var redeemed = page.call("rpc.redeemBrowserTicket", "{\"ticket\":\"" + ticket + "\"}").path("result");
            token = redeemed.path("token").asText();
            assertEquals(43, token.length());
            assertEquals("[\"test.calc\"]", redeemed.path("interfaces").toString());
            assertEquals(4, page.call("test.calc.add", "{\"a\":2,\"b\":2}").path("result").asInt());
        }
        // The redeemed token is bound to the page's origin, so that origin can reconnect with it.
        try (var again = host.connect("http://127.0.0.1:5173")) {
            final var pairingToken = again.call("rpc.authenticate", "{\"token\":\"" + token + "\"}")
                    .path("result").path("pairingToken").asText();
            assertEquals(43, pairingToken.length());
            assertFalse(pairingToken.equals(token));
        }
        // The ticket and token admit only the exact origin, so a different port is still refused.
        assertThrows(Exception.class, () -> host.connect("http://127.0.0.1:5174"));
    }

    @Test
    void emitReachesSubscribersInSequenceUntilTheyUnsubscribe() throws Exception {
        boot(Side.CLIENT);
        try (var client = host.owner()) {
            assertEquals("[\"changed\"]", client.call("rpc.subscribe",
                    "{\"interface\":\"test.calc\",\"events\":[\"changed\"]}").path("result").path("subscribed").toString());
            final var payload = IpcValue.object(Map.of("value", IpcValue.number(BigDecimal.ONE)));
            // emit returns how many connections it reached: 1 while subscribed, 0 after
            // unsubscribe.
            assertEquals(1, host.service.emit("test.calc", "changed", payload));
            host.service.emit("test.calc", "changed", payload);
            final var first = client.next();
            assertEquals("rpc.event", first.path("method").asText());
            assertEquals("{\"value\":1}", first.path("params").path("payload").toString());
            // Each event carries a sequence number, and two back-to-back emits to the same
            // connection differ by exactly one.
            assertEquals(first.path("params").path("sequence").asLong() + 1, client.next().path("params").path("sequence").asLong());
            client.call("rpc.unsubscribe", "{\"interface\":\"test.calc\",\"events\":[\"changed\"]}");
            assertEquals(0, host.service.emit("test.calc", "changed", payload));
            // Silence for 200 ms shows that no event arrived after unsubscribe.
            assertNull(client.inbox.poll(200, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void consumerMethodsRunWhereTheyAreDeclared() throws Exception {
        boot(Side.CLIENT);
        try (var client = host.owner()) {
            assertEquals(5, client.call("test.calc.add", "{\"a\":2,\"b\":3}").path("result").asInt());
            // On the client, a GAME_THREAD method runs on the thread named main-thread.
            assertEquals("main-thread", client.call("test.calc.thread", "{}").path("result").asText());
            // The string "2" fails the number schema for a, giving invalid params.
            assertEquals(-32602, client.call("test.calc.add", "{\"a\":\"2\",\"b\":3}").path("error").path("code").asInt());
            // a = 2000 exceeds the handler's 1000 limit, so the declared Overflow error comes back
            // with its data unchanged.
            final var error = client.call("test.calc.add", "{\"a\":2000,\"b\":3}").path("error");
            assertEquals(-32050, error.path("code").asInt());
            assertEquals("{\"limit\":1000}", error.path("data").toString());
            // slow never completes, so after its 100 ms timeout the call fails with -32007.
            assertEquals(-32007, client.call("test.calc.slow", "{}").path("error").path("code").asInt());
        }
        IpcRuntime.shutdown();
        boot(Side.SERVER);
        try (var client = host.owner()) {
            // Sent with no params. On the server, a GAME_THREAD call waits until serverTick runs,
            // so no reply appears within 200 ms.
            client.send("{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"test.calc.thread\"}");
            assertNull(client.inbox.poll(200, TimeUnit.MILLISECONDS));
            IpcRuntime.serverTick();
            // serverTick runs the queued call on the calling thread, here the test thread, and the
            // handler reports that thread's name.
            assertEquals(Thread.currentThread().getName(), client.next().path("result").asText());
        }
        // Closing cancels worker tasks still queued behind busy workers (at most four).
        final var dispatcher = new ExecutionDispatcher(Side.SERVER, new ModuleLogger());
        final var release = new CountDownLatch(1);
        final var futures = new ArrayList<CompletableFuture<Object>>();
        // Five WORKER tasks all block on a latch that is never released, so the busy workers leave
        // the fifth task waiting in the queue.
        for (int i = 0; i < 5; i++) {
            futures.add(dispatcher.submit(ExecutionMode.WORKER, () -> {
                release.await();
                return CompletableFuture.completedFuture(null);
            }));
        }
        dispatcher.close();
        // Only the queued fifth task is checked; close cancels it.
        assertTrue(futures.get(4).isCancelled());
    }

    @Test
    void callbackRequestReachesTheApplicationAndItsReplyCompletesTheStage() throws Exception {
        boot(Side.CLIENT);
        final var paired = pair();
        paired.next();
        // After pairing, exactly one connection holds test.calc.
        final var connections = host.service.connections("test.calc");
        assertEquals(1, connections.size());
        final ConnectionId connection = connections.iterator().next();
        final var params = IpcValue.object(Map.of("question", IpcValue.string("Trade?")));
        // request sends a server-to-client JSON-RPC call on that connection and returns a stage
        // that the application's reply completes.
        final var answer = host.service.request(connection, "test.calc", "confirm", params);
        var request = paired.next();
        assertEquals("test.calc.confirm", request.path("method").asText());
        // Server-initiated request ids are strings beginning with pz:, and the reply echoes the
        // same id back.
        assertTrue(request.path("id").asText().startsWith("pz:"));
        paired.send("{\"jsonrpc\":\"2.0\",\"id\":\"" + request.path("id").asText() + "\",\"result\":true}");
        assertEquals(IpcValue.bool(true), answer.toCompletableFuture().get(5, TimeUnit.SECONDS));
        // This reply is an error code, -32099, that confirm does not declare. So the stage fails
        // with IllegalStateException rather than an IpcException.
        final var undeclared = host.service.request(connection, "test.calc", "confirm", params);
        request = paired.next();
        paired.send("{\"jsonrpc\":\"2.0\",\"id\":\"" + request.path("id").asText()
                + "\",\"error\":{\"code\":-32099,\"message\":\"Nope\"}}");
        final var failure = assertThrows(ExecutionException.class, () -> undeclared.toCompletableFuture().get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalStateException.class, failure.getCause());
        paired.close();
    }

    @Test
    void registerRefusesAContractThatDoesNotMatchItsJavaRegistration() throws Exception {
        // The harness is built directly instead of through boot, so register can be called with a
        // mismatching timeout.
        host = new IpcHarness(Side.CLIENT);
        // A three-second Java timeout disagrees with the document's 2000 ms for add, so register
        // refuses and names the method in its message.
        final var error = assertThrows(IllegalArgumentException.class,
                () -> host.service.register(IpcHarness.calc(Duration.ofSeconds(3))));
        assertTrue(error.getMessage().contains("test.calc.add"));
        try (var client = host.owner()) {
            // The refused interface's add is not served and answers method not found.
            assertEquals(-32601, client.call("test.calc.add", "{\"a\":1,\"b\":1}").path("error").path("code").asInt());
        }
    }

    @Test
    void binaryFrameClosesTheConnection() throws Exception {
        boot(Side.CLIENT);
        try (var client = host.connect()) {
            client.sendBinary();
            // A binary frame closes the connection with WebSocket code 1003.
            assertEquals(1003, client.closeCode());
        }
    }
}
