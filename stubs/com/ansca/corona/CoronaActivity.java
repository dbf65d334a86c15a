// Stand-in for the Corona engine's activity. Its content is the overlay view, and its life drives
// the runtime listeners: onCreate loads the runtime and runs the game's Lua script, given as the
// intent's "main.lua" extra.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CoronaActivity extends Activity {
	private FrameLayout overlayView;
	private boolean paused;

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	/** A copy, so that a listener may add another while they are told. */
	private static ArrayList<CoronaRuntimeListener> listeners() {
		return new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		CoronaEnvironment.activity = this;
		CoronaRuntime runtime = new CoronaRuntime();
		CoronaEnvironment.runtime = runtime;
		for (CoronaRuntimeListener l : listeners()) {
			l.onLoaded(runtime);
		}
		String script = getIntent().getStringExtra("main.lua");
		if (script != null) {
			runtime.run(script);
		}
		for (CoronaRuntimeListener l : listeners()) {
			l.onStarted(runtime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		for (CoronaRuntimeListener l : listeners()) {
			l.onSuspended(CoronaEnvironment.runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			for (CoronaRuntimeListener l : listeners()) {
				l.onResumed(CoronaEnvironment.runtime);
			}
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener l : listeners()) {
			l.onExiting(CoronaEnvironment.runtime);
		}
		CoronaEnvironment.listeners.clear();
		CoronaEnvironment.runtime = null;
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}
}
