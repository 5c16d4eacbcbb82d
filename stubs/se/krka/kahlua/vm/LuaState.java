/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua), which no registry serves: only the members the game
 * calls, handing the work to luaj (org.luaj:luaj-jse). The static wait/no-run flags are the game's VM patch:
 * a Java function called from Lua returns only once both flags are clear (see JavaFunctionAdapter).
 */
package se.krka.kahlua.vm;

import java.io.InputStream;
import java.io.PrintStream;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    private static final Object LOCK = new Object();
    private static volatile boolean bWait;
    private static volatile boolean bNoRun;

    private final LuaTable environment;

    public LuaState(PrintStream out) {
        Globals globals = JsePlatform.standardGlobals();
        globals.STDOUT = out;
        environment = new LuaTable(globals);
    }

    public LuaTable getEnvironment() {
        return environment;
    }

    /** Loads the resource by the name given, as Lua source or luaj bytecode; null if there is none. */
    public LuaClosure loadByteCodeFromResource(String name, LuaTable env) {
        InputStream in = LuaState.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        Globals globals = (Globals) environment.table;
        return new LuaClosure(globals.load(in, "@" + name, "bt", env.table));
    }

    public Object call(Object fn, Object a1, Object a2, Object a3) {
        Varargs result = ((LuaClosure) fn).function.invoke(
                LuaValue.varargsOf(new LuaValue[] {toLua(a1), toLua(a2), toLua(a3)}));
        return toJava(result.arg1());
    }

    public Object[] pcall(Object fn) {
        try {
            ((LuaClosure) fn).function.call();
            return new Object[] {Boolean.TRUE};
        } catch (RuntimeException e) {
            return new Object[] {Boolean.FALSE, e.getMessage()};
        }
    }

    /*
     * The game releases a command from inside ScriptRunner.update() and then, in its finally block,
     * reads getbNoRun() and clears the no-run flag. The Lua thread resumes only at that point (or at
     * its next look at the flags), so the next DO cannot land while the game is still finishing the
     * command that released it.
     */
    public static void setbWait(boolean value) {
        bWait = value;
    }

    public static boolean getbWait() {
        return bWait;
    }

    public static void setbNoRun(boolean value) {
        bNoRun = value;
        if (!value) {
            wake();
        }
    }

    public static boolean getbNoRun() {
        boolean value = bNoRun;
        wake();
        return value;
    }

    private static void wake() {
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    /** Holds the Lua thread while the game has not yet consumed a DO or released a wait. */
    static void awaitRelease() {
        synchronized (LOCK) {
            while (bWait || bNoRun) {
                try {
                    LOCK.wait(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static LuaValue toLua(Object value) {
        if (value == null) {
            return LuaValue.NIL;
        } else if (value instanceof LuaValue) {
            return (LuaValue) value;
        } else if (value instanceof String) {
            return LuaValue.valueOf((String) value);
        } else if (value instanceof Number) {
            return LuaValue.valueOf(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            return LuaValue.valueOf(((Boolean) value).booleanValue());
        } else if (value instanceof JavaFunction) {
            return new JavaFunctionAdapter((JavaFunction) value);
        } else if (value instanceof LuaClosure) {
            return ((LuaClosure) value).function;
        } else if (value instanceof LuaTable) {
            return ((LuaTable) value).table;
        }
        return LuaValue.userdataOf(value);
    }

    static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TNIL:
            case LuaValue.TNONE:
                return null;
            case LuaValue.TNUMBER:
                return Double.valueOf(value.todouble());
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TBOOLEAN:
                return Boolean.valueOf(value.toboolean());
            default:
                return value;
        }
    }
}
