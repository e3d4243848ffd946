package com.naef.jnlua;

/**
 * Stand-in for JNLua's JavaFunction (Corona ships JNLua; it is not served): a Java function that
 * Lua calls, with its arguments on the LuaState's stack; it returns how many results it pushed.
 */
public interface JavaFunction {
	int invoke(LuaState L);
}
