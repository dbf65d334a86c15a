// Stand-in for the Corona engine: the running activity and the runtime listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	static CoronaActivity activity;
	static CoronaRuntime runtime;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	/** The running activity, or null when there is none. */
	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	/** A listener added while a runtime is loaded is told onLoaded at once. */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
		if (runtime != null) {
			listener.onLoaded(runtime);
		}
	}
}
