/*
 * Lua errors surface as LuaJ's LuaError, not as JNLua's LuaRuntimeException, and only the members
 * that the plug-in calls exist.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Stand-in for JNLua's LuaState (Corona ships JNLua; it is not served). It keeps JNLua's stack
 * semantics for the members that the plug-in calls and hands the Lua work on to LuaJ. As in Corona,
 * {@code require "a.b"} finds the class a.b.LuaLoader, creates it and calls its invoke with the
 * module name as argument 1.
 */
public class LuaState {

	private final Globals globals = JsePlatform.standardGlobals();
	/** The stack of the current call: arguments first, then what the Java function pushed. */
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	public LuaState() {
		LuaTable searchers = (LuaTable) globals.get("package").get("searchers");
		searchers.set(searchers.length() + 1, new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				String className = args.checkjstring(1) + ".LuaLoader";
				try {
					Class<?> loader = Class.forName(className, true, LuaState.class.getClassLoader());
					return function((JavaFunction) loader.getDeclaredConstructor().newInstance());
				} catch (ClassNotFoundException e) {
					return valueOf("\n\tno class '" + className + "'");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	// ---- host ----

	/** Pushes the chunk as a function. */
	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	/** Calls the function below the nargs arguments and pushes nresults results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = stack.remove(stack.size() - 1);
		}
		Varargs results = stack.remove(stack.size() - 1).invoke(LuaValue.varargsOf(args));
		// A negative nresults pushes nothing here, unlike JNLua, where LuaState.MULTRET (-1)
		// pushes every result.
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	// ---- stack ----

	public boolean isTable(int index) {
		return value(index).istable();
	}

	public boolean isString(int index) {
		return value(index).isstring();
	}

	public boolean isNumber(int index) {
		return value(index).isnumber();
	}

	public boolean isBoolean(int index) {
		return value(index).isboolean();
	}

	public String toString(int index) {
		LuaValue value = value(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public String checkString(int index) {
		return value(index).checkjstring();
	}

	public double checkNumber(int index) {
		return value(index).checkdouble();
	}

	public boolean checkBoolean(int index) {
		return value(index).checkboolean();
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			stack.remove(stack.size() - 1);
		}
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	/** Pops a key and pushes the next key and value of the table at index; false at the end. */
	public boolean next(int index) {
		LuaValue table = value(index);
		LuaValue key = stack.remove(stack.size() - 1);
		Varargs next = table.next(key);
		if (next.arg1().isnil()) {
			return false;
		}
		push(next.arg1());
		push(next.arg(2));
		return true;
	}

	/** Creates the module table, registers it under its (dotted) name and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), function(function));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		LuaValue parent = globals;
		String[] names = moduleName.split("\\.");
		for (int i = 0; i < names.length - 1; i++) {
			if (!parent.get(names[i]).istable()) {
				parent.set(names[i], new LuaTable());
			}
			parent = parent.get(names[i]);
		}
		parent.set(names[names.length - 1], module);
		push(module);
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue value(int index) {
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	/** A Lua function that calls the Java function on a stack of its own. */
	private LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int count = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size())
							.toArray(new LuaValue[count]));
				} finally {
					stack = caller;
				}
			}
		};
	}
}
