/*
 * Owns one shared Lua state, with wait and DO registered as globals, behind a lazily created
 * singleton. runScript compiles source text and runs it on a new thread, with running set to true
 * during the protected call; runBytecodeResource runs precompiled code on the calling thread.
 */
package game;

import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;

public final class LuaScriptRunner extends Thread
{
    private static LuaScriptRunner instance;
    private LuaClosure closure;
    private static Thread thread;

    public static boolean ready = true;
    private static LuaState luaState;
    public static boolean running = false;

    public static boolean isRunning()
    {
        return running;
    }

    public static LuaScriptRunner getInstance()
    {
        if (instance == null)
        {
            instance = new LuaScriptRunner();
        }
        return instance;
    }

    private LuaScriptRunner()
    {
        luaState = new LuaState(System.out);
        LuaCompiler.register(luaState);

        luaState.getEnvironment().rawset("wait", new WaitFunction());
        luaState.getEnvironment().rawset("DO", new LuaDoFunction());
    }

    public static void runBytecodeResource(String resourceName)
    {
        // luaState is assigned only by the constructor, so getInstance must have been called
        // first.
        LuaClosure closure = luaState.loadByteCodeFromResource(resourceName, luaState.getEnvironment());
        luaState.call(closure, null, null, null);
    }

    public final void runScript(String script)
    {
        try
        {
            // On a compile error the exception is printed and no thread starts.
            closure = LuaCompiler.loadstring(script, "stdin", luaState.getEnvironment());
            thread = new Thread(this);
            thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void run()
    {
        running = true;
        // pcall keeps script errors from leaving run, so running is reset afterwards.
        luaState.pcall(closure);
        running = false;
    }
}
