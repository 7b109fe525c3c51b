package dev.wasteland.ipc.internal;

import java.security.SecureRandom;
import java.util.Base64;

/** Owner tokens, pairing tokens and browser tickets: 32 random bytes, base64url without padding. */
final class Tokens {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Tokens() {}

    static String create() {
        final var bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 bytes encode to 43 URL-safe characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
