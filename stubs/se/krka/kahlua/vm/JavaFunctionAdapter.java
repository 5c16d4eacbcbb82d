/*
 * Stand-in for the Kahlua Lua VM over luaj: exposes a Kahlua JavaFunction to luaj, converting the
 * arguments, and holds the calling Lua thread until LuaState's wait and no-run flags are clear.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

final class JavaFunctionAdapter extends VarArgFunction {
    private final JavaFunction function;

    JavaFunctionAdapter(JavaFunction function) {
        this.function = function;
    }

    public Varargs invoke(Varargs args) {
        int count = args.narg();
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            values[i] = LuaState.toJava(args.arg(i + 1));
        }
        function.call(new LuaCallFrame(values), count);
        LuaState.awaitRelease();
        return LuaValue.NONE;
    }
}
