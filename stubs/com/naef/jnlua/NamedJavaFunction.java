package com.naef.jnlua;

/**
 * Stand-in for JNLua's NamedJavaFunction (Corona ships JNLua; it is not served).
 */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
