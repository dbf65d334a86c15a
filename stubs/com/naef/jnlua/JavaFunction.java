// Stand-in for the engine's JNLua: a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from L's stack and returns how many values from the top go back to Lua. */
	int invoke(LuaState L);
}
