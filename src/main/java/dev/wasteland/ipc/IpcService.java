package dev.wasteland.ipc;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/** What IpcRuntime.boot hands the modules that offer interfaces to applications. */
public interface IpcService {
    /**
     * Members are keyed by local name, as IpcInterface describes.
     */
    void register(IpcInterface definition);

    /** A single-use ticket that lets a page at origin pair for one interface. */
    String createBrowserTicket(String origin, String interfaceId);

    /** Sends the event to every subscribed connection and returns how many it reached. */
    int emit(String interfaceId, String event, IpcValue payload);

    /**
     * The ids returned here are the ones request takes.
     */
    Set<ConnectionId> connections(String interfaceId);

    /** Calls a callback that the application advertised for the interface. */
    CompletionStage<IpcValue> request(ConnectionId connectionId, String interfaceId, String callback, IpcValue params);
}
