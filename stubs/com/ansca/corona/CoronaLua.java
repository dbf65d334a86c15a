// Stand-in for the Corona engine's Lua helpers: events, listeners and references.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class CoronaLua {
	private static int lastRef;

	/** Pushes a new event table whose name field is name. */
	public static void newEvent(LuaState L, String name) {
		LuaTable event = new LuaTable();
		event.set("name", name);
		L.push(event);
	}

	/** True for a function, or a table holding a function under name. */
	public static boolean isListener(LuaState L, int index, String name) {
		LuaValue v = L.value(index);
		return v.isfunction() || v.istable() && v.get(name).isfunction();
	}

	public static int newRef(LuaState L, int index) {
		L.refs.put(++lastRef, L.value(index));
		return lastRef;
	}

	public static void deleteRef(LuaState L, int ref) {
		L.refs.remove(ref);
	}

	/** Pops the event and calls the referenced listener with it: a table's under the event's name. */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		LuaValue event = L.value(-1);
		L.pop(1);
		LuaValue listener = L.refs.get(ref);
		if (listener.istable()) {
			listener.get(event.get("name")).call(listener, event);
		} else {
			listener.call(event);
		}
	}
}
