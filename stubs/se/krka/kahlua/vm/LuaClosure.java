/*
 * Stand-in for the Kahlua Lua VM over luaj: a compiled Lua function, backed by a luaj function.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;

public class LuaClosure {
    final LuaValue function;

    public LuaClosure(LuaValue function) {
        this.function = function;
    }
}
