/*
 * Tests AuthenticationStore on the owner token, on pairing tokens that are bound to an origin and
 * exchanged on each use, and on replacing the session that holds a token. It also tests that a
 * browser ticket is redeemed once, from its own origin.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthenticationStoreTest {
    private static final String PAGE = "http://127.0.0.1:5173";
    private static final ConnectionGrant GRANT =
            new ConnectionGrant("acme", "Acme", PAGE, false, Set.of("test.calc"), Map.of());

    @Test
    void tokensAreBoundToTheirOriginAndExchangedOnUse() {
        final var store = new AuthenticationStore("owner-token");
        // The owner token is accepted even with a null origin, and it yields no pairing token.
        final var owner = store.authenticate("owner-token", null, () -> {}, Set.of("a.b"));
        assertTrue(owner.grant().owner());
        assertNull(owner.pairingToken());
        final var replaced = new AtomicInteger();
        final SessionHandle first = replaced::incrementAndGet;
        final var token = store.createPairingToken(GRANT, first);
        // The origin check throws -32005 before the token is removed, so the same token still
        // works on the next line.
        assertEquals(-32005, assertThrows(IpcException.class, () -> store.authenticate(token, null, () -> {}, Set.of())).code());
        // A different session presents the token, so first.replaced() runs and the counter becomes
        // 1.
        final var next = store.authenticate(token, PAGE, () -> {}, Set.of()).pairingToken();
        assertEquals(1, replaced.get());
        // The exchange removed the old token, so a second use fails with -32004.
        assertEquals(-32004, assertThrows(IpcException.class, () -> store.authenticate(token, PAGE, () -> {}, Set.of())).code());
        // A session that disconnected is not replaced when its token is used again.
        final SessionHandle second = replaced::incrementAndGet;
        final var third = store.authenticate(next, PAGE, second, Set.of()).pairingToken();
        // This clears second from the binding of third, so the next authenticate finds no previous
        // session and the counter stays at 1.
        store.disconnected(second);
        store.authenticate(third, PAGE, () -> {}, Set.of());
        assertEquals(1, replaced.get());
    }

    @Test
    void browserTicketIsRedeemedOnceFromItsOrigin() {
        final var store = new AuthenticationStore("owner-token");
        assertFalse(store.acceptsBrowserOrigin(PAGE));
        final var ticket = store.createBrowserTicket(GRANT);
        assertTrue(store.acceptsBrowserOrigin(PAGE));
        // The wrong origin throws -32005 without removing the ticket, so the redemption below
        // still succeeds.
        assertEquals(-32005, assertThrows(IpcException.class, () -> store.redeemBrowserTicket(ticket, "http://127.0.0.1:5174", () -> {})).code());
        final var redeemed = store.redeemBrowserTicket(ticket, PAGE, () -> {});
        assertEquals(GRANT, store.authenticate(redeemed.token(), PAGE, () -> {}, Set.of()).grant());
        // The ticket is used, but the token it gave stays bound to the page's origin.
        assertTrue(store.acceptsBrowserOrigin(PAGE));
        // PAGE is still accepted because of the pairing token bound to it; no ticket or token is
        // bound to the other origin.
        assertFalse(store.acceptsBrowserOrigin("http://127.0.0.1:5174"));
        // The redemption removed the ticket, so it is now -32004.
        assertEquals(-32004, assertThrows(IpcException.class, () -> store.redeemBrowserTicket(ticket, PAGE, () -> {})).code());
    }
}
