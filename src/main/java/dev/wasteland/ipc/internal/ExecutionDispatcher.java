/*
 * Runs IPC handlers either on a bounded pool of daemon worker threads or on the game thread,
 * returning a CompletableFuture that mirrors each handler's own CompletionStage. Game-thread tasks
 * wait in a bounded queue: on the server they run only when drainServer is called, and on the
 * client one drain at a time is posted through MainThread.invokeOnMainThread. Both paths share
 * invoke, which skips tasks already completed or cancelled, and close cancels whatever is still
 * queued.
 */
package dev.wasteland.ipc.internal;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.ipc.ExecutionMode;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import zombie.MainThread;

final class ExecutionDispatcher implements AutoCloseable {
    /**
     * Capacity for both the game-task queue and the worker pool's queue; a full queue fails the
     * new task instead of blocking the caller.
     */
    private static final int QUEUE_CAPACITY = 256;

    private final Side side;
    private final ModuleLogger logger;
    private final ArrayBlockingQueue<GameTask<?>> gameTasks = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * True while a client drain is posted but not yet finished, so a burst of submissions
     * schedules only one drain.
     */
    private final AtomicBoolean clientDrainScheduled = new AtomicBoolean();
    private final ThreadPoolExecutor workers;

    ExecutionDispatcher(Side side, ModuleLogger logger) {
        this.side = side;
        this.logger = logger;
        // Half the processors, clamped to 2..4: 8 processors give 4 threads, 2 give 1 raised to 2,
        // and 16 give 8 capped at 4.
        int workerCount = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        // Core size equals maximum, so the pool holds exactly workerCount threads; AbortPolicy
        // throws when the queue is full, which submitWorker turns into a failed future.
        this.workers = new ThreadPoolExecutor(workerCount, workerCount, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY), daemonFactory("wl-ipc-worker"),
                new ThreadPoolExecutor.AbortPolicy());
    }

    <T> CompletableFuture<T> submit(ExecutionMode mode, Callable<CompletionStage<T>> handler) {
        Objects.requireNonNull(handler, "handler");
        if (mode == ExecutionMode.WORKER) {
            return submitWorker(handler);
        }

        GameTask<T> task = new GameTask<>(handler);
        if (!gameTasks.offer(task)) {
            task.result.completeExceptionally(new RejectedExecutionException("IPC game-thread queue is full"));
            return task.result;
        }
        // Removing a cancelled task frees its queue slot; invoke would skip it anyway because its
        // future is already done.
        task.result.whenComplete((ignored, throwable) -> {
            if (task.result.isCancelled()) {
                gameTasks.remove(task);
            }
        });
        if (side == Side.CLIENT) {
            scheduleClientDrain();
        }
        return task.result;
    }

    void drainServer() {
        if (side == Side.SERVER) {
            drain();
        }
    }

    int queuedGameTasks() {
        return gameTasks.size();
    }

    int queuedWorkerTasks() {
        return workers.getQueue().size();
    }

    private <T> CompletableFuture<T> submitWorker(Callable<CompletionStage<T>> handler) {
        WorkerTask<T> task = new WorkerTask<>(handler);
        try {
            workers.execute(task);
        } catch (RejectedExecutionException exception) {
            task.result.completeExceptionally(exception);
        }
        task.result.whenComplete((ignored, throwable) -> {
            if (task.result.isCancelled()) {
                workers.remove(task);
            }
        });
        return task.result;
    }

    private void scheduleClientDrain() {
        // Only the caller that flips the flag posts a drain; the others rely on that pending drain
        // to pick up their task.
        if (!clientDrainScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            MainThread.invokeOnMainThread(() -> {
                try {
                    drain();
                } finally {
                    // The flag is cleared before the emptiness check, so a task offered after
                    // drain's last poll either sees the flag false and schedules a drain itself or
                    // is caught by this recheck.
                    clientDrainScheduled.set(false);
                    if (!gameTasks.isEmpty()) {
                        scheduleClientDrain();
                    }
                }
            });
        } catch (Throwable throwable) {
            // If posting fails, every queued task is failed with that error rather than left
            // waiting for a drain.
            clientDrainScheduled.set(false);
            GameTask<?> pending;
            while ((pending = gameTasks.poll()) != null) {
                pending.result.completeExceptionally(throwable);
            }
            logger.error("ipc.dispatch.client-failed", throwable, "queuedTasksFailed=true");
        }
    }

    private void drain() {
        GameTask<?> task;
        while ((task = gameTasks.poll()) != null) {
            task.run();
        }
    }

    private static <T> void invoke(Callable<CompletionStage<T>> handler, CompletableFuture<T> result) {
        // A task cancelled while queued is already done, so its handler is never called.
        if (result.isDone()) {
            return;
        }
        try {
            // A null stage becomes a NullPointerException caught below, failing the future instead
            // of leaving it pending.
            CompletionStage<T> stage = Objects.requireNonNull(handler.call(), "IPC handler returned null CompletionStage");
            stage.whenComplete((value, throwable) -> {
                if (throwable == null) {
                    result.complete(value);
                } else {
                    result.completeExceptionally(unwrap(throwable));
                }
            });
        } catch (Throwable throwable) {
            result.completeExceptionally(throwable);
        }
    }

    /**
     * Strips one wrapper layer so callers see the handler's own exception, such as an IpcException
     * inside a CompletionException.
     */
    private static Throwable unwrap(Throwable throwable) {
        if ((throwable instanceof CompletionException || throwable instanceof ExecutionException)
                && throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }

    @Override
    public void close() {
        // Interrupts running workers; queued worker and game tasks are cancelled, not run.
        for (Runnable queued : workers.shutdownNow()) {
            ((WorkerTask<?>) queued).result.cancel(false);
        }
        GameTask<?> task;
        while ((task = gameTasks.poll()) != null) {
            task.result.cancel(false);
        }
    }

    private static ThreadFactory daemonFactory(String prefix) {
        return new ThreadFactory() {
            private int sequence;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + ++sequence);
                // Daemon threads do not keep the JVM alive at exit.
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Not a Runnable: game tasks run only through drain, on whichever thread calls it.
     */
    private static final class GameTask<T> {
        private final Callable<CompletionStage<T>> handler;
        private final CompletableFuture<T> result = new CompletableFuture<>();

        private GameTask(Callable<CompletionStage<T>> handler) {
            this.handler = handler;
        }

        private void run() {
            invoke(handler, result);
        }
    }

    private static final class WorkerTask<T> implements Runnable {
        private final Callable<CompletionStage<T>> handler;
        private final CompletableFuture<T> result = new CompletableFuture<>();

        private WorkerTask(Callable<CompletionStage<T>> handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            invoke(handler, result);
        }
    }
}
