package dev.wasteland.ipc.internal;

import dev.wasteland.ipc.IpcException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Owner token, pairing tokens and browser tickets, kept in memory; the tokens and tickets are
 * guarded by the instance lock, since the WebSocket threads call at once.
 */
final class AuthenticationStore {
    /**
     * Tickets expire 60 seconds after creation, measured with System.nanoTime.
     */
    private static final long TICKET_LIFETIME_NANOS = TimeUnit.SECONDS.toNanos(60);

    private final byte[] ownerToken;
    private final Map<String, Binding> pairingTokens = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();

    AuthenticationStore(String ownerToken) {
        // Kept as bytes for MessageDigest.isEqual.
        this.ownerToken = ownerToken.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A pairing token is used once: it is exchanged for a new one bound to this session, and a
     * session still bound to the old one is replaced.
     */
    Authenticated authenticate(String token, String origin, SessionHandle session, Set<String> interfaceIds) {
        // The owner token is checked without the lock, since ownerToken never changes. The owner
        // is granted every requested interface, advertises no callbacks and gets no pairing token.
        if (MessageDigest.isEqual(ownerToken, token.getBytes(StandardCharsets.UTF_8)))
            return new Authenticated(new ConnectionGrant("owner", "owner", origin, true, Set.copyOf(interfaceIds),
                    Map.of()), null);
        final SessionHandle previous;
        final Authenticated result;
        synchronized (this) {
            // An unknown token and an already exchanged one both fail with -32004.
            final var binding = pairingTokens.get(token);
            if (binding == null) throw new IpcException(-32004, "Invalid token");
            // Objects.equals lets a null origin from a native application match only a grant with
            // a null origin. A mismatch leaves the token valid.
            if (!Objects.equals(origin, binding.grant.origin()))
                throw new IpcException(-32005, "Origin does not match the token");
            // The old token is removed before its successor exists, so it can never be used twice.
            pairingTokens.remove(token);
            previous = binding.session;
            result = new Authenticated(binding.grant, createPairingToken(binding.grant, session));
        }
        // Closing the replaced session reaches disconnected, so it runs outside the lock.
        if (previous != null && previous != session) previous.replaced();
        return result;
    }

    synchronized String createPairingToken(ConnectionGrant grant, SessionHandle session) {
        final var token = Tokens.create();
        pairingTokens.put(token, new Binding(grant, session));
        return token;
    }

    synchronized String createBrowserTicket(ConnectionGrant grant) {
        final var ticket = Tokens.create();
        tickets.put(ticket, new Ticket(grant, System.nanoTime() + TICKET_LIFETIME_NANOS));
        return ticket;
    }

    synchronized boolean acceptsBrowserOrigin(String origin) {
        // Expired tickets are only purged here and when one is presented.
        tickets.values().removeIf(Ticket::expired);
        // A live pairing token for the origin is enough, so a page whose ticket was used can still
        // reconnect.
        return tickets.values().stream().anyMatch(ticket -> ticket.grant.origin().equals(origin))
                || pairingTokens.values().stream().anyMatch(binding -> Objects.equals(binding.grant.origin(), origin));
    }

    /** A ticket presented from another origin stays valid for its own origin. */
    synchronized Redeemed redeemBrowserTicket(String ticket, String origin, SessionHandle session) {
        final var found = tickets.get(ticket);
        // An expired ticket is removed when it is presented.
        if (found == null || found.expired()) {
            tickets.remove(ticket);
            throw new IpcException(-32004, "Invalid ticket");
        }
        // A mismatched origin throws before removal, so the ticket stays redeemable from its own
        // origin.
        if (!found.grant.origin().equals(origin)) throw new IpcException(-32005, "Origin does not match the ticket");
        tickets.remove(ticket);
        return new Redeemed(found.grant, createPairingToken(found.grant, session));
    }

    /** The session's token stays valid, so the application can reconnect with it. */
    synchronized void disconnected(SessionHandle session) {
        // Sessions are compared by identity. Setting session to null keeps the token valid, and a
        // later authenticate with it then calls replaced on no one.
        pairingTokens.values().forEach(binding -> {
            if (binding.session == session) binding.session = null;
        });
    }

    /**
     * pairingToken is null for the owner.
     */
    record Authenticated(ConnectionGrant grant, String pairingToken) {}

    record Redeemed(ConnectionGrant grant, String token) {}

    private static final class Binding {
        private final ConnectionGrant grant;
        /**
         * Guarded by the store's lock; null once its session disconnected.
         */
        private SessionHandle session;

        private Binding(ConnectionGrant grant, SessionHandle session) {
            this.grant = grant;
            this.session = session;
        }
    }

    private record Ticket(ConnectionGrant grant, long expiresAtNanos) {
        boolean expired() {
            // Subtracting before comparing stays correct when nanoTime wraps. A ticket is expired
            // at exactly its deadline.
            return System.nanoTime() - expiresAtNanos >= 0;
        }
    }
}
