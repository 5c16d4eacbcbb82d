/*
 * Stand-in for the Kahlua Lua VM over luaj: a function written in Java that Lua can call.
 */
package se.krka.kahlua.vm;

public interface JavaFunction {
    /** Returns the number of values it leaves for Lua. */
    int call(LuaCallFrame frame, int nArguments);
}
