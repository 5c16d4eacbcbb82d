/*
 * Lua DO callback: copies its arguments into ScriptRunner.scriptArgs, clears scriptDone, sets the
 * Lua state's no-run flag and returns no results.
 */
package game;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;

public final class LuaDoFunction implements JavaFunction
{
    public final int call(LuaCallFrame frame, int argCount)
    {
        ScriptRunner.scriptDone = false;

        ScriptRunner.scriptArgs = new Object[argCount];
        for (int i = 0; i < argCount; i++)
        {
            ScriptRunner.scriptArgs[i] = frame.get(i);
        }

        LuaState.setbNoRun(true);
        return 0;
    }
}
