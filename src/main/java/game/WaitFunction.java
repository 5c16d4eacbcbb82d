/*
 * Lua-callable function that, once the runner is ready, sets the VM wait flag and marks the script
 * unfinished; it returns no values.
 */
package game;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;

public final class WaitFunction implements JavaFunction {
   public final int call(LuaCallFrame frame, int nArguments) {
      if (LuaScriptRunner.ready) {
         LuaState.setbWait(true);
         ScriptRunner.scriptDone = false;
      }

      return 0;
   }
}
