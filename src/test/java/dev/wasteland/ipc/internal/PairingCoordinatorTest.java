/*
 * Checks PairingCoordinator against a recording UI. It covers prompts shown one at a time in
 * arrival order, decisions taking effect only for the visible request, a UI that fails to show,
 * cancellation by session, the MAX_PENDING cap, duplicate ids, and expiry at a deadline.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PairingCoordinatorTest {
    /** Records what is shown and dismissed, and fails to show requests whose id starts with "fail". */
    private static final class RecordingUi implements PairingUi {
        final List<String> shown = new ArrayList<>();
        final List<String> dismissed = new ArrayList<>();

        /**
         * synchronized because show and dismiss may run on the timer thread in the expiry test.
         */
        @Override
        public synchronized void show(PairingRequest request, Consumer<Decision> decision) {
            if (request.id().startsWith("fail")) throw new IllegalStateException("no UI");
            shown.add(request.id());
        }

        @Override
        public synchronized void dismiss(String requestId) {
            dismissed.add(requestId);
        }
    }

    private static PairingRequest request(String id) {
        return new PairingRequest(id, "acme.overlay", "Acme Overlay", null, Set.of("test.calc"), Map.of());
    }

    /**
     * Waits up to five seconds for the future to fail and returns the IpcException code from its
     * cause; any other cause fails the cast.
     */
    private static int code(CompletableFuture<?> future) {
        final var error = assertThrows(Exception.class, () -> future.get(5, TimeUnit.SECONDS));
        return ((IpcException) error.getCause()).code();
    }

    @Test
    void showsOnePromptAtATimeInArrivalOrder() {
        final var ui = new RecordingUi();
        final var coordinator = new PairingCoordinator(ui);
        // One session handle is shared by a, fail and c, so cancel(first) later acts on whichever
        // of them is still pending.
        final SessionHandle first = () -> {};
        final var a = coordinator.request(request("a"), first);
        final var failing = coordinator.request(request("fail"), first);
        final var b = coordinator.request(request("b"), () -> {});
        assertEquals(List.of("a"), ui.shown);
        // Deciding b while a is still visible changes nothing: b is neither shown nor completed,
        // as its later DECLINE result shows.
        coordinator.decide("b", PairingUi.Decision.APPROVE);
        assertEquals(List.of("a"), ui.shown);
        coordinator.decide("a", PairingUi.Decision.APPROVE);
        assertEquals("acme.overlay", a.join().applicationId());
        // Once a is approved, fail comes next. Its show throws, so it fails with -32006 and b is
        // shown in its place.
        assertEquals(-32006, code(failing));
        assertEquals(List.of("a", "b"), ui.shown);
        coordinator.decide("b", PairingUi.Decision.DECLINE);
        assertEquals(-32002, code(b));
        final var c = coordinator.request(request("c"), first);
        // Cancelling the session fails c with -32003 and dismisses its prompt.
        coordinator.cancel(first);
        assertEquals(-32003, code(c));
        assertEquals(List.of("c"), ui.dismissed);
    }

    @Test
    void refusesMoreThan32PendingRequests() {
        final var coordinator = new PairingCoordinator(new RecordingUi());
        for (int index = 0; index < PairingCoordinator.MAX_PENDING; index++)
            coordinator.request(request("r" + index), () -> {});
        // One request beyond MAX_PENDING is refused with -32000.
        assertEquals(-32000, assertThrows(IpcException.class, () -> coordinator.request(request("over"), () -> {})).code());
        coordinator.decide("r0", PairingUi.Decision.DECLINE);
        // Deciding r0 frees a slot, but r1 is still pending, so reusing its id is refused with
        // -32600.
        assertEquals(-32600, assertThrows(IpcException.class, () -> coordinator.request(request("r1"), () -> {})).code());
    }

    @Test
    void visibleRequestExpiresAtItsDeadlineAndTheNextIsShown() throws Exception {
        final var ui = new RecordingUi();
        final var timer = Executors.newSingleThreadScheduledExecutor();
        try {
            // A 100 ms deadline, run on the given timer.
            final var coordinator = new PairingCoordinator(ui, timer, 100);
            final var a = coordinator.request(request("a"), () -> {});
            coordinator.request(request("b"), () -> {});
            assertEquals(-32006, code(a));
            // expire completes the request before it dismisses it; its lock is held until the next is shown.
            synchronized (coordinator) {
                assertEquals(List.of("a"), ui.dismissed);
                assertTrue(ui.shown.contains("b"));
            }
        } finally {
            // Stops the timer thread even when an assertion fails.
            timer.shutdownNow();
        }
    }
}
