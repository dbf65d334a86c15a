// Stand-in for the engine's JNLua LuaState. It keeps the stack of the current Java call and hands
// the Lua itself to LuaJ: index 1 is the bottom of that stack, -1 its top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	/** The values that CoronaLua.newRef keeps, by reference number. */
	public final Map<Integer, LuaValue> refs = new HashMap<Integer, LuaValue>();
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	public Globals globals() {
		return globals;
	}

	/** Makes a Lua function that calls f with only its own arguments on the stack. */
	public LuaValue function(final JavaFunction f) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					int n = f.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack = caller;
				}
			}
		};
	}

	public LuaValue value(int index) {
		int i = index < 0 ? stack.size() + 1 + index : index;
		return i >= 1 && i <= stack.size() ? stack.get(i - 1) : LuaValue.NONE;
	}

	public void push(LuaValue value) {
		stack.add(value);
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), function(f));
		}
		push(module);
	}

	/** The value's type, or null where the index holds no value. */
	public LuaType type(int index) {
		LuaValue v = value(index);
		return v == LuaValue.NONE ? null : LuaType.values()[v.type()];
	}

	public String typeName(int index) {
		return value(index) == LuaValue.NONE ? "no value" : value(index).typename();
	}

	public boolean isNoneOrNil(int index) {
		return value(index).isnil();
	}

	/** The string or number at index as a string, else null. */
	public String toString(int index) {
		return value(index).isstring() ? value(index).tojstring() : null;
	}

	/**
	 * Anything but nil, a number or a numeric string throws LuaError here, whereas JNLua returns
	 * 0.
	 */
	public double toNumber(int index) {
		return value(index).optdouble(0);
	}

	public int length(int index) {
		return value(index).rawlen();
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	/** Pops the top value into the table at index. */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		LuaValue v = value(-1);
		pop(1);
		table.set(key, v);
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}
}
