// Stand-in for the host: the game's main thread, played by one daemon thread that runs tasks in order.
package zombie;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainThread {
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(task -> {
        final var thread = new Thread(task, "main-thread");
        thread.setDaemon(true);
        return thread;
    });

    private MainThread() {}

    public static void invokeOnMainThread(Runnable task) {
        THREAD.execute(task);
    }
}
