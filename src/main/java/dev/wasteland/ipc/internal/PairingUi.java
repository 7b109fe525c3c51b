package dev.wasteland.ipc.internal;

import java.util.function.Consumer;

/** Shows pairing prompts to the player and reports the choice. */
interface PairingUi {
    /** May throw when no prompt can be shown; PairingCoordinator then fails the request. */
    void show(PairingRequest request, Consumer<Decision> decision);

    void dismiss(String requestId);

    /**
     * ClientPairingUi only ever reports APPROVE or DECLINE.
     */
    enum Decision { APPROVE, DECLINE, UNAVAILABLE }
}
