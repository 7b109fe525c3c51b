/*
 * Lines up pairing requests so the UI shows one prompt at a time. Requests wait in a FIFO queue
 * and are indexed in byId. showNext moves the head of the queue to visible, arms a timeout and
 * calls the UI. Each request's future is completed by approval, decline, UI failure, timeout or
 * connection close, and the next request is then shown. The public methods and expire synchronize
 * on the coordinator, so the UI callback, the timer thread and connection events share one view of
 * the state.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class PairingCoordinator {
    /**
     * Queued and visible requests count together. With one visible and 31 queued, the next request
     * is refused with -32000.
     */
    static final int MAX_PENDING = 32;
    static final long DEFAULT_VISIBLE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final PairingUi ui;
    private final Deque<Pending> queue = new ArrayDeque<>();
    /**
     * Holds every request that is not yet settled, whether queued or visible.
     */
    private final Map<String, Pending> byId = new HashMap<>();
    // Expires the visible request even if the UI never answers.
    private final ScheduledExecutorService timer;
    private final long visibleTimeoutMillis;
    private Pending visible;
    private ScheduledFuture<?> visibleDeadline;

    /**
     * The shared daemon timer is built only when the one-argument constructor is first used, and
     * its thread does not keep the JVM alive.
     */
    private static final class DefaultTimer {
        static final ScheduledExecutorService INSTANCE = Executors.newSingleThreadScheduledExecutor(task -> {
            final var thread = new Thread(task, "wl-ipc-pairing-deadline");
            thread.setDaemon(true);
            return thread;
        });
    }

    PairingCoordinator(PairingUi ui) {
        this(ui, DefaultTimer.INSTANCE, DEFAULT_VISIBLE_TIMEOUT_MILLIS);
    }

    PairingCoordinator(PairingUi ui, ScheduledExecutorService timer, long visibleTimeoutMillis) {
        this.ui = ui;
        this.timer = timer;
        this.visibleTimeoutMillis = visibleTimeoutMillis;
    }

    synchronized CompletableFuture<ConnectionGrant> request(PairingRequest request, SessionHandle session) {
        // Capacity is checked before the duplicate test, so a full coordinator reports -32000 even
        // for a repeated ID.
        if (byId.size() >= MAX_PENDING) throw new IpcException(-32000, "Too many pending pairing requests");
        final var pending = new Pending(request, session, new CompletableFuture<>());
        if (byId.putIfAbsent(request.id(), pending) != null)
            throw new IpcException(-32600, "Duplicate pairing request ID");
        queue.addLast(pending);
        showNext();
        return pending.result;
    }

    synchronized void decide(String requestId, PairingUi.Decision decision) {
        final var pending = byId.get(requestId);
        // Only the visible request can be decided. Stale, repeated or unknown IDs are ignored.
        if (pending == null || pending != visible) return;
        byId.remove(requestId);
        clearVisible();
        // Any decision other than approve or decline is treated as an unavailable UI.
        if (decision == PairingUi.Decision.APPROVE) pending.result.complete(pending.request.grant());
        else if (decision == PairingUi.Decision.DECLINE)
            pending.result.completeExceptionally(new IpcException(-32002, "Pairing declined"));
        else
            pending.result.completeExceptionally(new IpcException(-32006, "Pairing UI is unavailable"));
        showNext();
    }

    synchronized void cancel(SessionHandle session) {
        // Queued requests of the closed session were never shown, so they fail without a dismiss
        // call.
        queue.removeIf(pending -> cancelIfOwned(pending, session));
        if (visible == null || visible.session != session) return;
        final var cancelled = visible;
        clearVisible();
        byId.remove(cancelled.request.id());
        cancelled.result.completeExceptionally(new IpcException(-32003, "Pairing connection closed"));
        // Dismiss the prompt that belonged to the closed connection.
        ui.dismiss(cancelled.request.id());
        showNext();
    }

    private boolean cancelIfOwned(Pending pending, SessionHandle session) {
        // Sessions are compared by identity, so only requests from this exact handle match.
        if (pending.session != session) return false;
        byId.remove(pending.request.id());
        pending.result.completeExceptionally(new IpcException(-32003, "Pairing connection closed"));
        return true;
    }

    private void showNext() {
        if (visible != null) return;
        visible = queue.pollFirst();
        if (visible == null) return;
        final var current = visible;
        // The deadline is armed before show, so if show throws, clearVisible cancels it again.
        visibleDeadline = timer.schedule(() -> expire(current), visibleTimeoutMillis, TimeUnit.MILLISECONDS);
        try {
            // The callback re-enters decide, which locks this same object. An answer given
            // synchronously inside show still works because Java monitors are reentrant.
            ui.show(current.request, decision -> decide(current.request.id(), decision));
        } catch (final Throwable error) {
            byId.remove(current.request.id());
            clearVisible();
            current.result.completeExceptionally(new IpcException(-32006, "Pairing UI is unavailable"));
            // The recursive call moves on to the next queued request, so a prompt that fails does
            // not block the requests behind it.
            showNext();
        }
    }

    private void clearVisible() {
        visible = null;
        if (visibleDeadline != null) visibleDeadline.cancel(false);
        visibleDeadline = null;
    }

    private synchronized void expire(Pending pending) {
        // A deadline that fires after its request was decided or cancelled finds a different
        // visible entry, or none, and does nothing.
        if (pending != visible) return;
        clearVisible();
        byId.remove(pending.request.id());
        pending.result.completeExceptionally(new IpcException(-32006, "Pairing request timed out"));
        ui.dismiss(pending.request.id());
        showNext();
    }

    private record Pending(PairingRequest request, SessionHandle session,
                           CompletableFuture<ConnectionGrant> result) {}
}
