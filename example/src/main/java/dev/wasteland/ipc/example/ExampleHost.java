package dev.wasteland.ipc.example;

import dev.wasteland.api.BundleMetadata;
import dev.wasteland.api.ModuleConfig;
import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcCallback;
import dev.wasteland.ipc.IpcEvent;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcMethod;
import dev.wasteland.ipc.IpcService;
import dev.wasteland.ipc.internal.IpcRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host: boots the module as the framework would, registers one interface as a consumer
 * module would, shows pairing prompts as the game's Lua UI would, and on a dedicated server runs
 * the game loop.
 * <p>
 * {@code java -Dwasteland.configDir=DIR -jar wl-ipc-example.jar [client|server] [port]}; on
 * standard input, {@code approve ID} or {@code decline ID} answers a pairing prompt.
 */
public final class ExampleHost {
    private static final String GAME_VERSION = "41.78.16";

    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        // An unknown side name throws IllegalArgumentException; without an argument the host plays
        // the client.
        final var side = args.length > 0 ? Side.valueOf(args[0].toUpperCase(Locale.ROOT)) : Side.CLIENT;
        final Map<String, Object> settings = new HashMap<>();
        // The port goes in as a Long, and a non-numeric argument fails with NumberFormatException;
        // without one no port setting is given.
        if (args.length > 1) settings.put("port", Long.parseLong(args[1]));
        final var service = IpcRuntime.boot(new ModuleContext(new ModuleConfig(settings), side, ExampleHost::lua,
                new ModuleLogger(), new BundleMetadata(GAME_VERSION)));
        service.register(echoInterface(service));
        if (side == Side.SERVER) {
            // Only a dedicated server is ticked: every 50 ms after a 50 ms delay, 20 ticks a
            // second.
            Executors.newSingleThreadScheduledExecutor()
                    .scheduleAtFixedRate(IpcRuntime::serverTick, 50, 50, TimeUnit.MILLISECONDS);
        }
        final var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            // The limit of 2 keeps everything after the first word as the request id, so "approve
            // a b" answers request "a b"; blank or unknown lines are ignored.
            final var words = line.trim().split("\\s+", 2);
            if (words.length == 2 && (words[0].equals("approve") || words[0].equals("decline")))
                IpcRuntime.pairingDecision(words[1], words[0].equals("approve"));
        }
        // The end of standard input does not stop the host: it serves until the process is stopped.
        new CountDownLatch(1).await();
    }

    /** example.echo 1.0.0: echo returns its params on the game thread and emits them as echoed. */
    private static IpcInterface echoInterface(IpcService service) throws IOException {
        final String document;
        try (var stream = ExampleHost.class.getResourceAsStream("/example-echo.openrpc.json")) {
            document = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The event goes out before the result is returned, and emit's count of reached
        // connections is ignored.
        final var echo = new IpcMethod(ExecutionMode.GAME_THREAD, Duration.ofSeconds(5), (context, params) -> {
            service.emit("example.echo", "echoed", params);
            return CompletableFuture.completedFuture(params);
        });
        // Member maps are keyed by local name; confirm is optional, so applications need not
        // advertise it to pair.
        return new IpcInterface("example.echo", "1.0.0", "Example Echo", document,
                Map.of("echo", echo), Map.of("echoed", new IpcEvent()),
                Map.of("confirm", new IpcCallback(false, Duration.ofSeconds(10))));
    }

    /** The Lua functions that the module calls to show and hide its pairing prompt. */
    private static Object lua(String function, Object... args) {
        switch (function) {
            // The arguments are request id, application name, origin and interfaces in that order;
            // %1$s reuses the id.
            case "ipcShowPairing" -> System.out.printf(
                    "pairing request %s: application=%s origin=%s interfaces=%s%n"
                            + "  type 'approve %1$s' or 'decline %1$s'%n", args);
            case "ipcDismissPairing" -> System.out.printf("pairing request %s dismissed%n", args);
            // Any other function fails the caller with IllegalArgumentException.
            default -> throw new IllegalArgumentException("No Lua function " + function);
        }
        // Flushing shows the prompt at once even when standard output is piped.
        System.out.flush();
        return null;
    }
}
