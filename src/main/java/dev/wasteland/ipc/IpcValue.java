/*
 * A JSON value is one of six record kinds, each built by a factory. nil always returns one shared
 * instance. array and object copy their input into unmodifiable containers, so a caller's later
 * edits never reach the value.
 */
package dev.wasteland.ipc;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON value as handlers and callbacks see it; objects keep their key order. */
public sealed interface IpcValue {
    static IpcValue nil() {
        return NullValue.INSTANCE;
    }

    static IpcValue bool(boolean value) {
        return new BooleanValue(value);
    }

    static IpcValue number(BigDecimal value) {
        return new NumberValue(value);
    }

    static IpcValue string(String value) {
        return new StringValue(value);
    }

    /**
     * List.copyOf throws NullPointerException for a null list or any null element, so an absent
     * element must be given as nil().
     */
    static IpcValue array(List<IpcValue> values) {
        return new ArrayValue(List.copyOf(values));
    }

    /**
     * The LinkedHashMap copy keeps the caller's key order and detaches the result from the
     * caller's map before it is wrapped.
     */
    static IpcValue object(Map<String, IpcValue> values) {
        return new ObjectValue(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }

    record NullValue() implements IpcValue {
        private static final NullValue INSTANCE = new NullValue();
    }

    record BooleanValue(boolean value) implements IpcValue {}

    record NumberValue(BigDecimal value) implements IpcValue {}

    record StringValue(String value) implements IpcValue {}

    record ArrayValue(List<IpcValue> values) implements IpcValue {}

    record ObjectValue(Map<String, IpcValue> values) implements IpcValue {}
}
