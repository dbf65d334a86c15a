// Stand-in for the Corona engine: work to be run with the runtime, handed to the dispatcher.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
