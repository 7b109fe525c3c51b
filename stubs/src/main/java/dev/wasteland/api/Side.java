// Stand-in for the host: the modding framework's Side, reduced to what wl-ipc calls.
package dev.wasteland.api;

import java.util.Locale;

public enum Side {
    CLIENT,
    SERVER;

    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
