// Stand-in for the host: the modding framework's logger, one line per call on standard error.
package dev.wasteland.api;

public final class ModuleLogger {
    public void debug(String event, String format, Object... args) {
        log("DEBUG", event, format, args);
    }

    public void info(String event, String format, Object... args) {
        log("INFO", event, format, args);
    }

    public void warn(String event, String format, Object... args) {
        log("WARN", event, format, args);
    }

    public void error(String event, Throwable error, String format, Object... args) {
        log("ERROR", event, format + " error=" + error, args);
    }

    private static void log(String level, String event, String format, Object... args) {
        System.err.println(level + " " + event + " " + String.format(format, args));
    }
}
