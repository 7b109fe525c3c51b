/*
 * Represents one client connection and holds its random id, origin, grant and event subscriptions.
 * Outbound messages go into a bounded queue, and a scheduled task sends one message per run, so a
 * slow transport closes the session instead of buffering without limit. Reverse requests sent to
 * the client are tracked as futures by id and completed by completeReverse when the matching
 * response arrives. Inbound request futures are tracked so that teardown can cancel them. Closing
 * through close, replaced or closed is one-way: it empties the queue, fails pending reverse
 * requests with -32009 and cancels inbound work.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.ConnectionId;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.internal.jackson.databind.JsonNode;
import dev.wasteland.ipc.internal.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class ConnectionSession implements SessionHandle {
    /**
     * Close code used when a message cannot be queued because OUTBOUND_CAPACITY messages are
     * already waiting.
     */
    static final int SLOW_CONSUMER_CLOSE = 1013;
    private static final int OUTBOUND_CAPACITY = 128;

    private final ConnectionId id = new ConnectionId(UUID.randomUUID().toString());
    private final String origin;
    private final SessionTransport transport;
    private final ScheduledExecutorService scheduler;
    /**
     * With a capacity of 128, the 129th unsent message closes the session in send rather than
     * blocking the caller.
     */
    private final ArrayBlockingQueue<String> outbound = new ArrayBlockingQueue<>(OUTBOUND_CAPACITY);
    private final AtomicBoolean draining = new AtomicBoolean();
    private final AtomicBoolean pairingPending = new AtomicBoolean();
    private final AtomicLong eventSequence = new AtomicLong();
    private final AtomicLong reverseSequence = new AtomicLong();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private final Map<String, CompletableFuture<JsonNode>> reverseRequests = new ConcurrentHashMap<>();
    private final Set<CompletableFuture<?>> inboundRequests = ConcurrentHashMap.newKeySet();
    private volatile ConnectionGrant grant;
    private volatile boolean closed;

    ConnectionSession(String origin, SessionTransport transport, ScheduledExecutorService scheduler) {
        // A null or blank origin is stored as null, so callers only need to check for one absent
        // case.
        this.origin = origin == null || origin.isBlank() ? null : origin;
        this.transport = transport;
        this.scheduler = scheduler;
    }

    ConnectionId id() {
        return id;
    }

    String origin() {
        return origin;
    }

    ConnectionGrant grant() {
        return grant;
    }

    boolean authenticated() {
        return grant != null;
    }

    boolean isOpen() {
        return !closed && transport.isOpen();
    }

    void authenticate(ConnectionGrant authenticated) {
        // The grant is set at most once per session, and a second call throws error -32000.
        if (grant != null) throw new IpcException(-32000, "Connection is already authenticated");
        grant = authenticated;
    }

    /**
     * Returns true only for the caller that flips the flag from false, so one pairing runs until
     * finishPairing resets it.
     */
    boolean beginPairing() {
        return pairingPending.compareAndSet(false, true);
    }

    void finishPairing() {
        pairingPending.set(false);
    }

    boolean subscribe(String interfaceId, String event) {
        return subscriptions.add(interfaceId + '.' + event);
    }

    boolean unsubscribe(String interfaceId, String event) {
        return subscriptions.remove(interfaceId + '.' + event);
    }

    boolean subscribed(String interfaceId, String event) {
        return subscriptions.contains(interfaceId + '.' + event);
    }

    long nextEventSequence() {
        return eventSequence.incrementAndGet();
    }

    /**
     * Ids run "pz:1", "pz:2" and so on per session, starting at 1 because incrementAndGet runs
     * before the first read.
     */
    String nextReverseId() {
        return "pz:" + reverseSequence.incrementAndGet();
    }

    CompletableFuture<JsonNode> beginReverse(String requestId) {
        CompletableFuture<JsonNode> result = new CompletableFuture<>();
        reverseRequests.put(requestId, result);
        // The two-argument remove deletes only this future, so a newer future registered under the
        // same id survives; it also removes entries completed anywhere else, such as by closed.
        result.whenComplete((value, error) -> reverseRequests.remove(requestId, result));
        return result;
    }

    void completeReverse(String requestId, ObjectNode response) {
        // Removing before completing means a duplicate or unknown response id is ignored silently.
        var pending = reverseRequests.remove(requestId);
        if (pending == null) return;
        if (response.has("error")) {
            var error = response.path("error");
            // A missing or non-numeric code becomes Integer.MIN_VALUE and fails the range check
            // below; -32000 is also rejected, while -32060 passes.
            int code = error.path("code").asInt(Integer.MIN_VALUE);
            // Consumers may only report errors within the reserved contract range
            if (code < -32099 || code > -32050) {
                pending.completeExceptionally(new IllegalStateException("Reverse request returned an error outside the consumer contract range"));
                return;
            }
            // Error data, when present, is converted through JsonCodec; without it the exception
            // carries IpcValue.nil().
            pending.completeExceptionally(new IpcException(code, error.path("message").asText("Reverse request failed"), error.has("data") ? JsonCodec.fromJson(error.get("data")) : IpcValue.nil()));
        } else {
            pending.complete(response.path("result"));
        }
    }

    void trackInbound(CompletableFuture<?> future) {
        inboundRequests.add(future);
        future.whenComplete((value, error) -> inboundRequests.remove(future));
    }

    /**
     * Returns false when the session is closed or when this message caused a close; true only
     * means the message was queued, not delivered.
     */
    boolean send(JsonNode value) {
        if (!isOpen()) return false;
        final String message;
        try {
            message = JsonCodec.write(value);
        } catch (JsonCodec.MessageTooLargeException error) {
            // An oversized message closes the whole connection instead of being skipped.
            close(1009, "outbound-message-too-large");
            return false;
        }
        if (!outbound.offer(message)) {
            close(SLOW_CONSUMER_CLOSE, "outbound-queue-full");
            return false;
        }
        scheduleDrain(0L);
        return true;
    }

    /**
     * Teardown that runs once; close calls it after closing the transport, and it can also be
     * called directly when the transport is already gone.
     */
    void closed() {
        if (closed) return;
        closed = true;
        outbound.clear();
        var disconnected = new IpcException(-32009, "Connection closed");
        // Each pending reverse caller receives -32009; the map is then cleared for any future that
        // was already complete.
        reverseRequests.values().forEach(future -> future.completeExceptionally(disconnected));
        reverseRequests.clear();
        // cancel(false) does not interrupt handlers that are already running.
        inboundRequests.forEach(future -> future.cancel(false));
        inboundRequests.clear();
    }

    void close(int code, String reason) {
        if (closed) return;
        transport.close(code, reason);
        closed();
    }

    @Override
    public void replaced() {
        close(1008, "pairing-token-reconnected");
    }

    private void scheduleDrain(long delayMs) {
        // At most one drain is scheduled at a time, and drain releases the flag in its finally
        // block.
        if (!draining.compareAndSet(false, true)) return;
        scheduler.schedule(this::drain, delayMs, TimeUnit.MILLISECONDS);
    }

    // Sends at most one queued message per run; reschedules while messages remain,
    // backing off briefly when the transport still has buffered data.
    private void drain() {
        try {
            if (!isOpen()) return;
            // When the transport still has buffered data, the message stays queued and the finally
            // block reschedules after 5 ms.
            if (transport.hasBufferedData()) return;
            String next = outbound.poll();
            if (next != null) transport.send(next);
        } catch (RuntimeException error) {
            close(1011, "outbound-send-failed");
        } finally {
            draining.set(false);
            // The flag is reset before this check, so a send racing with it either schedules its
            // own drain or is picked up here.
            if (!outbound.isEmpty() && isOpen()) scheduleDrain(transport.hasBufferedData() ? 5L : 0L);
        }
    }
}
