// Stand-in for the Corona engine's runtime: its Lua, where require "NAME" loads the Java plugin
// class NAME.LuaLoader, as the engine loads plugins.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	public CoronaRuntime() {
		LuaTable searchers = (LuaTable) luaState.globals().get("package").get("searchers");
		searchers.insert(1, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				try {
					Class<?> loader = Class.forName(name.tojstring() + ".LuaLoader");
					return luaState.function((JavaFunction) loader.getConstructor().newInstance());
				} catch (ClassNotFoundException e) {
					return LuaValue.valueOf("\n\tno class '" + name + ".LuaLoader'");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** Runs a game's Lua script. */
	void run(String script) {
		luaState.globals().load(script, "main.lua").call();
	}
}
