/*
 * Stand-in for the Kahlua Lua VM over luaj: compiles Lua source with luaj's compiler.
 */
package se.krka.kahlua.luaj.compiler;

import java.io.IOException;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

public final class LuaCompiler {
    private LuaCompiler() {
    }

    /** Makes loadstring available to the state's scripts. */
    public static void register(LuaState state) {
        state.getEnvironment().rawset("loadstring", globals(state.getEnvironment()).get("load"));
    }

    public static LuaClosure loadstring(String source, String chunkName, LuaTable env) throws IOException {
        try {
            return new LuaClosure(globals(env).load(source, chunkName, env.table));
        } catch (LuaError e) {
            throw new IOException(e.getMessage());
        }
    }

    private static Globals globals(LuaTable env) {
        return (Globals) env.table;
    }
}
