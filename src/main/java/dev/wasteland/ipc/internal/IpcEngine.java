/*
 * Serves JSON-RPC 2.0 requests that arrive as text frames and sends callback requests and event
 * notifications back over the same sessions. `connect` registers a session and `receive` checks
 * each frame's envelope. `receive` then routes the frame to a built-in `rpc.*` handler, to a
 * registered interface method, or to a pending outbound call. Authentication, pairing and
 * browser-ticket redemption give a session a `ConnectionGrant`, and discovery, subscriptions,
 * consumer calls, `emit` and `request` all check that grant. Two daemon scheduler threads are
 * shared by request timeouts, session timers and a once-a-minute activity report. Four counters
 * feed that report and are reset each time it runs. `close` shuts every session, then the
 * dispatcher and the scheduler, and then flushes one last report.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.BundleMetadata;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.ipc.ConnectionId;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcMethod;
import dev.wasteland.ipc.IpcRequestContext;
import dev.wasteland.ipc.IpcService;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;
import dev.wasteland.ipc.internal.jackson.databind.node.ArrayNode;
import dev.wasteland.ipc.internal.jackson.databind.node.JsonNodeFactory;
import dev.wasteland.ipc.internal.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Inbound frames, scheduler callbacks and service calls such as `emit` or `request` can run on
 * different threads, so the session map and counters use concurrent types.
 */
final class IpcEngine implements IpcService, AutoCloseable {
    /**
     * Reported as protocolVersion by rpc.process and as info.version by rpc.discover.
     */
    static final String PROTOCOL_VERSION = "1.0.0";

    private final Side side;
    private final BundleMetadata bundle;
    private final ModuleLogger logger;
    private final ContractRegistry registry = new ContractRegistry();
    private final AuthenticationStore authentication;
    private final PairingCoordinator pairing;
    private final ExecutionDispatcher dispatcher;
    /**
     * Daemon threads, so this pool never keeps the JVM alive on its own. The same pool is handed
     * to every ConnectionSession and also runs inbound and outbound timeouts and the periodic
     * report.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "wl-ipc-scheduler");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Entries are added in connect, removed in disconnect only if the stored value is the same
     * session, and dropped together in close.
     */
    private final Map<ConnectionId, ConnectionSession> sessions = new ConcurrentHashMap<>();
    /**
     * The four counters hold counts since the last report; reportConnectionActivity reads and
     * zeroes each one atomically.
     */
    private final AtomicLong opened = new AtomicLong();
    private final AtomicLong authenticatedCount = new AtomicLong();
    private final AtomicLong closed = new AtomicLong();
    /**
     * Counts closes with code 1006 and no usable reason. Its value before incrementing also
     * decides whether such a close is logged as a warning or at debug level.
     */
    private final AtomicLong uncleanCloses = new AtomicLong();

    IpcEngine(
            Side side,
            BundleMetadata bundle,
            ModuleLogger logger,
            String ownerToken,
            PairingUi pairingUi) {
        this.side = side;
        this.bundle = bundle;
        this.logger = logger;
        this.authentication = new AuthenticationStore(ownerToken);
        this.pairing = new PairingCoordinator(pairingUi);
        this.dispatcher = new ExecutionDispatcher(side, logger);
        // The first report runs one minute after construction and then one minute after each
        // previous run ends, until close shuts the scheduler down.
        scheduler.scheduleWithFixedDelay(
                this::reportConnectionActivity, 1L, 1L, TimeUnit.MINUTES);
    }

    void reportConnectionActivity() {
        // getAndSet(0) takes each count and resets it in one step, so an increment that lands
        // between these reads goes into the next interval instead of being lost.
        long openedTotal = opened.getAndSet(0);
        long authenticatedTotal = authenticatedCount.getAndSet(0);
        long closedTotal = closed.getAndSet(0);
        long uncleanTotal = uncleanCloses.getAndSet(0);
        // Intervals with no activity write nothing. For example, three connects and nothing else
        // log "opened=3 authenticated=0 closed=0 missingCloseFrame=0".
        if (openedTotal != 0
                || authenticatedTotal != 0
                || closedTotal != 0
                || uncleanTotal != 0) {
            logger.info(
                    "ipc.connection.activity",
                    "opened=%d authenticated=%d closed=%d"
                            + " missingCloseFrame=%d",
                    openedTotal,
                    authenticatedTotal,
                    closedTotal,
                    uncleanTotal);
        }
    }

    /**
     * The session is in the map before this returns, so emit, connections and request can see it
     * at once. Only the presence of the origin is logged, never its value.
     */
    ConnectionSession connect(String origin, SessionTransport transport) {
        ConnectionSession session =
                new ConnectionSession(origin, transport, scheduler);
        sessions.put(session.id(), session);
        opened.incrementAndGet();
        logger.debug(
                "ipc.connection.opened",
                "connection=%s origin=%s",
                session.id(),
                origin == null ? "none" : "present");
        return session;
    }

    /**
     * The teardown steps below run once per registered session. A second call, or a call with a
     * session the map no longer holds, fails the conditional remove and returns here.
     */
    void disconnect(ConnectionSession session, int code, String reason) {
        if (!sessions.remove(session.id(), session)) {
            return;
        }
        session.closed();
        authentication.disconnected(session);
        pairing.cancel(session);
        closed.incrementAndGet();
        String safeReason = safeCloseReason(reason);
        // 1006 is the WebSocket code for a connection lost without a close frame. Example: three
        // such closes in one minute log one warning (counter 0 to 1) and two debug lines. After
        // the report zeroes the counter, the next one warns again.
        if (code == 1006 && "none".equals(safeReason)) {
            // Only the first missing close frame per reporting interval is a warning.
            if (uncleanCloses.getAndIncrement() == 0) {
                logger.warn(
                        "ipc.connection.closed",
                        "connection=%s code=%d reason=%s",
                        session.id(),
                        code,
                        safeReason);
            } else {
                logger.debug(
                        "ipc.connection.closed",
                        "connection=%s code=%d reason=%s",
                        session.id(),
                        code,
                        safeReason);
            }
            return;
        }
        // 1000 (normal) and 1001 (going away) are expected endings and log at debug. Every other
        // code warns, including 1006 when a known reason came with it.
        if (code == 1000 || code == 1001) {
            logger.debug(
                    "ipc.connection.closed",
                    "connection=%s code=%d reason=%s",
                    session.id(),
                    code,
                    safeReason);
            return;
        }
        logger.warn(
                "ipc.connection.closed",
                "connection=%s code=%d reason=%s",
                session.id(),
                code,
                safeReason);
    }

    /**
     * Runs the checks in a fixed order: size and parse, id shape, protocol version, then request
     * versus response, then method name. Each failure answers at most once and stops.
     */
    void receive(ConnectionSession session, String text) {
        ObjectNode message;
        try {
            message = JsonCodec.parseRequest(text);
        } catch (JsonCodec.MessageTooLargeException error) {
            // An oversized frame ends the connection with 1009 instead of getting an error
            // response.
            session.close(1009, "message-exceeds-8-mib");
            return;
        } catch (Exception error) {
            // Nothing is known about the message yet, so the reply carries a JSON null id.
            // sendError skips only a Java null id, so this reply is still sent.
            reject(
                    session,
                    JsonNodeFactory.instance.nullNode(),
                    "unparsed",
                    -32700,
                    "Parse error",
                    IpcValue.nil());
            return;
        }

        JsonNode requestId;
        try {
            // id() throws for an id that is neither a string nor a number. That id cannot be
            // echoed, so the reply again uses a JSON null id.
            requestId = id(message);
        } catch (IpcException error) {
            reject(
                    session,
                    JsonNodeFactory.instance.nullNode(),
                    "unparsed",
                    error.code(),
                    error.getMessage(),
                    error.data());
            return;
        }
        // The version is checked before telling requests from responses, so a reply to one of our
        // calls with the wrong version is rejected here too.
        if (!message.path("jsonrpc").isTextual()
                || !"2.0".equals(message.path("jsonrpc").textValue())) {
            reject(
                    session,
                    requestId == null ? JsonNodeFactory.instance.nullNode() : requestId,
                    "unparsed",
                    -32600,
                    "Invalid JSON-RPC version",
                    IpcValue.nil());
            return;
        }
        // A message with no method field is taken as the answer to a request this engine sent
        // through request().
        if (!message.has("method")) {
            receiveReverseResponse(session, message);
            return;
        }
        JsonNode methodNode = message.path("method");
        // From here on a request with no id is a notification, and sendError drops its reply, so
        // failures are only logged.
        if (!methodNode.isTextual() || methodNode.textValue().isBlank()) {
            reject(
                    session,
                    requestId,
                    "unparsed",
                    -32600,
                    "Method must be a string",
                    IpcValue.nil());
            return;
        }
        String method = methodNode.textValue();
        // A missing params member becomes an empty object, so handlers can call path() on it
        // without null checks.
        JsonNode params = message.has("params")
                ? message.path("params")
                : JsonNodeFactory.instance.objectNode();
        // Any throwable from a handler, including IpcException from the validation helpers,
        // becomes an error response. A non-IpcException is reported as -32603 without its message.
        try {
            switch (method) {
                case "rpc.process" -> process(session, requestId);
                case "rpc.authenticate" ->
                        authenticate(session, requestId, params);
                case "rpc.pair" -> pair(session, requestId, params);
                case "rpc.redeemBrowserTicket" ->
                        redeemBrowserTicket(session, requestId, params);
                case "rpc.discover" -> discover(session, requestId);
                case "rpc.subscribe" ->
                        subscriptions(session, requestId, params, true);
                case "rpc.unsubscribe" ->
                        subscriptions(session, requestId, params, false);
                // Any name not in the rpc namespace is treated as a consumer method of the form
                // interfaceId.localName.
                default -> invokeConsumer(
                        session, requestId, method, params);
            }
        } catch (Throwable error) {
            rejectFailure(session, requestId, method, error);
        }
    }

    void receiveBinary(ConnectionSession session) {
        // Binary frames are refused by closing with 1003 (unsupported data), not by an error
        // response.
        session.close(1003, "binary-frames-not-supported");
    }

    @Override
    public void register(IpcInterface definition) {
        // The registry accepts or rejects the definition; the log line runs only if it returned
        // normally.
        registry.register(definition);
        logger.info(
                "ipc.interface.registered",
                "interface=%s version=%s methods=%d events=%d"
                        + " callbacks=%d",
                definition.id(),
                definition.version(),
                definition.methods().size(),
                definition.events().size(),
                definition.callbacks().size());
    }

    @Override
    public String createBrowserTicket(String origin, String interfaceId) {
        if (side != Side.CLIENT) {
            throw new IllegalStateException(
                    "Browser tickets require a game client");
        }
        URI uri = URI.create(origin);
        if (uri.getPort() < 1
                || uri.getPort() > 65535
                || !origin.equals("http://127.0.0.1:" + uri.getPort())) {
            throw new IllegalArgumentException(
                    "Browser tickets require an exact IPv4 loopback"
                            + " HTTP origin");
        }
        RegisteredInterface registered = registry.require(interfaceId);
        if (registered.callbacks().values().stream()
                .anyMatch(ContractOperation::required)) {
            throw new IllegalArgumentException(
                    "Browser tickets cannot grant an interface with required"
                            + " callbacks");
        }
        // The grant covers only the requested interface and is built with an empty map as its last
        // argument.
        ConnectionGrant grant = new ConnectionGrant(
                interfaceId,
                registered.definition().title(),
                origin,
                false,
                Set.of(interfaceId),
                Map.of());
        return authentication.createBrowserTicket(grant);
    }

    boolean acceptsBrowserOrigin(String origin) {
        return authentication.acceptsBrowserOrigin(origin);
    }

    /**
     * Sends one rpc.event notification to each session that has a grant for the interface and a
     * subscription to the event. Returns how many sends reported success.
     */
    @Override
    public int emit(String interfaceId, String event, IpcValue payload) {
        RegisteredInterface registered = registry.require(interfaceId);
        ContractOperation operation = registered.events().get(event);
        if (operation == null) {
            throw new IllegalArgumentException(
                    "Unknown event: " + interfaceId + "." + event);
        }
        JsonNode encoded = JsonCodec.toJson(payload);
        // The payload is encoded and checked once, before any session is visited, so an invalid
        // payload throws and nothing is sent.
        ContractRegistry.validate(operation, encoded, false);
        int delivered = 0;
        for (ConnectionSession session : sessions.values()) {
            ConnectionGrant grant = session.grant();
            if (grant == null
                    || !grant.grants(interfaceId)
                    || !session.subscribed(interfaceId, event)) {
                continue;
            }
            // The sequence number is taken and the message sent under the session's lock. Two
            // concurrent emits to one session therefore reach send in sequence order, for example
            // 5 before 6.
            synchronized (session) {
                ObjectNode params = JsonNodeFactory.instance.objectNode();
                params.put("interface", interfaceId);
                params.put("event", event);
                params.put("sequence", session.nextEventSequence());
                params.set("payload", encoded);
                // A null id makes this a notification, so the client sends no reply.
                ObjectNode notification = request(null, "rpc.event", params);
                if (session.send(notification)) {
                    delivered++;
                }
            }
        }
        return delivered;
    }

    @Override
    public Set<ConnectionId> connections(String interfaceId) {
        registry.require(interfaceId);
        Set<ConnectionId> result = new LinkedHashSet<>();
        sessions.values().stream()
                .filter(ConnectionSession::isOpen)
                .forEach(session -> {
                    ConnectionGrant grant = session.grant();
                    if (grant != null && grant.grants(interfaceId)) {
                        result.add(session.id());
                    }
                });
        // The caller gets an unmodifiable copy that later connects and disconnects do not change.
        return Set.copyOf(result);
    }

    @Override
    public CompletionStage<IpcValue> request(
            ConnectionId connectionId,
            String interfaceId,
            String callback,
            IpcValue params) {
        ConnectionSession session = sessions.get(connectionId);
        if (session == null || !session.isOpen()) {
            return CompletableFuture.failedFuture(
                    new IpcException(-32009, "Connection is not active"));
        }
        ConnectionGrant grant = session.grant();
        if (grant == null || !grant.grants(interfaceId)) {
            return CompletableFuture.failedFuture(
                    new IpcException(-32010, "Interface is not granted"));
        }
        RegisteredInterface registered = registry.require(interfaceId);
        ContractOperation operation = registered.callbacks().get(callback);
        if (operation == null) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException(
                            "Unknown callback: " + callback));
        }
        if (!grant.supportsCallback(interfaceId, callback)) {
            return CompletableFuture.failedFuture(new IpcException(
                    -32011, "Application did not advertise callback"));
        }
        JsonNode encoded = JsonCodec.toJson(params);
        try {
            ContractRegistry.validate(operation, encoded, false);
        } catch (Throwable error) {
            return CompletableFuture.failedFuture(error);
        }
        String requestId = session.nextReverseId();
        // The pending entry exists before the request is sent, so a response that arrives at once
        // can still be matched by id.
        CompletableFuture<JsonNode> pending = session.beginReverse(requestId);
        // Callers get this separate future, so they see only values and errors that passed the
        // callback's schema, never the raw pending result.
        CompletableFuture<IpcValue> result = new CompletableFuture<>();
        // On timeout the pending future fails with -32007. The completion handler then runs as for
        // any other failure.
        ScheduledFuture<?> timeout = scheduler.schedule(
                () -> pending.completeExceptionally(
                        new IpcException(-32007, "Request timed out")),
                operation.timeout().toMillis(),
                TimeUnit.MILLISECONDS);
        pending.whenComplete((value, failure) -> {
            // Cancels the timer on every outcome so no timeout fires after an answer.
            timeout.cancel(false);
            if (failure != null) {
                Throwable actual = unwrap(failure);
                try {
                    // Only application errors in the declared range are checked against the
                    // callback's declared errors. If that check throws, its error replaces the
                    // application's error.
                    if (actual instanceof IpcException ipc
                            && isDeclaredConsumerError(ipc)) {
                        ContractRegistry.validateError(operation, ipc);
                    }
                    result.completeExceptionally(actual);
                } catch (Throwable validation) {
                    result.completeExceptionally(validation);
                }
            } else {
                try {
                    ContractRegistry.validate(operation, value, true);
                    result.complete(JsonCodec.fromJson(value));
                } catch (Throwable validation) {
                    result.completeExceptionally(validation);
                }
            }
        });
        boolean sent = session.send(
                request(JsonNodeFactory.instance.textNode(requestId),
                        operation.wireName(), encoded));
        // A failed send fails the pending future right away with -32009 instead of waiting for the
        // timeout.
        if (!sent) {
            pending.completeExceptionally(
                    new IpcException(-32009, "Connection closed"));
        }
        return result;
    }

    void serverTick() {
        // Queued server-side work runs only when this method is called.
        dispatcher.drainServer();
    }

    int queuedGameTasks() {
        return dispatcher.queuedGameTasks();
    }

    private void process(ConnectionSession session, JsonNode id) {
        // On a game client any session may ask for process details; on a server only authenticated
        // sessions may.
        if (side != Side.CLIENT && !session.authenticated()) {
            throw new IpcException(-32001, "Authentication required");
        }
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.put("protocolVersion", PROTOCOL_VERSION);
        result.put("side", side.wireName());
        result.put("pid", ProcessHandle.current().pid());
        result.put("pzVersion", bundle.pzVersion());
        sendResult(session, id, result);
    }

    /**
     * Checks an owner or pairing token and gives the session the grant the store returns. The
     * result also carries a pairing token.
     */
    private void authenticate(
            ConnectionSession session, JsonNode id, JsonNode params) {
        // A notification is refused, because the client would never receive the result it needs.
        requireResponseId(id, "rpc.authenticate");
        beginAuthentication(session);
        try {
            // Tokens longer than 256 characters or blank fail with -32602 before the store is
            // consulted.
            String token = requiredText(params, "token", 256);
            AuthenticationStore.Authenticated authenticated =
                    authentication.authenticate(
                            token, session.origin(), session, registry
                                    .allIds());
            session.authenticate(authenticated.grant());
            ObjectNode result = JsonNodeFactory.instance.objectNode();
            result.put(
                    "applicationId", authenticated.grant().applicationId());
            result.put("pairingToken", authenticated.pairingToken());
            sendResult(session, id, result);
            // The counter rises only after the result was sent. A failed token throws past it to
            // receive's error path.
            authenticatedCount.incrementAndGet();
            logger.debug(
                    "ipc.connection.authenticated",
                    "connection=%s owner=%s",
                    session.id(),
                    authenticated.grant().owner());
        } finally {
            // The pending-authentication flag is cleared on success and on every failure, so the
            // session can retry.
            session.finishPairing();
        }
    }

    /**
     * Asks the local user, through the pairing UI, to approve an application. The answer arrives
     * later and is handled in the completion callback.
     */
    private void pair(
            ConnectionSession session, JsonNode id, JsonNode params) {
        requireResponseId(id, "rpc.pair");
        if (side != Side.CLIENT) {
            throw new IpcException(
                    -32601, "Pairing is unavailable on dedicated servers");
        }
        beginAuthentication(session);
        CompletableFuture<ConnectionGrant> pending;
        try {
            // Joining the session id with the serialized request id keeps equal request ids on
            // different connections apart.
            String pairingId = session.id() + ":" + JsonCodec.write(id);
            PairingRequest request = PairingRequest.parse(
                    pairingId, params, session.origin(), registry);
            pending = pairing.request(request, session);
        } catch (Throwable error) {
            // If the request never starts, the flag is released here and the error goes to
            // receive. Otherwise the flag stays set until the user decides, which blocks a second
            // attempt meanwhile.
            session.finishPairing();
            throw error;
        }
        session.trackInbound(pending);
        pending.whenComplete((grant, failure) -> {
            try {
                if (failure != null) {
                    // The error response is sent first. The switch below only picks a short reason
                    // word for the log.
                    rejectFailure(session, id, "rpc.pair", failure);
                    Throwable actual = unwrap(failure);
                    String reason = "failed";
                    if (actual instanceof IpcException ipc) {
                        reason = switch (ipc.code()) {
                            case -32002 -> "declined";
                            case -32003 -> "connection-closed";
                            case -32006 -> "ui-unavailable";
                            default -> "failed";
                        };
                    }
                    logger.info(
                            "ipc.pairing.rejected",
                            "connection=%s reason=%s",
                            session.id(),
                            reason);
                    return;
                }
                // If the connection closed while the user decided, no token is created and nothing
                // is sent.
                if (!session.isOpen()) {
                    return;
                }
                String token = authentication.createPairingToken(
                        grant, session);
                completePairing(session, id, grant, token);
                logger.info(
                        "ipc.pairing.approved",
                        "connection=%s interfaces=%d",
                        session.id(),
                        grant.interfaces().size());
            } finally {
                session.finishPairing();
            }
        });
    }

    /**
     * Swaps a ticket from createBrowserTicket for a grant and token. It follows the same claim,
     * try and finally shape as authenticate.
     */
    private void redeemBrowserTicket(
            ConnectionSession session, JsonNode id, JsonNode params) {
        requireResponseId(id, "rpc.redeemBrowserTicket");
        if (side != Side.CLIENT) {
            throw new IpcException(
                    -32601, "Browser tickets require a game client");
        }
        beginAuthentication(session);
        try {
            String ticket = requiredText(params, "ticket", 256);
            AuthenticationStore.Redeemed redeemed =
                    authentication.redeemBrowserTicket(
                            ticket, session.origin(), session);
            completePairing(session, id, redeemed.grant(), redeemed.token());
            logger.info(
                    "ipc.browser-ticket.redeemed",
                    "connection=%s",
                    session.id());
        } finally {
            session.finishPairing();
        }
    }

    /**
     * Claims the session's pending flag before checking authentication, so a concurrent second
     * attempt gets "already pending". If the session is already authenticated, the flag is
     * released before throwing so it is not left held. After a normal return the caller must call
     * finishPairing.
     */
    private static void beginAuthentication(ConnectionSession session) {
        if (!session.beginPairing()) {
            throw new IpcException(
                    -32000, "Authentication is already pending");
        }
        if (session.authenticated()) {
            session.finishPairing();
            throw new IpcException(
                    -32000, "Connection is already authenticated");
        }
    }

    private void completePairing(
            ConnectionSession session,
            JsonNode id,
            ConnectionGrant grant,
            String token) {
        // The grant is set before the result is sent. A request the client sends after reading the
        // token is then already authorised.
        session.authenticate(grant);
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.put("token", token);
        ArrayNode grants = result.putArray("interfaces");
        // Sorting gives the same interfaces array order for the same grant on every call.
        grant.interfaces().stream().sorted().forEach(grants::add);
        sendResult(session, id, result);
    }

    /**
     * Builds an OpenRPC-shaped document listing only the interfaces this session's grant covers,
     * sorted by id.
     */
    private void discover(ConnectionSession session, JsonNode id) {
        requireAuthenticated(session);
        ConnectionGrant grant = session.grant();
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.put("openrpc", "1.3.2");
        ObjectNode info = result.putObject("info");
        info.put("title", "Wasteland IPC");
        info.put("version", PROTOCOL_VERSION);
        ArrayNode methods = result.putArray("methods");
        ArrayNode interfaces = result.putArray("x-wasteland-interfaces");
        registry.snapshot().values().stream()
                .filter(value -> grant.grants(
                        value.definition().id()))
                .sorted(Comparator.comparing(
                        value -> value.definition().id()))
                .forEach(value -> {
                    ObjectNode metadata = interfaces.addObject();
                    metadata.put("id", value.definition().id());
                    metadata.put("title", value.definition().title());
                    metadata.put("version", value.definition().version());
                    value.openRpc().path("methods")
                            .forEach(method -> {
                                String name = method.path("name").asText();
                                // Each method name is the interface id, a dot, and the local name,
                                // so the prefix plus one character is cut off. For interface
                                // "shop", the name "shop.buy" gives "buy".
                                String local = name.substring(
                                        value.definition().id()
                                                .length() + 1);
                                // Callbacks the application did not advertise are hidden.
                                if ("callback".equals(
                                        method.path("x-wasteland-kind")
                                                .asText())
                                        && !grant.supportsCallback(
                                                value.definition().id(), local)) {
                                    return;
                                }
                                // deepCopy keeps the registry's node out of this response tree, so
                                // later changes to either side stay separate.
                                methods.add(method.deepCopy());
                            });
                });
        sendResult(session, id, result);
    }

    /**
     * Handles both rpc.subscribe and rpc.unsubscribe; the flag picks the session call and the
     * result key.
     */
    private void subscriptions(
            ConnectionSession session,
            JsonNode id,
            JsonNode params,
            boolean subscribe) {
        requireAuthenticated(session);
        String interfaceId = requiredText(params, "interface", 128);
        // Checked before the registry lookup, so an interface the session was not granted gives
        // -32010 whether or not it is registered.
        if (!session.grant().grants(interfaceId)) {
            throw new IpcException(-32010, "Interface is not granted");
        }
        RegisteredInterface registered = registry.require(interfaceId);
        JsonNode events = params.path("events");
        if (!events.isArray() || events.isEmpty()) {
            throw new IpcException(
                    -32602, "events must be a nonempty array");
        }
        ArrayNode changed = JsonNodeFactory.instance.arrayNode();
        for (JsonNode item : events) {
            if (!item.isTextual()
                    || !registered.events().containsKey(item.textValue())) {
                throw new IpcException(
                        -32602,
                        "Unknown event for " + interfaceId + ": "
                                + item.asText());
            }
            // Only events for which the session call reported a change are listed in the result.
            boolean didChange = subscribe
                    ? session.subscribe(interfaceId, item.textValue())
                    : session.unsubscribe(interfaceId, item.textValue());
            if (didChange) {
                changed.add(item.textValue());
            }
        }
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.set(subscribe ? "subscribed" : "unsubscribed", changed);
        sendResult(session, id, result);
    }

    /**
     * Runs a registered method for an authenticated session. The reply is sent after the
     * dispatcher's future completes, fails or times out.
     */
    private void invokeConsumer(
            ConnectionSession session,
            JsonNode id,
            String wireMethod,
            JsonNode params) {
        requireAuthenticated(session);
        // The longest matching interface id wins when ids share a prefix.
        RegisteredInterface registered = registry.snapshot().values().stream()
                .filter(value -> wireMethod.startsWith(
                        value.definition().id() + "."))
                .max(Comparator.comparingInt(
                        value -> value.definition().id().length()))
                .orElseThrow(() -> new IpcException(-32601, "Method not found"));
        // An interface outside the grant gives the same -32601 as an unknown method, so a caller
        // cannot tell them apart.
        if (!session.grant().grants(registered.definition().id())) {
            throw new IpcException(-32601, "Method not found");
        }
        String localName = wireMethod.substring(
                registered.definition().id().length() + 1);
        ContractOperation operation = registered.methods().get(localName);
        IpcMethod method = registered.definition().methods().get(localName);
        if (operation == null || method == null) {
            throw new IpcException(-32601, "Method not found");
        }
        // Params are checked against the schema before dispatch, so the handler never sees input
        // that fails validation.
        ContractRegistry.validate(operation, params, false);
        IpcRequestContext context = new IpcRequestContext(
                session.id(),
                session.grant().applicationId(),
                registered.definition().id(),
                localName,
                session.grant().owner());
        // The handler runs wherever the method's execution mode sends it. The params are converted
        // from JSON inside the task, not on the receiving thread.
        CompletableFuture<IpcValue> future = dispatcher.submit(
                method.executionMode(),
                () -> method.handler().handle(
                        context, JsonCodec.fromJson(params)));
        session.trackInbound(future);
        // Cancelling the future on timeout completes it, and isCancelled then tells the callback
        // to answer -32007.
        ScheduledFuture<?> timeout = scheduler.schedule(
                () -> future.cancel(false),
                method.timeout().toMillis(),
                TimeUnit.MILLISECONDS);
        future.whenComplete((value, error) -> {
            timeout.cancel(false);
            if (error != null) {
                if (future.isCancelled()) {
                    reject(
                            session,
                            id,
                            wireMethod,
                            -32007,
                            "Request timed out",
                            IpcValue.nil());
                } else {
                    Throwable actual = unwrap(error);
                    try {
                        if (actual instanceof IpcException ipc
                                && isDeclaredConsumerError(ipc)) {
                            ContractRegistry.validateError(operation, ipc);
                        }
                        rejectFailure(session, id, wireMethod, actual);
                    } catch (Throwable validation) {
                        rejectFailure(session, id, wireMethod, validation);
                    }
                }
                return;
            }
            try {
                // A null handler result is sent as the nil value, after it passes the response
                // schema.
                JsonNode encoded = JsonCodec.toJson(
                        value == null ? IpcValue.nil() : value);
                ContractRegistry.validate(operation, encoded, true);
                sendResult(session, id, encoded);
            } catch (Throwable validation) {
                rejectFailure(session, id, wireMethod, validation);
            }
        });
    }

    /**
     * Matches an answer to one of our outbound calls. Anything that cannot be matched is dropped
     * with no reply: unauthenticated sessions, ids that are not strings with the prefix, and
     * messages with both or neither of result and error.
     */
    private void receiveReverseResponse(
            ConnectionSession session, ObjectNode message) {
        if (!session.authenticated()) {
            return;
        }
        // id() can throw here for a bad id type. That error goes back to receive's version-checked
        // path as an uncaught IpcException.
        JsonNode id = id(message);
        if (id == null
                || !id.isTextual()
                || !id.textValue().startsWith("pz:")) {
            return;
        }
        // A response must carry exactly one of result and error.
        if (message.has("result") == message.has("error")) {
            return;
        }
        session.completeReverse(id.textValue(), message);
    }

    /**
     * Builds an outgoing request. With a null id the id member is left out entirely, which makes
     * the message a notification.
     */
    private static ObjectNode request(
            JsonNode id, String method, JsonNode params) {
        ObjectNode request = JsonNodeFactory.instance.objectNode();
        request.put("jsonrpc", "2.0");
        if (id != null) {
            request.set("id", id);
        }
        request.put("method", method);
        request.set("params", params);
        return request;
    }

    private static void sendResult(
            ConnectionSession session, JsonNode id, JsonNode result) {
        // A null id means the request was a notification, so no response is sent.
        if (id == null) {
            return;
        }
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", id);
        response.set(
                "result",
                result == null
                        ? JsonNodeFactory.instance.nullNode()
                        : result);
        session.send(response);
    }

    private void rejectFailure(
            ConnectionSession session,
            JsonNode id,
            String method,
            Throwable raw) {
        // IpcException keeps its code, message and data. Any other throwable becomes a generic
        // -32603 with no data.
        Throwable error = unwrap(raw);
        if (error instanceof IpcException ipc) {
            reject(
                    session,
                    id,
                    method,
                    ipc.code(),
                    ipc.getMessage(),
                    ipc.data());
        } else {
            reject(
                    session,
                    id,
                    method,
                    -32603,
                    "Internal error",
                    IpcValue.nil());
        }
    }

    private void reject(
            ConnectionSession session,
            JsonNode id,
            String method,
            int code,
            String message,
            IpcValue data) {
        // The warning is logged even when sendError sends nothing for a notification. The method
        // is passed through safeMethod first, so consumer-supplied names are not logged.
        logger.warn(
                "ipc.request.rejected",
                "connection=%s method=%s code=%d",
                session.id(),
                safeMethod(method),
                code);
        sendError(session, id, code, message, data);
    }

    private static void sendError(
            ConnectionSession session,
            JsonNode id,
            int code,
            String message,
            IpcValue data) {
        if (id == null) {
            return;
        }
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", id);
        ObjectNode error = response.putObject("error");
        error.put("code", code);
        error.put("message", message == null ? "IPC error" : message);
        // The data member is left out when the value is nil.
        if (!(data instanceof IpcValue.NullValue)) {
            error.set("data", JsonCodec.toJson(data));
        }
        session.send(response);
    }

    /**
     * Returns null when the id is missing or JSON null. Otherwise returns a copy, independent of
     * the parsed message, that is reused as the reply id.
     */
    private static JsonNode id(ObjectNode message) {
        JsonNode id = message.get("id");
        if (id == null || id.isNull()) {
            return null;
        }
        if (!id.isTextual() && !id.isNumber()) {
            throw new IpcException(
                    -32600, "JSON-RPC id must be a string or number");
        }
        return id.deepCopy();
    }

    private static void requireResponseId(
            JsonNode id, String method) {
        if (id == null) {
            throw new IpcException(
                    -32600, method + " requires a request ID");
        }
    }

    private static void requireAuthenticated(ConnectionSession session) {
        if (!session.authenticated()) {
            throw new IpcException(-32001, "Authentication required");
        }
    }

    /**
     * A missing field yields a node that is not textual and so fails like a wrong type. The length
     * limit counts Java chars.
     */
    static String requiredText(JsonNode node, String name, int maxLength) {
        JsonNode value = node.path(name);
        if (!value.isTextual()
                || value.textValue().isBlank()
                || value.textValue().length() > maxLength) {
            throw new IpcException(
                    -32602,
                    name + " must be a nonblank string of at most "
                            + maxLength + " characters");
        }
        return value.textValue();
    }

    private static Throwable unwrap(Throwable error) {
        // Peels nested future wrappers. It stops at the first non-wrapper or at a wrapper with no
        // cause, which is then returned as is.
        while ((error instanceof CompletionException
                        || error instanceof ExecutionException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }

    private static boolean isDeclaredConsumerError(IpcException error) {
        // Inclusive range from -32099 to -32050. Codes outside it are passed on without being
        // checked against the declared errors.
        return error.code() <= -32050 && error.code() >= -32099;
    }

    // Peer-supplied close reasons are not logged verbatim.
    private static String safeCloseReason(String reason) {
        // A missing or blank reason maps to "none", which together with code 1006 counts as an
        // unclean close in disconnect.
        if (reason == null || reason.isBlank()) {
            return "none";
        }
        return switch (reason) {
            case "ipc-shutdown",
                    "pairing-token-reconnected",
                    "outbound-queue-full",
                    "outbound-send-failed",
                    "outbound-message-too-large",
                    "message-exceeds-8-mib",
                    "binary-frames-not-supported",
                    "non-loopback-peer",
                    "transport-error" -> reason;
            default -> "peer-supplied";
        };
    }

    /**
     * Only the built-in method names and the parse-failure marker appear in logs; every other name
     * is replaced.
     */
    private static String safeMethod(String method) {
        return switch (method) {
            case "unparsed",
                    "rpc.process",
                    "rpc.authenticate",
                    "rpc.pair",
                    "rpc.redeemBrowserTicket",
                    "rpc.discover",
                    "rpc.subscribe",
                    "rpc.unsubscribe" -> method;
            default -> "consumer-or-unknown";
        };
    }

    @Override
    public void close() {
        // Each session is closed with 1001 before the map is cleared. After clearing, a later
        // disconnect for any of them fails its conditional remove and returns at once.
        sessions.values().forEach(session -> session.close(1001, "ipc-shutdown"));
        sessions.clear();
        dispatcher.close();
        // shutdownNow stops the periodic report and any pending timeouts. The direct call below
        // then flushes the counts gathered since the last report.
        scheduler.shutdownNow();
        reportConnectionActivity();
    }
}
