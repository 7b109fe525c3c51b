// Stand-in for the host: the modding framework's module settings, kept as a plain map.
package dev.wasteland.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public record ModuleConfig(Map<String, ?> values) {
    public Optional<Long> integer(String key) {
        return values.get(key) instanceof Number number ? Optional.of(number.longValue()) : Optional.empty();
    }

    public List<?> array(String key) {
        return values.get(key) instanceof List<?> list ? list : List.of();
    }
}
