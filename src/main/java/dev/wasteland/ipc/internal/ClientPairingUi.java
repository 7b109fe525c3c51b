package dev.wasteland.ipc.internal;

import dev.wasteland.api.LuaBridge;
import dev.wasteland.api.ModuleLogger;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The game client's pairing prompt, drawn by the module's Lua UI: ipcShowPairing(requestId,
 * applicationName, origin, interfaces) shows it, ipcDismissPairing(requestId) hides it, and the
 * player's choice comes back through IpcRuntime.pairingDecision.
 */
final class ClientPairingUi implements PairingUi {
    static final String SHOW_FUNCTION = "ipcShowPairing";
    static final String DISMISS_FUNCTION = "ipcDismissPairing";

    private final LuaBridge lua;
    /**
     * Each pending callback is removed when answered, dismissed or when show fails, so it runs at
     * most once.
     */
    private final Map<String, Consumer<Decision>> decisions = new ConcurrentHashMap<>();

    /** The prompt needs neither the logger nor the configuration directory. */
    ClientPairingUi(LuaBridge lua, ModuleLogger logger, Path configDirectory) {
        this.lua = lua;
    }

    @Override
    public void show(PairingRequest request, Consumer<Decision> decision) {
        // Registered before the Lua call, so a decision made during it is found.
        decisions.put(request.id(), decision);
        try {
            // An origin is passed as an empty string when there is none, and the interface ids
            // as one sorted, comma-separated string.
            lua.call(SHOW_FUNCTION, request.id(), request.applicationName(),
                    request.origin() == null ? "" : request.origin(),
                    String.join(",", request.interfaces().stream().sorted().toList()));
        } catch (final RuntimeException error) {
            // A failed prompt leaves no pending callback, so a later decision for its id is
            // ignored; the error still reaches the caller.
            decisions.remove(request.id());
            throw error;
        }
    }

    @Override
    public void dismiss(String requestId) {
        // Removed before hiding the prompt, so a decision arriving afterwards is ignored.
        decisions.remove(requestId);
        lua.call(DISMISS_FUNCTION, requestId);
    }

    void decided(String requestId, boolean approved) {
        final var decision = decisions.remove(requestId);
        // An unknown or already answered id is ignored.
        if (decision != null) decision.accept(approved ? Decision.APPROVE : Decision.DECLINE);
    }
}
