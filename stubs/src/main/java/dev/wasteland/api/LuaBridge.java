// Stand-in for the host: calls into the game's Lua scripts; whoever plays the host supplies them.
package dev.wasteland.api;

@FunctionalInterface
public interface LuaBridge {
    Object call(String function, Object... args);
}
