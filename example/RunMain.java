import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs a game's main.lua (-Dmain.lua=PATH) in the stand-in engine under Robolectric, as the engine
 * would: starts CoronaActivity with it, prints the log, runs the main looper until nothing is left
 * and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMain {
	@Test
	public void run() throws Exception {
		// Set before the activity is built, so that the log calls made in onCreate are printed
		// too.
		ShadowLog.stream = System.out;
		// Without -Dmain.lua the path is relative to the working directory, and the bytes are
		// decoded with the platform's default charset.
		String script = new String(Files.readAllBytes(Paths.get(System.getProperty("main.lua", "example/main.lua"))));
		ActivityController<CoronaActivity> activity =
			Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main.lua", script)).setup();
		// Answers and dispatched tasks are posted to the main looper, so none of them reaches Lua
		// until it runs.
		shadowOf(Looper.getMainLooper()).idle();
		activity.pause().stop().destroy();
		// Lets the beacon reports that are on their way arrive before the JVM exits.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// This name must match the thread name in CoronaBeacon. Each thread gets at most 5 s.
			if (thread.getName().equals("CoronaBeacon")) {
				thread.join(5000);
			}
		}
	}
}
