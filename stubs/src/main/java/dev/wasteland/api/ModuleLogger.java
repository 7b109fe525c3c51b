// Stand-in for the host: the modding framework's logger, one line per call on standard error.
package dev.wasteland.api;

public final class ModuleLogger {
    public void debug(String event, String format, Object... args) {
        log("DEBUG", event, String.format(format, args));
    }

    public void info(String event, String format, Object... args) {
        log("INFO", event, String.format(format, args));
    }

    public void warn(String event, String format, Object... args) {
        log("WARN", event, String.format(format, args));
    }

    public void error(String event, Throwable error, String format, Object... args) {
        log("ERROR", event, String.format(format, args) + " error=" + error);
    }

    private static void log(String level, String event, String text) {
        System.err.println(level + " " + event + " " + text);
    }
}
