package com.ansca.corona;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Corona's CoronaEnvironment (Corona is not served): the current CoronaActivity and
 * the runtime listeners that plug-ins add. No runtime runs here, so no listener is called.
 */
public final class CoronaEnvironment {

	static volatile CoronaActivity coronaActivity;
	private static final List<CoronaRuntimeListener> listeners =
			new CopyOnWriteArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
