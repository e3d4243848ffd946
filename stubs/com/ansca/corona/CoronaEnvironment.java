package com.ansca.corona;

/**
 * Stand-in for Corona's CoronaEnvironment (Corona is not served): the current CoronaActivity, and
 * where plug-ins add their runtime listeners; no runtime runs here, so none is kept or called.
 */
public final class CoronaEnvironment {

	static volatile CoronaActivity coronaActivity;

	private CoronaEnvironment() {}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	/**
	 * Drops the listener, unlike Corona, which calls it on runtime events.
	 */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
	}
}
