/*
 * Stand-in for the Kahlua Lua VM over luaj: a Lua table, backed by a luaj table.
 */
package se.krka.kahlua.vm;

public class LuaTable {
    /** The luaj table behind it (the state's environment is luaj's Globals). */
    public final org.luaj.vm2.LuaTable table;

    LuaTable(org.luaj.vm2.LuaTable table) {
        this.table = table;
    }

    public void rawset(Object key, Object value) {
        table.rawset(LuaState.toLua(key), LuaState.toLua(value));
    }
}
