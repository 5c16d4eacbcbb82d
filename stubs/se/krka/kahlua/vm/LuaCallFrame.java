/*
 * Stand-in for the Kahlua Lua VM over luaj: the arguments of a Java function called from Lua
 * (numbers as Double, strings as String, nil as null).
 */
package se.krka.kahlua.vm;

public class LuaCallFrame {
    private final Object[] args;

    LuaCallFrame(Object[] args) {
        this.args = args;
    }

    public Object get(int index) {
        return index < args.length ? args[index] : null;
    }
}
